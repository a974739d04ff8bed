/*
 * Stand-in for the com.qwirx database layer, which can't be had: only what
 * this library calls, with the real work handed on to JDBC.
 */
package com.qwirx.db;

public class DatabaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DatabaseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DatabaseException(String message, Throwable cause, String sql)
	{
		super(message + ": " + sql, cause);
	}
}
