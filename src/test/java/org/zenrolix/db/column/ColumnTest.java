/*
 * Checks each column type's filter, edit, result, CSV and XML output against that column's own
 * assert helpers, using a live things table that setUp recreates with one saved row. The helpers
 * are also run against mismatching values through assertFails, which shows that each one really
 * detects a difference. The saved name mixes characters that need escaping, so HTML entity
 * escaping and the five-character XML escaping are both exercised.
 */
package org.zenrolix.db.column;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.AssertionFailedError;

import org.springframework.mock.web.MockHttpServletRequest;
import org.zenrolix.MariaDbTestCase;
import org.zenrolix.db.generic.GenericTable;
import org.zenrolix.db.generic.HasManyThrough;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class ColumnTest extends MariaDbTestCase
{
	/**
	 * Contains <, &, double quotes, an accented letter and an apostrophe, which differ between
	 * HTML and XML escaping; it fits in VARCHAR(40).
	 */
	private static final String NAME = "a<b & \"c\" é'";
	
	/**
	 * Indexes used below: 0 ID, 1 name, 2 qty, 3 done, 4 colour; the colour options mix a plain
	 * String and a {value, label} pair.
	 */
	private Column[] m_Columns = {
		new IntegerColumn("ID", "ID"),
		new StringColumn("name", "Name"),
		new IntegerColumn("qty", "Quantity"),
		new BooleanColumn("done", "Done"),
		new EnumeratedColumn("colour", "Colour", 
			Arrays.asList(new Object[] {"red", new String[] {"blue", "Blue"}}))
	};
	private GenericTable m_Things;
	private WritableModel m_Row;
	
	protected void setUp() throws Exception
	{
		super.setUp();
		createTable("things", "ID INT AUTO_INCREMENT PRIMARY KEY, " +
			"name VARCHAR(40), qty INT, done TINYINT(1), colour VARCHAR(10)");
		m_Things = new GenericTable(m_DB, "things", m_Columns);
		m_Row = m_Things.newRow();
		m_Row.set("name", NAME);
		// qty and colour stay unset, so the saved row holds NULL there.
		m_Row.set("done", "1");
		m_Row.save();
	}
	
	private interface Check
	{
		void run() throws Exception;
	}
	
	/**
	 * Passes only if the check throws AssertionFailedError; other exceptions propagate. The final
	 * fail lies outside the try block, so it is not swallowed.
	 */
	private static void assertFails(Check check) throws Exception
	{
		try
		{
			check.run();
		}
		catch (AssertionFailedError e)
		{
			return;
		}
		fail("the assertion passed");
	}
	
	private ResultSet select() throws Exception
	{
		Statement stmt = m_Connection.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT * FROM things");
		// The table holds one row, so the result set is returned positioned on it.
		assertTrue(rs.next());
		return rs;
	}
	
	public void testFilterAndEditControls() throws Exception
	{
		createTable("thingtags", "thingsID INT, tagsID INT");
		HasManyThrough tags = new HasManyThrough(m_Row, "thingtags", "tags", 
			Arrays.asList(new String[] {"1", "2"}), new Column[0]);
		Column[] columns = {m_Columns[1], m_Columns[2], m_Columns[3], m_Columns[4],
			new HasManyColumn("tags", "Tags", tags)};
		// For each column, a matching value and a different one; the tags column uses "" and "x".
		String[][] values = {{NAME, "a"}, {"7", "8"}, {"1", "0"}, {"blue", "red"}, {"", "x"}};
		
		for (int i = 0; i < columns.length; i++)
		{
			Column column = columns[i];
			String value = values[i][0];
			String other = values[i][1];
			
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.addParameter(column.getField(), value);
			String filter = column.getFilterHtml(m_Things.getView(request));
			column.assertFilterField(new HtmlIterator(filter), request.getParameterMap());
			// When the filter HTML is empty there is nothing to mismatch, so the negative check is
			// skipped.
			if (!filter.equals(""))
				assertFails(() -> column.assertFilterField(new HtmlIterator(filter), 
					Collections.singletonMap(column.getField(), other)));
			
			String edit = column.getEditControl(value, 
				new EditField(new MockHttpServletRequest())).toString();
			column.assertEditField(value, new HtmlIterator(edit));
			// The edit control is rendered with an empty request, so it shows the default value
			// and must not match the other one.
			assertFails(() -> column.assertEditField(other, new HtmlIterator(edit)));
		}
		
		// A HiddenColumn renders no filter and no edit control, even when given null arguments.
		assertEquals("", new HiddenColumn("ID", "ID").getFilterHtml(null));
		assertNull(new HiddenColumn("ID", "ID").getEditControl("1", null));
		
		// a request's value is shown in place of the default
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("qty", "9");
		// The request's 9 replaces the default of 7.
		m_Columns[2].assertEditField("9", new HtmlIterator(m_Columns[2]
			.getEditControl("7", new EditField(request)).toString()));
	}
	
	public void testResultSetHtml() throws Exception
	{
		TableView.TableIterator row = m_Things.getView(
			new MockHttpServletRequest()).iterator();
		assertTrue(row.next());
		ResultSet rs = select();
		
		String name = m_Columns[1].getResultSetHtml(row);
		// HTML escaping gives &eacute; for é but leaves the apostrophe as is.
		assertEquals("a&lt;b &amp; &quot;c&quot; &eacute;'", name);
		m_Columns[1].assertResultSetField(new HtmlIterator(name), rs);
		assertFails(() -> m_Columns[1].assertResultSetField(new HtmlIterator("a"), rs));
		
		// A NULL qty renders as "NULL", done 1 renders as "Yes", and formatResult("0") renders as
		// "".
		assertEquals("NULL", m_Columns[2].getResultSetHtml(row));
		assertEquals("Yes", m_Columns[3].getResultSetHtml(row));
		m_Columns[3].assertResultSetField(new HtmlIterator("Yes"), rs);
		assertEquals("", m_Columns[3].formatResult("0"));
		
		m_Columns[1].assertTableHeader(new HtmlIterator("<td>Name</td>"), null);
		// The header's link is checked after decoding, so "&amp;" in the HTML matches the plain
		// "&".
		m_Columns[1].assertTableHeader(new HtmlIterator(
			"<td><a href=\"?sort=name&amp;page=1\">Name</a></td>"), "?sort=name&page=1");
		assertFails(() -> m_Columns[1].assertTableHeader(
			new HtmlIterator("<td>Name</td>"), "?sort=name"));
		assertFails(() -> m_Columns[1].assertTableHeader(
			new HtmlIterator("<td>Names</td>"), null));
	}
	
	public void testCsvAndXml() throws Exception
	{
		Column name = m_Columns[1];
		// Inside double quotes, a quote, a backslash and a newline become \", \\ and \n.
		assertEquals("\"a\\\"b\\\\c\\nd\"", name.getCommaSeparatedValue("a\"b\\c\nd"));
		assertEquals("NULL", name.getCommaSeparatedValue((Object)null));
		assertEquals("NULL", m_Columns[2].getCommaSeparatedValue(select()));
		// The table is recreated in setUp, so the saved row's ID is 1.
		assertEquals("\"1\"", m_Columns[0].getCommaSeparatedValue((ReadableModel)m_Row));
		
		WritableModel row = m_Things.newRow();
		// parseCSV stores the text as given, commas and quotes included, and "NULL" becomes null.
		name.parseCSV("x,\"y\"", row);
		assertEquals("x,\"y\"", row.get("name"));
		name.parseCSV("NULL", row);
		assertNull(row.get("name"));
		m_Columns[3].parseCSV("true", row);
		assertEquals(Boolean.TRUE, row.get("done"));
		m_Columns[3].parseCSV("false", row);
		assertEquals(Boolean.FALSE, row.get("done"));
		m_Columns[3].parseCSV("NULL", row);
		assertNull(row.get("done"));
		
		ReadableModel found = m_Things.find(((Integer)m_Row.get("ID")).intValue());
		// XML escaping keeps é and writes the apostrophe as &#39;, matching EditField's XML
		// branch; a null value becomes an empty element with null="1".
		assertEquals("<name>a&lt;b &amp; &quot;c&quot; é&#39;</name>", name.getXML(found));
		assertEquals("<qty null=\"1\" />", m_Columns[2].getXML(found));
		
		ResultSet rs = select();
		// Each column's XML must satisfy its own assertXML against the same row.
		for (int i = 0; i < m_Columns.length; i++)
		{
			Column column = m_Columns[i];
			column.assertXML(new HtmlIterator(column.getXML(found)), rs);
		}
		// A wrong text, a null marker in place of a value, and a value in place of a null must
		// each fail.
		assertFails(() -> name.assertXML(new HtmlIterator("<name>a</name>"), rs));
		assertFails(() -> name.assertXML(new HtmlIterator("<name null=\"1\" />"), rs));
		assertFails(() -> m_Columns[2].assertXML(new HtmlIterator("<qty>1</qty>"), rs));
	}
	
	public void testColumnEquality() throws Exception
	{
		// Passes only with the table's full column list; the checks below show that a missing
		// column or a duplicate fails.
		assertColumns(Arrays.asList(m_Columns), m_Things);
		m_Columns[2].assertEquals(new IntegerColumn("qty", "Quantity"));
		assertEquals(m_Columns[1], new StringColumn("name", "Name"));
		// StringColumn.equals rejects a HiddenColumn with the same field and label.
		assertFalse(m_Columns[1].equals(new HiddenColumn("name", "Name")));
		
		assertFails(() -> assertColumns(Arrays.asList(m_Columns).subList(0, 4), m_Things));
		assertFails(() -> assertColumns(Arrays.asList(new Column[] {m_Columns[0], 
			m_Columns[1], m_Columns[2], m_Columns[3], m_Columns[4], m_Columns[4]}), m_Things));
		// A differing extra constructor argument, option list or comment must each make
		// assertEquals fail.
		assertFails(() -> m_Columns[2].assertEquals(new IntegerColumn("qty", "Quantity", 8)));
		assertFails(() -> m_Columns[1].assertEquals(new HiddenColumn("name", "Name")));
		assertFails(() -> m_Columns[4].assertEquals(new EnumeratedColumn("colour", 
			"Colour", Arrays.asList(new String[] {"red"}))));
		assertFails(() -> m_Columns[3].assertEquals(
			new BooleanColumn("done", "Done").setComment("Finished?")));
	}
}
