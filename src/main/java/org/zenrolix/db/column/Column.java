package org.zenrolix.db.column;

import com.qwirx.db.DatabaseException;
import com.qwirx.db.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;
import org.htmlparser.util.Translate;

public abstract class Column 
{
	private String m_Field;
	private String m_Label;
	private String m_Comment;
	private String m_TableName;
	
	public Column(String field, String label)
	{
		m_Field = field;
		m_Label = label;
	}
	
	/**
	 * Get the name of the field that this Column deals with. If the column 
	 * represents an actual field from a database, this is the name of the 
	 * database field. If it represents a multi-field relationship, it might 
	 * be a pseudo-field whose name uniquely identifies the relationship.
	 */
	public String getField()
	{
		return m_Field;
	}

	public String getLabel()
	{
		return m_Label;
	}

	/**
	 * Asserts the results table header cell for this column: a simple 
	 * &lt;td>Label&lt;/td>, with the label wrapped in a link if a URL is given.
	 * @param linkUrl If non-null, a URL to link the text in the cell to.
	 */
	public void assertTableHeader(HtmlIterator i, String linkUrl)
	{
		if (linkUrl != null)
		{
			i.assertStart("td");
			i.assertSimple("a",	m_Label, 
				new HtmlIterator.Attributes().href(linkUrl));
			i.assertEnd("td");
		}
		else
			i.assertSimple("td", m_Label);
	}

	/**
	 * @return the database field names for this column, prefixed with the 
	 * table name (e.g. "companies.name") if a model has been set.
	 */
	public List getDatabaseFields()
	{
		String fieldName = m_Field;
		
		if (m_TableName != null)
			fieldName = m_TableName + "." + m_Field;
		
		return Arrays.asList(new String[] { fieldName });
	}
	public abstract String getFilterHtml(TableView view);
	public abstract void assertFilterField(HtmlIterator i, Map currentFilter);

	/**
	 * Returns a formatted string containing the HTML to display for this column 
	 * in a table row. This implementation just HTML-escapes the result string, 
	 * using "NULL" if it is null.
	 * @e.g. A date column might return a date formatted according to the user's 
	 * locale.
	 */
	protected String formatResult(String input)
	{
		if (input == null) input = "NULL";
		return EditField.escapeEntities(input);
	}
	
	/**
	 * Returns a formatted string containing the HTML to display for this column 
	 * in a table row.
	 * @e.g. A date column might return a date formatted according to the user's 
	 * locale.
	 */
	public String getResultSetHtml(TableView.TableIterator row)
		throws TableView.TableViewException
	{
		String value = row.getString(this.getField());
		value = formatResult(value);
		if (value == null) value = "NULL";
		return value;
	}
	
	public String getCommaSeparatedValue(ResultSet rs) throws SQLException
	{
		return getCommaSeparatedValue(SqlDatabase.getObject(getField(), rs));
	}

	public String getCommaSeparatedValue(ReadableModel object) 
		throws SQLException
	{
		return getCommaSeparatedValue(getValue(object));
	}

	public Object getValue(ReadableModel object) 
		throws SQLException
	{
		return object.get(getField());
	}

	public String parseCSV(String value, WritableModel destObject)
	{
		if(value.equals("NULL"))
		{
			value = null;
		}
		else
		{
			value = getParameterValue(value);
		}
		
		destObject.set(getField(), value);
		
		return null;
	}

	protected String escapeCSV(String value) 
	{
		value = value.replace("\\", "\\\\");
		value = value.replace("\"", "\\\"");
		value = value.replace("\n", "\\n");
		value = "\"" + value + "\"";
		return value;
	}

	public String getCommaSeparatedValue(Object value) throws SQLException
	{
		String string;

		if (value == null)
		{
			string = "NULL";
		}
		else
		{
			string = value.toString();

			string = escapeCSV(string);
		}

		return string;
	}
	
	/**
	 * Asserts the cell text that getResultSetHtml would produce for the 
	 * current row of the given result set.
	 */
	public void assertResultSetField(HtmlIterator i, ResultSet rs)
		throws SQLException
	{
		String value = rs.getString(getField());
		value = formatResult(value);
		if (value == null) value = "NULL";
		
		// The rendered text has its entities unescaped, so undo the
		// escaping here before comparing.
		value = Translate.decode(value);

		if (value.equals(""))
			return; // can't assertText(""), there is no text node
		
		i.assertText(value);
	}
	
