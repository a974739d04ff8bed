package org.zenrolix.web.utils;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.htmlparser.util.Translate;
import org.zenrolix.web.controls.FormControl;

/**
 * Makes the form controls of a page. Each control shows the request's
 * parameter of its name when there is one, else its default value.
 */
public class EditField
{
	/** The choices of the Yes/No filter, as {value, label}. */
	static final List YES_NO_UNDEF = Arrays.asList(new Object[] {
		new String[] {"", "-- Any --"},
		new String[] {"1", "Yes"},
		new String[] {"0", "No"}
	});
	
	private HttpServletRequest m_Request;
	
	public EditField(HttpServletRequest request)
	{
		m_Request = request;
	}
	
	public static String escapeEntities(String text)
	{
		return escapeEntities(text, false, 0);
	}
	
	/**
	 * @param xml If true, escapes only the five characters that XML needs
	 * escaped, otherwise every character that has an HTML entity.
	 * @param maxLength If above 0, the text is cut to this length first.
	 */
	public static String escapeEntities(String text, boolean xml, int maxLength)
	{
		if (text == null) return null;
		
		if (maxLength > 0 && text.length() > maxLength)
			text = text.substring(0, maxLength);
		
		if (!xml) return Translate.encode(text);
		
		return text.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;")
			.replace("'", "&#39;");
	}
	
	public FormControl text(String name)
	{
		return new FormControl(m_Request, "text", name, null);
	}
	
	public FormControl checkbox(String name)
	{
		return new FormControl(m_Request, "checkbox", name, null);
	}
	
	/**
	 * @param options each a String, which is both value and label, or a
	 * String[] of {value, label}.
	 */
	public FormControl select(String name, List options)
	{
		return new FormControl(m_Request, "select", name, options);
	}
	
	public String yesNoUndef(String name, String value)
	{
		return select(name, YES_NO_UNDEF).setDefaultValue(value).toString();
	}
	
	/**
	 * The editor of a many-to-many link: the selected choices, each with a
	 * checkbox to remove it, and a select to add one more.
	 */
	public FormControl selectTable(String name, List choices)
	{
		return new FormControl(m_Request, "selectTable", name, choices);
	}
}
