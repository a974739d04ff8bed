/*
 * Walks HTML or XML with an htmlparser Lexer, and each assert method consumes nodes from the
 * current position, so calls must follow the document's order. next() skips comments and
 * whitespace-only text and returns null at the end of input. assertTag records the matched tag in
 * m_LastTag, so assertAttribute and assertEmpty act on the tag just matched. Attribute values and
 * text are decoded with Translate.decode before comparison, so expectations are written as plain
 * text. Failures are raised through TestCase, so they surface as AssertionFailedError.
 */
package org.zenrolix.web.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.htmlparser.Node;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.Translate;
import org.zenrolix.web.controls.FormControl;

/**
 * A test helper that walks rendered HTML or XML node by node, passing over
 * whitespace-only text and comments, and fails naming what it expected and
 * what it found.
 */
public class HtmlIterator
{
	/** Expected attributes of a tag; a null value means it must be absent. */
	public static class Attributes
	{
		/**
		 * Insertion order is kept so attributes are checked in the order added; a null value means
		 * the attribute must not be present.
		 */
		private Map m_Values = new LinkedHashMap();
		
		public Attributes add(String name, String value)
		{
			m_Values.put(name, value);
			return this;
		}
		
		public Attributes href(String url)
		{
			return add("href", url);
		}
	}
	
	private Lexer m_Lexer;
	/**
	 * Replaced by each successful tag match; null until the first one.
	 */
	private Tag m_LastTag;
	
	public HtmlIterator(String html)
	{
		m_Lexer = new Lexer(html);
	}
	
	private Node next()
	{
		try
		{
			Node node;
			
			do
			{
				node = m_Lexer.nextNode();
			}
			// Keeps reading past comments and blank text; a null node at the end of input is
			// neither, so the loop stops there.
			while (node instanceof Remark || (node instanceof Text &&
				((Text)node).getText().trim().equals("")));
			
			return node;
		}
		catch (ParserException e)
		{
			// fail throws, so the return only satisfies the compiler.
			TestCase.fail("Failed to parse HTML: " + e);
			return null;
		}
	}
	
	private static String describe(Node node)
	{
		return node == null ? "the end of the document" : node.toHtml();
	}
	
	private void assertTag(String tag, boolean end)
	{
		Node node = next();
		String expected = (end ? "</" : "<") + tag + ">";
		
		// The tag name is compared case-insensitively, and the start or end kind must match too,
		// so "</td>" does not satisfy assertStart("td").
		TestCase.assertTrue("Expected " + expected + " but found " + 
			describe(node), node instanceof Tag && 
			((Tag)node).isEndTag() == end &&
			((Tag)node).getTagName().equalsIgnoreCase(tag));
		
		m_LastTag = (Tag)node;
	}
	
	public void assertStart(String tag)
	{
		assertTag(tag, false);
	}
	
	public void assertEnd(String tag)
	{
		assertTag(tag, true);
	}
	
	private void assertStart(String tag, Attributes attributes)
	{
		assertStart(tag);
		
		// Only the listed attributes are checked; any other attributes on the tag are ignored.
		for (Iterator i = attributes.m_Values.keySet().iterator(); i.hasNext(); )
		{
			String name = (String)i.next();
			assertAttribute(name, (String)attributes.m_Values.get(name));
		}
	}
	
	/**
	 * Asserts one attribute of the last tag found.
	 * @param value the expected value, or null if it must be absent.
	 */
	public HtmlIterator assertAttribute(String name, String value)
	{
		String found = m_LastTag.getAttribute(name);
		
		TestCase.assertEquals("Attribute " + name + " of " + 
			m_LastTag.toHtml(), value, 
			found == null ? null : Translate.decode(found));
		return this;
	}
	
	private String nextText()
	{
		Node node = next();
		
		TestCase.assertTrue("Expected text but found " + describe(node),
			node instanceof Text);
		return Translate.decode(((Text)node).getText());
	}
	
	public void assertText(String text)
	{
		// Trims the decoded text before comparing, unlike assertElementRaw, which compares it
		// exactly.
		TestCase.assertEquals(text, nextText().trim());
	}
	
	public void assertSimple(String tag, String text)
	{
		assertSimple(tag, text, new Attributes());
	}
	
	public void assertSimple(String tag, String text, Attributes attributes)
	{
		assertStart(tag, attributes);
		assertText(text);
		assertEnd(tag);
	}
	
	public void assertElementRaw(String tag, String text, Attributes attributes)
	{
		assertStart(tag, attributes);
		
		// an empty element has no text node
		if (!text.equals(""))
			TestCase.assertEquals(text, nextText());
		
		assertEnd(tag);
	}
	
	/** Asserts an element with no content, &lt;t/&gt; or &lt;t&gt;&lt;/t&gt;. */
	public void assertEmpty(String tag, Attributes attributes)
	{
		assertStart(tag, attributes);
		
		// A self-closed tag such as <t/> has no end tag to consume.
		if (!m_LastTag.isEmptyXmlTag())
			assertEnd(tag);
	}
	
	public HtmlIterator assertInput(String name, String value)
	{
		// Checks only name and value, so a hidden, text or checkbox input all pass.
		assertStart("input", new Attributes().add("name", name)
			.add("value", value));
		return this;
	}
	
	/** @return the filter's value of the name, or "" if it has none. */
	private static String getFilterValue(String name, Map filter)
	{
		// Request parameter maps hold String[] values, so the first element is used. For example,
		// {"qty": ["7"]} gives "7", and a missing name gives "".
		Object value = filter.get(name);
		
		if (value instanceof String[])
			value = ((String[])value)[0];
		
		return value == null ? "" : (String)value;
	}
	
	public HtmlIterator assertInput(String name, Map filter)
	{
		return assertInput(name, getFilterValue(name, filter));
	}
	
	public void assertSelectFromList(String name, String selected, 
		List options, boolean multiple, int size)
	{
		// The multiple and size attributes must be absent unless requested; a size of 0 or below
		// means absent, while size 5 expects size="5".
		assertStart("select", new Attributes().add("name", name)
			.add("multiple", multiple ? "multiple" : null)
			.add("size", size > 0 ? "" + size : null));
		
		for (Iterator i = options.iterator(); i.hasNext(); )
		{
			String[] option = FormControl.option(i.next());
			
			// Each option must appear in list order, with its label as text and "selected" only on
			// the option whose value equals the selected one.
			assertSimple("option", option[1], new Attributes()
				.add("value", option[0])
				.add("selected", option[0].equals(selected) ? "selected" : null));
		}
		
		assertEnd("select");
	}
	
	public void assertSelectFromList(String name, Map filter, 
		List options, boolean multiple, int size)
	{
		assertSelectFromList(name, getFilterValue(name, filter), options,
			multiple, size);
	}
	
	public void assertYesNoUndef(String name, Map filter)
	{
		// Uses the same option list that EditField.yesNoUndef renders, with no multiple and no
		// size.
		assertSelectFromList(name, filter, EditField.YES_NO_UNDEF, false, 0);
	}
}
