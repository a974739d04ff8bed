/*
 * Represents a many-to-many association held in a HasManyThrough object rather than a single
 * stored field. It returns an empty database-field list, empty filter HTML, null matching SQL, and
 * null from each CSV method. Editing builds a selectTable control, and both its choices and its
 * pre-selected ids come from the association, not from the value passed in. Every value counts as
 * valid.
 */
package org.zenrolix.db.column;

import com.qwirx.db.DatabaseException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.zenrolix.db.generic.HasManyThrough;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class HasManyColumn extends Column
{
	private HasManyThrough m_Association;
	
	public HasManyColumn(String field, String label, HasManyThrough association)
	{
		super(field, label);
		m_Association = association;
	}

	/**
	 * Overrides the base class, which would return the table-qualified field name. Here the list
	 * is empty because the field name does not stand for a real column.
	 */
	public List getDatabaseFields()
	{
		return new ArrayList();
	}
	
	public String getFilterHtml(TableView view)
	{
		return "";
	}

	public void assertFilterField(HtmlIterator i, Map currentFilter)
	{
	}
	
	/**
	 * The value argument is not used. choices() and ids() are read from the association each time,
	 * and either may raise DatabaseException.
	 */
	public FormControl getEditControl(Object value, EditField fielder)
		throws DatabaseException
	{
		return fielder.selectTable(getField(), m_Association.choices())
			.setDefaultSelection(m_Association.ids());
	}
	
	public void assertEditField(Object value,
		HtmlIterator iterator) 
	{
		// Expects an input named after the field whose value is the value's toString, or "" for
		// null.
		iterator.assertInput(
			getField(), getParameterValue(value));
	}

	public boolean isValid(Object value)
	{
		return true;
	}
	
	public String getMatchingSql(String filterValue)
	{
		return null;
	}
	
	public String getParameterValue(Object realValue)
	{
		if (realValue == null) return "";
		
		return realValue.toString();
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof HasManyColumn)) return false;
		HasManyColumn other = (HasManyColumn)o;
		
		// Two columns are equal only if their associations are equal as well as their field, label
		// and comment.
		if (!m_Association.equals(other.m_Association))
			return false;

		return super.equals(o);
	}
	
	public void assertEquals(Column o)
	{
		TestCase.assertEquals(this.toString(), o.toString());
		super.assertEquals(o);
		TestCase.assertEquals(this.getClass(), o.getClass());
		HasManyColumn other = (HasManyColumn)o;
		TestCase.assertEquals(m_Association, other.m_Association);
	}

	public String getCommaSeparatedValue(TableView.TableIterator tableIterator) throws TableView.TableViewException
	{
		return null;
	}

	/**
	 * This override and the ReadableModel one return null in place of the base class's quoted text
	 * or "NULL".
	 */
	public String getCommaSeparatedValue(ResultSet rs) throws SQLException
	{
		return null;
	}

	public String getCommaSeparatedValue(ReadableModel object) throws SQLException
	{
		return null;
	}

	/**
	 * Leaves the destination untouched and always returns null.
	 */
	public String parseCSV(String value, WritableModel destObject)
	{
		return null;
	}
}
