/*
 * Maps a yes/no database field onto the generic column contract. It provides a yes/no/undefined
 * filter, a checkbox for editing, "Yes" or a blank in result cells, and a numeric equality clause
 * for filtering. getParameterValue reduces Boolean, String and Integer values to "1" or null. Both
 * the edit control and its test assertion use that result, so a value counts as checked exactly
 * when it yields "1". CSV import stores a Boolean, where the base class would store the string
 * from getParameterValue.
 */
package org.zenrolix.db.column;

import java.util.Map;

import junit.framework.TestCase;

import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class BooleanColumn extends Column
{
	public BooleanColumn(String field, String label)
	{
		super(field, label);
	}
	
	public String getFilterHtml(TableView view)
	{
		return view.getEditField().yesNoUndef(getField(), null);
	}

	public void assertFilterField(HtmlIterator i, Map currentFilter)
	{
		i.assertYesNoUndef(getField(), currentFilter);
	}
	
	/**
	 * "1" shows as "Yes" and "0" as an empty cell. Any other input, null included, falls through
	 * to the base class, which escapes it and shows null as "NULL".
	 */
	public String formatResult(String input)
	{
		if (input != null)
		{
			if (input.equals("1"))
			{
				return "Yes";
			}
			else if (input.equals("0"))
			{
				return "";
			}
		}
		
		return super.formatResult(input);
	}
	
	public FormControl getEditControl(Object value, EditField fielder)
	{
		return fielder.checkbox(getField())
			.setDefaultValue(getParameterValue(value));
	}

	public void assertEditField(Object value,
		HtmlIterator iterator) 
	{
		// The checked attribute is expected only when getParameterValue gives "1": Boolean.TRUE,
		// the strings "1" or "true", or Integer 1. Any other value expects no checked attribute.
		boolean isChecked = (getParameterValue(value) != null);
		
		iterator.assertInput(
			getField(), "1")
			.assertAttribute("checked", isChecked ? "checked" : null);
	}
	
	/**
	 * Only null, the strings "1" and "0", and the two Boolean values pass. The string "true" and
	 * Integer 1 are rejected here, although getParameterValue treats them as checked.
	 */
	public boolean isValid(Object value)
	{
		if (value == null)
			return true;
		
		if (value instanceof String)
		{
			if (value.equals("1"))
				return true;
			
			if (value.equals("0"))
				return true;
		}
		
		if (value instanceof Boolean)
		{
			if (value.equals(Boolean.TRUE))
				return true;
			
			if (value.equals(Boolean.FALSE))
				return true;
		}
		
		return false;
	}

	/**
	 * The trimmed filter must parse as a long. For example, " 1 " gives "field = 1", prefixed with
	 * "table." when a model was set. Blank or non-numeric text gives null.
	 */
	public String getMatchingSql(String filterValue)
	{
		if (filterValue == null || filterValue.equals(""))
		{
			return null;
		}
		else
		{
			long number;
			try
			{
				number = Long.parseLong(filterValue.trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}

			if (this.getTableName() != null)
			{
				return getTableName() + "."+ getField() + " = " + number;
			}

			return getField() + " = " + number;
		}
	}

	public String getParameterValue(Object realValue)
	{
		if (realValue instanceof Boolean)
		{
			return (Boolean)realValue ? "1" : null;
		}
		else if (realValue instanceof String)
		{
			return (realValue.equals("1") || realValue.equals("true")) ?
				"1" : null;
		}
		else if (realValue instanceof Integer)
		{
			return (Integer)realValue == 1 ? "1" : null;
		}
		else
		{
			return null;
		}
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof BooleanColumn)) return false;
		return super.equals(o);
	}
	
	public void assertEquals(Column o)
	{
		TestCase.assertEquals(this.toString(), o.toString());
		super.assertEquals(o);
		TestCase.assertEquals(this.getClass(), o.getClass());
	}

	/**
	 * "NULL" stores null. Any other text stores Boolean true only for exactly "true", so a CSV
	 * value of "1" imports as false.
	 */
	public String parseCSV(String value, WritableModel destObject)
	{
		destObject.set(getField(),
			value.equals("NULL") ? null : new Boolean(value.equals("true")));
		return null;
	}
}
