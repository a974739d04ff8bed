/*
 * STRAIGHT_JOIN form of Join. Its parameter string has no prefix, which makes it the default type
 * that getParameterJoin builds.
 */
package org.zenrolix.db.generic;

public class StraightJoin extends Join
{
	public StraightJoin(String table, String conditions)
	{
		super(table, conditions);
	}
	
	public StraightJoin(String joinParameter)
	{
		super(joinParameter);
	}

	public String getJoinSQL()
	{
		return "STRAIGHT_JOIN " + this.getTableName() + " ON " + this.getConditions();
	}
	
	public String getJoinParameter()
	{
		return this.getTableName() + ":" + this.getConditions();
	}
}
