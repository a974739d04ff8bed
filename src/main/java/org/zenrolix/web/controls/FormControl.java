/*
 * Builds the HTML of one form control, configured by chained setters and rendered by toString
 * according to its type. The type "select" gives a select, "selectTable" gives the many-to-many
 * editor, and any other type gives an input of that type. The shown value comes from the request
 * parameter with the control's name, then from the default value, then from "". Attribute values
 * and labels pass through EditField.escapeEntities, while attribute names are written as given.
 */
package org.zenrolix.web.controls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.zenrolix.web.utils.EditField;

/**
 * A control made by EditField: a text input, a checkbox, a select or a
 * select table. toString() gives its HTML.
 */
public class FormControl
{
	private HttpServletRequest m_Request;
	private String m_Type;
	private String m_Name;
	/**
	 * Each option is either a String used as both value and label, or a String[] of {value,
	 * label}; text and checkbox controls made by EditField get null here.
	 */
	private List m_Options;
	private String m_DefaultValue;
	/**
	 * Starts empty, so a select table lists no selected choices until setDefaultSelection is
	 * called.
	 */
	private List m_DefaultSelection = new ArrayList();
	/**
	 * A LinkedHashMap keeps attributes in the order they were first set, so the HTML order is
	 * stable; setting a name again replaces its value in place.
	 */
	private Map m_Attributes = new LinkedHashMap();
	
	public FormControl(HttpServletRequest request, String type, String name,
		List options)
	{
		m_Request = request;
		m_Type = type;
		m_Name = name;
		m_Options = options;
	}
	
	public FormControl setDefaultValue(String value)
	{
		m_DefaultValue = value;
		return this;
	}
	
	public FormControl setAttribute(String name, String value)
	{
		m_Attributes.put(name, value);
		return this;
	}
	
	/**
	 * @param ids the ids of the choices that a select table shows as selected.
	 */
	public FormControl setDefaultSelection(List ids)
	{
		m_DefaultSelection = ids;
		return this;
	}
	
	/**
	 * @return the request's parameter of this control's name, else its
	 * default value, else "".
	 */
	private String getValue()
	{
		// A submitted value takes precedence over the default, so a redisplayed form keeps what
		// the user entered. For example, a request with qty=9 shows 9 even when the default is 7.
		String value = m_Request.getParameter(m_Name);
		if (value == null) value = m_DefaultValue;
		return value == null ? "" : value;
	}
	
	private static String attribute(String name, String value)
	{
		return " " + name + "=\"" + EditField.escapeEntities(value) + "\"";
	}
	
	/** @return the attributes set on this control, as HTML. */
	private String attributes()
	{
		StringBuffer html = new StringBuffer();
		
		for (Iterator i = m_Attributes.keySet().iterator(); i.hasNext(); )
		{
			String name = (String)i.next();
			html.append(attribute(name, (String)m_Attributes.get(name)));
		}
		
		return html.toString();
	}
	
	private static String input(String type, String name, String value)
	{
		// Leaves the tag open so callers can append more attributes before closing it with "/>".
		return "<input" + attribute("type", type) + attribute("name", name) +
			attribute("value", value);
	}
	
	/** @return {value, label} of a String or String[] option. */
	public static String[] option(Object option)
	{
		// A String[] is returned as is, so callers read elements 0 and 1 and it needs at least
		// two.
		if (option instanceof String[]) return (String[])option;
		return new String[] { (String)option, (String)option };
	}
	
	private String select(String name, String selected)
	{
		StringBuffer html = new StringBuffer(
			"<select" + attribute("name", name) + attributes() + ">");
		
		for (Iterator i = m_Options.iterator(); i.hasNext(); )
		{
			String[] option = option(i.next());
			html.append("<option" + attribute("value", option[0]));
			// Selection is matched on the value, not the label; a null selection marks no option.
			if (option[0].equals(selected))
				html.append(attribute("selected", "selected"));
			html.append(">" + EditField.escapeEntities(option[1]) + "</option>");
		}
		
		return html.append("</select>").toString();
	}
	
	private String selectTable()
	{
		StringBuffer html = new StringBuffer(input("hidden", m_Name, "") + "/>");
		
		// For each selected id, writes a hidden "_old" input, the id's label and a "_del"
		// checkbox. For example, ids [1, 2] with options {1, red} and {2, green} give tags_old=1,
		// "red", tags_del=1, then tags_old=2, "green", tags_del=2.
		for (Iterator i = m_DefaultSelection.iterator(); i.hasNext(); )
		{
			String id = i.next().toString();
			String label = id;
			
			// Scans every option, so the last option with a matching value wins; an id that
			// matches no option is shown as its own label.
			for (Iterator c = m_Options.iterator(); c.hasNext(); )
			{
				String[] choice = option(c.next());
				if (choice[0].equals(id)) label = choice[1];
			}
			
			html.append(input("hidden", m_Name + "_old", id) + "/>");
			html.append(EditField.escapeEntities(label));
			html.append(input("checkbox", m_Name + "_del", id) + "/>");
		}
		
		// Ends with an "_en" checkbox and an "_add" select that has no option preselected, so the
		// user can add one more choice.
		html.append(input("checkbox", m_Name + "_en", "1") + "/>");
		return html.append(select(m_Name + "_add", null)).toString();
	}
	
	public String toString()
	{
		if (m_Type.equals("select"))
			return select(m_Name, getValue());
		
		if (m_Type.equals("selectTable"))
			return selectTable();
		
		// A checkbox always submits "1" and is checked only when the current value is exactly "1";
		// other types put the current value in the value attribute.
		boolean checkbox = m_Type.equals("checkbox");
		String value = getValue();
		StringBuffer html = new StringBuffer(
			input(m_Type, m_Name, checkbox ? "1" : value));
		
		if (checkbox && value.equals("1"))
			html.append(attribute("checked", "checked"));
		
		return html.append(attributes() + "/>").toString();
	}
}
