/*
 * Defines a text column that renders and checks its filter and edit controls as plain text inputs
 * named after the field. The two render methods and the two assert methods are meant as pairs: the
 * assert methods expect the input that the matching render method writes, with the value taken
 * from the filter map or the row value.
 */
package org.zenrolix.db.column;

import java.util.Map;

import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.controls.FormControl;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

/**
 * A plain text column: any value is valid, and it is filtered with the
 * string matching of HiddenColumn.
 */
public class StringColumn extends HiddenColumn
{
	public StringColumn(String field, String label)
	{
		super(field, label);
	}
	
	public String getFilterHtml(TableView view)
	{
		return view.getEditField().text(getField()).toString();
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
	
	public boolean equals(Object o)
	{
		// Rejects any object that is not a StringColumn before HiddenColumn's comparison runs, so
		// a HiddenColumn with the same field and label is not equal to this column.
		if (!(o instanceof StringColumn)) return false;
		return super.equals(o);
	}
}
