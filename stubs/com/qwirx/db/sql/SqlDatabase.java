/*
 * Stand-in for the com.qwirx database layer, which can't be had: only what
 * this library calls, with the real work handed on to JDBC.
 */
package com.qwirx.db.sql;

import com.qwirx.db.Change;
import com.qwirx.db.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqlDatabase
{
	private Connection m_Connection;
	/** The current select, run by select() and closed by finish(). */
	private PreparedStatement m_Select;
	private String m_SelectSql;

	public SqlDatabase(Connection connection)
	{
		m_Connection = connection;
	}

	public Change createChange(int type, String table, String where)
	{
		return new SqlChange(m_Connection, type, table, where);
	}

	public PreparedStatement prepareSelect(String sql) throws DatabaseException
	{
		finish();

		try
		{
			m_Select = m_Connection.prepareStatement(sql);
			m_SelectSql = sql;
			return m_Select;
		}
		catch (SQLException e)
		{
			throw new DatabaseException("Failed to prepare select", e, sql);
		}
	}

	public ResultSet select() throws DatabaseException
	{
		try
		{
			return m_Select.executeQuery();
		}
		catch (SQLException e)
		{
			throw new DatabaseException("Failed to run select", e, m_SelectSql);
		}
	}

	public void finish() throws DatabaseException
	{
		if (m_Select == null)
			return;

		try
		{
			m_Select.close();
		}
		catch (SQLException e)
		{
			throw new DatabaseException("Failed to close select", e, m_SelectSql);
		}
		finally
		{
			m_Select = null;
		}
	}

	public PreparedStatement prepareSelectIndependent(String sql)
		throws SQLException
	{
		return m_Connection.prepareStatement(sql);
	}

	public String[] getColumnAsArray(String sql) throws SQLException
	{
		List values = new ArrayList();

		try (PreparedStatement stmt = m_Connection.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				values.add(rs.getString(1));
			}
		}

		return (String[])values.toArray(new String[values.size()]);
	}

	public static Object getObject(String column, ResultSet rs)
		throws SQLException
	{
		return rs.getObject(column);
	}

	public static Object getObject(int index, ResultSet rs)
		throws SQLException
	{
		return rs.getObject(index);
	}
}
