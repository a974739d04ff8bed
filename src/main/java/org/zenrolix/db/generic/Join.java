/*
 * Abstract SQL join clause made from a table name and an ON condition. Each join also round-trips
 * through a "Table:Condition" parameter string. getParameterJoin makes a LeftJoin when the table
 * part starts with ">", and a StraightJoin otherwise. Each subclass's getJoinParameter writes that
 * same form back.
 */
package org.zenrolix.db.generic;

import java.util.ArrayList;
import java.util.List;

public abstract class Join 
{
	private String m_Table;
	private String m_Conditions;
	
	public Join(String table, String conditions)
	{
		this.m_Table      = table;
		this.m_Conditions = conditions; 
	}
	
	/**
	 * The limit of 2 lets the condition contain colons. Input without a colon gives a single part,
	 * and reading parts[1] then throws.
	 */
	public Join(String joinParameter)
	{
		// something in the form of 
		//   TableName:Condition
		// the colon separates the two components
		
		String[] parts = joinParameter.split(":", 2);
		m_Table      = parts[0];
		m_Conditions = parts[1];
	}

	public abstract String getJoinSQL();
	public abstract String getJoinParameter();

	protected String getTableName()
	{
		return this.m_Table;
	}
	
	protected String getConditions()
	{
		return this.m_Conditions;
	}
	
	/**
	 * For example, ">Tag:Tag.ID = PostTag.TagID" gives a LeftJoin on Tag.
	 */
	public static Join getParameterJoin(String joinParameter)
	{
		// something in the form of 
		//   TableName:Condition
		// the colon separates the two components
		
		String[] parts = joinParameter.split(":", 2);
		if (parts[0].startsWith(">"))
			return new LeftJoin (parts[0].substring(1), parts[1]); 
		else
			return new StraightJoin (parts[0], parts[1]);
	}
	
	/**
	 * A null array gives an empty list.
	 */
	public static List getParameterJoins(String[] joinParameters)
	{
		List joinList = new ArrayList();
		if (joinParameters != null) {
			for (int i = 0; i < joinParameters.length; i++) {
				joinList.add(Join.getParameterJoin(joinParameters[i]));
			}
		}
		return joinList;
	}
}
