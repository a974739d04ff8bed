/*
 * LEFT JOIN form of Join. Its parameter carries the ">" prefix so that getParameterJoin rebuilds a
 * LeftJoin.
 */
package org.zenrolix.db.generic;

public class LeftJoin extends Join
{
	public LeftJoin(String table, String conditions)
	{
		super(table, conditions);
	}

	public String getJoinSQL()
	{
		return "LEFT JOIN " + this.getTableName() + " ON " + this.getConditions();
	}
	
	public String getJoinParameter()
	{
		return ">" + this.getTableName() + ":" + this.getConditions();
	}
}
