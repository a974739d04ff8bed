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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlChange implements Change
{
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;

	private Connection m_Connection;
	private int m_Type;
	private String m_Table;
	private String m_Where;
	private List m_Fields = new ArrayList();
	private List m_Values = new ArrayList();
	private int m_InsertedRowId;

	SqlChange(Connection connection, int type, String table, String where)
	{
		m_Connection = connection;
		m_Type = type;
		m_Table = table;
		m_Where = where;
	}

	public void setString(String field, String value)
	{
		setObject(field, value);
	}

	public void setObject(String field, Object value)
	{
		m_Fields.add(field);
		m_Values.add(value);
	}

	private String getSql()
	{
		StringBuffer sql = new StringBuffer();

		if (m_Type == INSERT)
		{
			sql.append("INSERT INTO " + m_Table + " (");
			sql.append(String.join(", ", m_Fields));
			sql.append(") VALUES (");
			sql.append(String.join(", ", Collections.nCopies(m_Fields.size(), "?")));
			return sql.append(")").toString();
		}

		if (m_Type == UPDATE)
		{
			sql.append("UPDATE " + m_Table + " SET ");
			sql.append(String.join(" = ?, ", m_Fields));
			sql.append(" = ?");
		}
		else
		{
			sql.append("DELETE FROM " + m_Table);
		}

		return sql.append(" WHERE " + m_Where).toString();
	}

	public void execute() throws DatabaseException
	{
		String sql = getSql();

		try (PreparedStatement stmt = m_Connection.prepareStatement(sql,
			Statement.RETURN_GENERATED_KEYS))
		{
			for (int i = 0; i < m_Values.size(); i++)
			{
				stmt.setObject(i + 1, m_Values.get(i));
			}

			stmt.executeUpdate();

			if (m_Type == INSERT)
			{
				ResultSet keys = stmt.getGeneratedKeys();
				if (keys.next())
					m_InsertedRowId = keys.getInt(1);
			}
		}
		catch (SQLException e)
		{
			throw new DatabaseException("Failed to execute change", e, sql);
		}
	}

	public int getInsertedRowId()
	{
		return m_InsertedRowId;
	}
}
