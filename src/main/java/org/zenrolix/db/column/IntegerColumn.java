/*
 * Handles a whole-number field shown as a text input. The filter box's size attribute comes from
 * m_EditFieldWidth, which is 6 unless given. Filtering is an exact equality on a long parsed from
 * the trimmed text, and text that does not parse adds no condition. Values become control defaults
 * through toString, with null becoming "".
 */
package org.zenrolix.db.column;

import java.util.Map;

import junit.framework.TestCase;

import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class IntegerColumn extends Column
{
	/**
	 * Sets the size of the filter input only; the edit control built by getEditControl does not
	 * use it. It also takes part in equals and assertEquals.
	 */
	private int m_EditFieldWidth;

	public IntegerColumn(String field, String label)
	{
		this(field, label, 6);
	}
	
	public IntegerColumn(String field, String label, int editFieldWidth)
	{
		super(field, label);
		m_EditFieldWidth = editFieldWidth;
	}
	
	public String getFilterHtml(TableView view)
	{
		return view.getEditField().text(getField()).setAttribute("size", "" + m_EditFieldWidth).toString();
	}

	public void assertFilterField(HtmlIterator i, Map currentFilter)
	{
		i.assertInput(getField(), currentFilter);
	}
	
	public FormControl getEditControl(Object value, EditField fielder)
	{
		return fielder.text(getField())
			.setDefaultValue(getParameterValue(value));
	}
	
	public void assertEditField(Object value,
		HtmlIterator iterator) 
	{
		iterator.assertInput(
			getField(), getParameterValue(value));
	}

	/**
	 * Null and Integer values pass. Anything else passes only if its toString parses as an int
	 * without trimming: "12" passes, but " 12", "12.5" and "3000000000" fail, although
	 * getMatchingSql would accept the first and last.
	 */
	public boolean isValid(Object value)
	{
		if (value == null)
			return true;
		
		if (value instanceof Integer)
			return true;

		try
		{
			Integer.parseInt(value.toString());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	public String getMatchingSql(String filterValue)
	{
		if (filterValue == null || filterValue.equals(""))
		{
			return null;
		}
		else
		{
			String sql = "";

			if (this.getTableName() != null)
			{
				sql = this.getTableName() + ".";
			}

			long number;
			try
			{
				// For example, " 42 " gives "field = 42", and "4x" gives null, so no condition is
				// added.
				number = Long.parseLong(filterValue.trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}

			return sql + this.getField() + " = " + number;
		}
	}

	public String getParameterValue(Object realValue)
	{
		if (realValue == null) return "";
		
		return realValue.toString();
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof IntegerColumn)) return false;
		IntegerColumn other = (IntegerColumn)o;
		
		// Columns that differ only in filter width are not equal.
		if (m_EditFieldWidth != other.m_EditFieldWidth)
			return false;
		
		return super.equals(o);
	}
	
	public void assertEquals(Column o)
	{
		TestCase.assertEquals(this.toString(), o.toString());
		super.assertEquals(o);
		TestCase.assertEquals(this.getClass(), o.getClass());
		IntegerColumn other = (IntegerColumn)o;
		TestCase.assertEquals(m_EditFieldWidth, other.m_EditFieldWidth);
	}
}
