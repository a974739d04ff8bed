/*
 * Stand-in for the com.qwirx database layer, which can't be had: only what
 * this library calls, with the real work handed on to JDBC.
 */
package com.qwirx.db;

/**
 * One INSERT, UPDATE or DELETE, built up field by field and then executed.
 */
public interface Change
{
	public void setString(String field, String value);
	public void execute() throws DatabaseException;
}
