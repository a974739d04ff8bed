package org.zenrolix;

import com.qwirx.db.sql.SqlDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.zenrolix.test.DatabaseTestBase;

/**
 * Opens the MariaDB database that .ci/run sets up, at ZENROLIX_DB_URL; each
 * test creates the tables it uses.
 */
public abstract class MariaDbTestCase extends DatabaseTestBase
{
	public static final String URL = System.getenv().getOrDefault(
		"ZENROLIX_DB_URL", "jdbc:mysql://localhost:3306/zenrolix_test" +
		"?user=zenrolix&password=zenrolix&useSSL=false&characterEncoding=UTF-8");
	
	protected Connection m_Connection;
	protected SqlDatabase m_DB;
	
	public static Connection connect() throws Exception
	{
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection(URL);
	}
	
	/** Drops the table if it is there and creates it with these columns. */
	public static void createTable(Connection connection, String table,
		String columns) throws SQLException
	{
		try (Statement stmt = connection.createStatement())
		{
			stmt.execute("DROP TABLE IF EXISTS " + table);
			stmt.execute("CREATE TABLE " + table + " (" + columns + ")");
		}
	}
	
	protected void createTable(String table, String columns) throws SQLException
	{
		createTable(m_Connection, table, columns);
	}
	
	protected void setUp() throws Exception
	{
		m_Connection = connect();
		m_DB = new SqlDatabase(m_Connection);
	}
	
	protected void tearDown() throws Exception
	{
		m_Connection.close();
	}
}
