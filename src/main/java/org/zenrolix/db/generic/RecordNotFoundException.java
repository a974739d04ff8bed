/*
 * Checked exception that carries a table name and either a numeric id or the Query that matched
 * nothing. The message embeds the query's toString. With the Query constructor, getUniqueID
 * returns 0.
 */
package org.zenrolix.db.generic;

import org.zenrolix.db.model.Query;

/** Exception that gets thrown when Querys don't find anything  */
public class RecordNotFoundException extends Exception
{
	private static final long serialVersionUID = 0L;

	private String m_TableName;
	private int    m_UniqueID;
	private Query  m_Query;

	public RecordNotFoundException(String tableName, int id)
	{
		super ("Record not found: " + tableName + " " + id);
		this.m_TableName = tableName;
		this.m_UniqueID = id;
	}

	public RecordNotFoundException(String tableName, Query query)
	{
		super("Record not found: FROM " + tableName + " " + query);
		this.m_TableName = tableName;
		this.m_Query = query;
	}

	public String getTableName()
	{
		return m_TableName;
	}

	public int getUniqueID()
	{
		return m_UniqueID;
	}
}
