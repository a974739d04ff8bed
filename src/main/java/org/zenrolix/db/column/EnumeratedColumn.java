/*
 * Presents a field limited to a fixed list of options as a drop-down, both for editing and for
 * filtering. The filter list is a copy of the options with a "-- Any --" entry placed first.
 * getMatchingSql treats that entry, or null, as no filter, an empty choice as IS NULL, and
 * anything else as a quoted equality. Values become control defaults through toString, with null
 * becoming "".
 */
package org.zenrolix.db.column;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class EnumeratedColumn extends Column
{
	/**
	 * Copied from the constructor argument, so later changes to the caller's list do not reach
	 * this column.
	 */
	private List/*Object|String*/ m_Options;
	/**
	 * Holds the same options with the "-- Any --" entry at index 0. Only the filter controls use
	 * it.
	 */
	private List/*Object|String*/ m_OptionsAny;
	
	public EnumeratedColumn(String field, String label, List options)
	{
		super(field, label);
		
		m_Options = new ArrayList(options);
		
		m_OptionsAny = new ArrayList(options);
		m_OptionsAny.add(0, "-- Any --");
	}
	
	public String getFilterHtml(TableView view)
	{
		return view.getEditField().
			select(getField(), m_OptionsAny).toString();
	}

	public void assertFilterField(HtmlIterator i, Map currentFilter)
	{
		i.assertSelectFromList(
			getField(), currentFilter, m_OptionsAny, false, 0);
	}
	
	public FormControl getEditControl(Object value, EditField fielder)
	{
		return fielder.select(getField(), m_Options)
			.setDefaultValue(getParameterValue(value));
	}
	
	public void assertEditField(Object value,
		HtmlIterator iterator) 
	{
		iterator.assertSelectFromList(
			getField(), getParameterValue(value), m_Options, false, 0);
	}

	/**
	 * List.contains compares with equals, so the value's type must match the option's type. For
	 * example, Integer 3 is not valid against the option "3".
	 */
	public boolean isValid(Object value)
	{
		return m_Options.contains(value);
	}
	
	public String getMatchingSql(String filterValue)
	{
		if (filterValue == null || filterValue.equals("-- Any --"))
		{
			return null;
		}
		
		String sql = (getTableName() != null ? getTableName() + "." : "") + getField();

		// An empty selection matches rows where the field is null, giving "field IS NULL " with a
		// trailing space.
		if (filterValue.equals(""))
		{
			return sql + " IS NULL ";
		}

		// escape the value so it cannot break out of the string literal
		String escaped = filterValue.replace("\\", "\\\\").replace("'", "\\'");
		return sql + " = '" + escaped + "'";
	}
	
	public String getParameterValue(Object realValue)
	{
		if (realValue == null) return "";
		
		return realValue.toString();
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof EnumeratedColumn)) return false;
		EnumeratedColumn other = (EnumeratedColumn)o;
		
		// Option lists must be equal in order. The derived m_OptionsAny is not compared, and
		// field, label and comment are checked by the base class.
		if (!m_Options.equals(other.m_Options))
			return false;
		
		return super.equals(o);
	}
	
	public void assertEquals(Column o)
	{
		TestCase.assertEquals(this.toString(), o.toString());
		super.assertEquals(o);
		TestCase.assertEquals(this.getClass(), o.getClass());
		EnumeratedColumn other = (EnumeratedColumn)o;
		TestCase.assertEquals(m_Options, other.m_Options);
	}
}
