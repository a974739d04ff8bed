package org.zenrolix.db.field;

/**
 * Pairs the name written into the SQL text with the key used to read the value back from the
 * result set.
 */
public interface Field
{
	/** 
	 * Returns the name of this field as it should appear in an SQL query.
	 * In the simplest case, this will be the name of the column in the
	 * database, in "AS" statements, it will be something else.
	 * These two names CAN BE THE SAME.
	 */
	String getDatabaseName();
	
	/** 
	 * Returns the name of this field as it appears in the result set returned
	 * by the database for any query including this field.
	 * In the simplest case, this will be the name passed in the SQL query,
	 * in "AS" statements, it will be something else. 
	 * These two names CAN BE THE SAME.
	 */ 
	String getResultName();
}
