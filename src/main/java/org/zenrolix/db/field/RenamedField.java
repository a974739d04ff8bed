/*
 * Pairs the expression written into SQL with a different result-set name, so that toString yields
 * the aliased form used in a SELECT list.
 */
package org.zenrolix.db.field;

public class RenamedField implements Field
{
	private String m_DatabaseName;
	private String m_ResultName;
	
	public RenamedField(String databaseName, String resultName)
	{
		m_DatabaseName = databaseName;
		m_ResultName = resultName;
	}

	public String getDatabaseName()
	{
		return m_DatabaseName;
	}

	public String getResultName()
	{
		return m_ResultName;
	}
	
	public String toString()
	{
		// For example, "price*2" and "total" give "price*2 AS total".
		return m_DatabaseName + " AS " + m_ResultName;
	}
}