	/**
     * @return the list of table-field-names that need to be joined in order to 
     * query
     * the value for this column.
	 */
	public List getLinkedFieldNames()
	{
		return new ArrayList();
	}
	
	/**
	 * @return additional join SQL required to query this column, for example 
	 * for a many-to-many relationship; empty by default.
	 */
	public String getAdditionalJoinSQL()
	{
		return "";
	}
	
	public abstract FormControl getEditControl(Object value, EditField fielder)
		throws DatabaseException;
	
	public FormControl getEditControl(ReadableModel model, EditField fielder)
		throws DatabaseException
	{
		return getEditControl(model.get(getField()), fielder);
	}
	
	public abstract void assertEditField(Object value, HtmlIterator iterator)
		throws Exception;
	
	/**
	 * Update a representative database object with the value from this control.
	 * @param parameters All HTTP request parameters, including those not used by 
	 * this column.
	 * @param dest The object to be updated.
	 * @param removeUsed Whether to remove parameters used by this column from the 
	 * map.
	 */
	public void updateModel(Map parameters, WritableModel dest, boolean removeUsed)
	{
		Object value = parameters.get(getField());
		if (value instanceof String[])
		{
			value = ((String[])value)[0];
		}
		dest.set(getField(), value);
		
		if (removeUsed)
		{
			parameters.remove(getField());
		}
	}
	
	public abstract boolean isValid(Object value);
	public abstract String getMatchingSql(String filterValue);
	public abstract String getParameterValue(Object realValue);

	/**
	 * @param model The model class that this column will be associated with.
	 * this is stored so that clauses such as "WHERE id=3" can later be converted 
	 * to "WHERE table.id=3".
	 */
	public void setModel(ReadableModel model)
	{
		m_TableName = model.getTable();
	}

	/**
	 * @return The table name of the associated model, or null if none was set
	 */
	protected String getTableName()
	{
		return m_TableName;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Column)) return false;
		Column other = (Column)o;
		
		if (!m_Field.equals(other.m_Field))
			return false;
		
		if (!m_Label.equals(other.m_Label))
			return false;
		
		if ((m_Comment == null) != (other.m_Comment == null))
			return false;
		
		if (m_Comment != null && other.m_Comment != null)
			if (!m_Comment.equals(other.m_Comment))
				return false;
		
		return true;
	}
	
	public void assertEquals(Column o)
	{
		TestCase.assertEquals(m_Field, o.m_Field);
		TestCase.assertEquals(m_Label, o.m_Label);
		TestCase.assertEquals(m_Comment, o.m_Comment);
	}
	
	public String toString()
	{
		return getClass().getName().replaceAll(".*\\.", "") + " " + m_Field; 
	}

	public Column setComment(String comment)
	{
		m_Comment = comment;
		return this;
	}

	/**
	 * Returns a description for this column, such as a help string to be 
	 * displayed in the edit form in a tooltip.
	 * @return the description, or null if no comment was provided.
	 */
	public String getComment()
	{
		return m_Comment;
	}
	
	/**
	 * Asserts the XML element for this column's value in the current row, 
	 * or an empty element with null="1" if the value is null.
	 */
	public void assertXML(HtmlIterator i, ResultSet rs) throws SQLException
	{
		Object value = SqlDatabase.getObject(m_Field, rs);
		if (value != null)
		{
			String string = value.toString();
			string = Translate.decode(string);
			
			i.assertElementRaw(m_Field, string,
				new HtmlIterator.Attributes().add("null", null));
		}
		else
		{
			i.assertEmpty(m_Field,
				new HtmlIterator.Attributes().add("null", "1"));
		}
	}

	/**
	 * Returns this column's value from the model as an XML element with 
	 * escaped content, or an empty element with null="1" if the value is null.
	 */
	public String getXML(ReadableModel model)
	{
		String value = model.getString(m_Field);
		if (value == null)
			return "<" + m_Field + " null=\"1\" />";
		else
			return "<" + m_Field + ">" + 
				EditField.escapeEntities(value, true, 0) + 
				"</" + m_Field + ">";
	}
}
