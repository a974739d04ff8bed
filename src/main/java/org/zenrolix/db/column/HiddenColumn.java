/*
 * Describes a field with no filter control and no edit control; getEditControl returns null. Any
 * value passes validation. It still turns filter text into SQL through getMatchingSql, which
 * recognises comparison operators, the NULL and NOT NULL keywords, and otherwise a substring LIKE.
 */
package org.zenrolix.db.column;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class HiddenColumn extends Column
{
	public HiddenColumn(String field, String label)
	{
		super(field, label);
	}
	
	public String getFilterHtml(TableView view)
	{
		return "";
	}

	public void assertFilterField(HtmlIterator i, Map currentFilter)
	{
	}
	
	/**
	 * Returns null rather than a control, and assertEditField checks nothing to match.
	 */
	public FormControl getEditControl(Object value, EditField fielder)
	{
		return null;
	}

	public void assertEditField(Object value,
		HtmlIterator iterator) 
	{
	}

	public boolean isValid(Object value)
	{
		return true;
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

			sql += this.getField();

			/* handle expressions like "<=2019-04-01", ">blah", etc. */
			Pattern pat = Pattern.compile("^((?:<=)|(?:>=)|<|>) *([^ ].*)");
			Matcher mat = pat.matcher(filterValue);
			if (mat.matches())
			{
				String operator = mat.group(1);
				String value = mat.group(2);
				// escape the value so it cannot break out of the string literal
				value = value.replace("\\", "\\\\").replace("\"", "\\\"");
				return sql + " " + operator + " \"" + value + "\"";
			}

			// The keywords are matched exactly and case-sensitively, so "null" falls through to
			// the LIKE branch.
			if (filterValue.equals("NULL"))
			{
				return sql + " IS NULL";
			}

			if (filterValue.equals("NOT NULL"))
			{
				return sql + " IS NOT NULL";
			}
			
			/* If no other match, return a LIKE expression */
			String escaped = filterValue.replace("\\", "\\\\").replace("\"", "\\\"");
			return sql + " LIKE \"%" + escaped + "%\"";
		}
	}

	public String getParameterValue(Object realValue)
	{
		if (realValue == null) return "";
		
		return realValue.toString();
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof HiddenColumn)) return false;
		return super.equals(o);
	}
	
	public void assertEquals(Column o)
	{
		TestCase.assertEquals(this.toString(), o.toString());
		TestCase.assertEquals(this.getClass(), o.getClass());
		super.assertEquals(o);
	}
}
