package org.zenrolix.db.utils;

import com.qwirx.db.DatabaseException;
import com.qwirx.db.sql.SqlDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.zenrolix.db.column.Column;
import org.zenrolix.db.field.Field;
import org.zenrolix.db.generic.Join;
import org.zenrolix.db.generic.StraightJoin;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.web.utils.EditField;

public class TableView
{
	private Column[] m_Columns = {};
	private ReadableModel m_Model;
	private HttpServletRequest m_Request;
	private List m_Joins = new ArrayList();
	private String m_OrderBy;
	private String m_GroupBy;
	private EditField m_EditField;
	private SqlDatabase m_DB;
	private int m_PageSize = 50; // default, maybe be overridden using setPageSize

	// A column name, such as "name" or "regions.name": the only text that the
	// sort and groupBy request parameters may put into the SQL.
	private static final String COLUMN_NAME = "\\w+(\\.\\w+)?";
	private static final Pattern COLUMN = Pattern.compile(COLUMN_NAME);
	// The where request parameter may only compare a column with a number, a
	// string without quotes or backslashes in it, or another column, or ask if a
	// column IS NULL or IS NOT NULL, joined by AND.
	private static final String CONDITION = COLUMN_NAME + "(\\s+IS(\\s+NOT)?\\s+NULL|\\s*(<=|>=|<>|!=|=|<|>|\\sLIKE\\s)\\s*" +
		"(-?\\d+(\\.\\d+)?|'[^'\\\\]*'|\"[^\"\\\\]*\"|" + COLUMN_NAME + "))";
	private static final Pattern WHERE = Pattern.compile(
		"\\s*" + CONDITION + "(\\s+AND\\s+" + CONDITION + ")*\\s*",
		Pattern.CASE_INSENSITIVE);

	public TableView (ReadableModel model,
					  HttpServletRequest request)
	{
		m_DB = model.getDatabase();
		m_Model = model;
		m_Request = request;
		m_EditField = new EditField(request);

		String groupBy = request.getParameter("groupBy");
		setGroupBy(groupBy != null && COLUMN.matcher(groupBy).matches() ? groupBy : null);

		m_Joins = getParameterJoins(request);
	}

	/**
	 * Loads Joins from the 'join' parameter
	 * @return List The joins
	 */
	public static List getParameterJoins(HttpServletRequest request)
	{
		return Join.getParameterJoins(request.getParameterValues("join"));
	}

	/** This public method gives access to outsiders to an EditField
	 * related to this TableView, useful to be used to convert a String column name
	 * to a Field object. It fills the gap in TableView's interface, useful so otr
	 * outside classes do not have to directly access this EditField
	 * @return The EditField that has been used and configured for this TableView
	 * Important: Do not change the information in this EditField or pagination
	 * will not work properly.
	 */
	public EditField getEditField()
	{
		return m_EditField;
	}

	public void setColumns (Column[] columns)
	{
		m_Columns = new Column[columns.length];
		System.arraycopy(columns, 0, m_Columns, 0, columns.length);

		for (int i = 0; i < m_Columns.length; i++)
		{
			m_Columns[i].setModel(m_Model);
		}
	}

	public void setColumns (List columns)
	{
		m_Columns = new Column[columns.size()];

		for (int i = 0; i < columns.size(); i++)
		{
			m_Columns[i] = (Column)columns.get(i);
			m_Columns[i].setModel(m_Model);
		}
	}

	public class TableViewException extends Exception
	{
		public static final long serialVersionUID = 1L;

		public TableViewException (String message, Throwable cause)
		{
			super(message, cause);
		}

		public String toString()
		{
			return getMessage() + ": " + getCause();
		}
	}

	public class TableIterator
	{
		private SqlDatabase m_DB;
		private ResultSet m_RS;
		private int m_RowCount;
		private int m_PageNum;
		private int m_PageSize;
		private String m_BatchQuery;
		private String m_WhereParam;
		private String m_GroupBy;
		private String m_OrderBy;
		private List m_Joins;

		public TableIterator (SqlDatabase db, ResultSet rs, int rowCount,
							  int pageNum, int pageSize, String batchQuery,
							  String whereParam, String groupBy, String orderBy,
							  List joins)
		{
			m_DB = db;
			m_RS = rs;
			m_RowCount = rowCount;
			m_PageNum = pageNum;
			m_PageSize = pageSize;
			m_BatchQuery = batchQuery;
			m_WhereParam = whereParam;
			m_GroupBy = groupBy;
			m_OrderBy = orderBy;
			m_Joins = joins;
		}

		public int size()
		{
			return m_RowCount;
		}

		/**
		 * The page size specified with setPageSize(), or the default value of
		 * 50. This will only be the actual size of this page if
		 * lastRowNum() < size(); otherwise, you should call
		 * getNextPageSize() to get the real page size.
		 * @return The page size
		 */
		public int getPageSize()
		{
			return m_PageSize;
		}

		/**
		 * The page size of the next page. If there is no next page, this
		 * will return zero.
		 * @return The page size
		 */
		public int getNextPageSize()
		{
			int remaining = m_RowCount - lastRowNum();

			if(remaining > m_PageSize)
			{
				remaining = m_PageSize;
			}

			return remaining;
		}

		public int firstRowNum()
		{
			return (m_PageNum - 1) * m_PageSize + 1;
		}

		public int lastRowNum()
		{
			int lastRow = m_PageNum * m_PageSize;

			if (lastRow > m_RowCount)
			{
				lastRow = m_RowCount;
			}

			return lastRow;
		}

		/**
		 * If you need to display a "next page" button, call this method.
		 * @return true if a "next page" button must be drawn, or else
		 * false.
		 */
		public boolean hasMoreRows()
		{
			return lastRowNum() < m_RowCount;
		}

		public boolean next() throws TableViewException
		{
			if (m_RS == null)
				return false;

			try
			{
				if (m_RS.next())
				{
					return true;
				}
				else
				{
				    try
					{
						m_DB.finish();
					}
					catch (DatabaseException e)
					{
						throw new TableViewException(
							"Failed to clean up database resources", e);
					}

				    m_DB = null;
					m_RS = null;
					return false;
				}
			}
			catch (SQLException e)
			{
				throw new TableViewException("Failed to advance to next row", e);
			}
		}

		public String getString (String column) throws TableViewException
		{
			try
			{
				return m_RS.getString(column);
			}
			catch (SQLException e)
			{
				throw new TableViewException(
					"Failed to get string value of column", e);
			}
		}

		public String getHtml (String column) throws TableViewException
		{
			return EditField.escapeEntities(getString(column));
		}

		public int getInt (String column) throws TableViewException
		{
			try
			{
				return m_RS.getInt(column);
			}
			catch (SQLException e)
			{
				throw new TableViewException(
					"Failed to get integer value of column " + column + ": " + e.toString(), e);
			}
		}

		public boolean getBoolean (String column) throws TableViewException
		{
			try
			{
				return m_RS.getBoolean(column);
			}
			catch (SQLException e)
			{
				throw new TableViewException(
					"Failed to get boolean value of column", e);
			}
		}

		/**
		 * Get the URL of the next page for 'Next' links. Do not use in case of
		 * page last page, check hasMoreRows before.
		 * @return The next page URL
		 * @throws UnsupportedEncodingException
		 */
		public String getNextPageUrl() throws UnsupportedEncodingException
		{
			String url =
				m_Request.getServletPath().replaceAll(".*/", "") +
				"?page=" + (m_PageNum + 1) +
				"&amp;pagesize=" + m_PageSize;

			for (int index = 0; index < m_Columns.length; index++)
			{
				Column column = m_Columns[index];
				String name = column.getField();
				String value = m_Request.getParameter(name);
				if (value != null)
					url += "&amp;" + name + "=" + URLEncoder.encode(value,
                        "UTF-8");
			}

			if (m_GroupBy != null)
			{
				url += "&amp;groupBy=" + URLEncoder.encode(m_GroupBy, "UTF-8");
			}

			if (m_Joins != null)
			{
				Iterator joinIterator = m_Joins.iterator();
				while (joinIterator.hasNext())
				{
					Join join = (Join)joinIterator.next();
					url += "&amp;join=" +
						URLEncoder.encode(join.getJoinParameter(), "UTF-8");
				}
			}

			if (m_OrderBy != null)
				url += "&amp;sort=" +
					URLEncoder.encode(m_OrderBy, "UTF-8");

			if (m_WhereParam != null)
			    url += "&amp;where=" + URLEncoder.encode(m_WhereParam, "UTF-8");

			return url;
		}

		/**
		 * Get the column filter conditions of this view, combined with the
		 * 'where' parameter if there was one.
		 *
		 * @return The SQL query you used to get this TableView combined with
		 * additional filters AND'ed after this query
		 */
		public String getBatchQuery()
		{
			if (m_BatchQuery != null && !m_BatchQuery.equals("") &&
				m_WhereParam != null && !m_WhereParam.equals("")) {
			    return m_BatchQuery + " AND " + m_WhereParam;
			}

			if (m_BatchQuery != null && !m_BatchQuery.equals(""))
			{
			    return m_BatchQuery;
			}

			if (m_WhereParam != null && !m_WhereParam.equals(""))
			{
			    return m_WhereParam;
			}

			return null;
		}

		public String getGroupBy()
		{
			return m_GroupBy;
		}

		public String getOrderBy()
		{
			return m_OrderBy;
		}
	}

	private void bindParameters (PreparedStatement stmt,
								 List params) throws TableViewException
	{
		int paramIndex = 0;

		for (Iterator paramIterator = params.iterator();
			 paramIterator.hasNext(); )
		{
			paramIndex++;
			String value = (String) paramIterator.next();

			try
			{
				stmt.setString(paramIndex, value);
			}
			catch (SQLException e)
			{
				throw new TableViewException(
					"Failed to bind parameter " + paramIndex + " as " + value,
					e);
			}
		}
	}

	/**
	 * Sets the number of rows to retrieve from the database per page.
	 * @param size
	 */
	public void setPageSize(int size)
	{
		m_PageSize = size;
	}

	/*
	 * Request parameters used by the query:
	 *
	 * page, pagesize
	 * sort
	 * where
	 * unfilter != null
	 * groupBy (via constructor)
	 * join (via constructor)
	 */
	public TableIterator iterator() throws TableViewException
	{
		List parameterList = new ArrayList();

		String sqlQueryBase = "FROM " + m_Model.getTable();

		List joins;
		if (m_Request.getParameter("unfilter") == null) {
			joins = new ArrayList(m_Joins);
		}
		else
		{
			joins = new ArrayList();
		}

		Iterator joinIterator = joins.iterator();
		Join j;

		while (joinIterator.hasNext())
		{
			j = (Join)joinIterator.next();

			sqlQueryBase += " " + j.getJoinSQL();
		}

		for (Iterator joinColumnIterator = m_Model.getColumns().iterator();
			 joinColumnIterator.hasNext(); )
		{
			Column column = (Column) joinColumnIterator.next();
			sqlQueryBase += " " + column.getAdditionalJoinSQL();
		}

		// Add any WHERE statements to the query.
		String batch = "";
		String whereParam = m_Request.getParameter("where");
		if (whereParam != null && !WHERE.matcher(whereParam).matches())
		{
			whereParam = null;
		}
		String sqlWhere = "";
		List batchConditions = new ArrayList();
		List conditionList = new ArrayList();

		if (m_Request.getParameter("unfilter") == null)
		{
			Iterator matchColumnIterator = m_Model.getColumns().iterator();

			while (matchColumnIterator.hasNext())
			{
				Column column = (Column) matchColumnIterator.next();
				String name = column.getField();
				String value = m_Request.getParameter(name);

				String condition = column.getMatchingSql(value);

				if (condition != null)
				{
					conditionList.add(condition);
					batchConditions.add(condition);
				}
			}
		}
		else
		{
			whereParam = null;
		}

		// Now join the sql conditions
		for (Iterator conditionIterator = conditionList.iterator();
			 conditionIterator.hasNext(); )
		{
			sqlWhere += (String) conditionIterator.next();

			if (conditionIterator.hasNext())
			{
				sqlWhere += " AND ";
			}
		}

		// And the batch conditions
		for (Iterator batchIterator = batchConditions.iterator();
			 batchIterator.hasNext(); )
		{
			batch += (String) batchIterator.next();

			if (batchIterator.hasNext())
			{
				batch += " AND ";
			}
		}

		if (whereParam != null &&
		    m_Request.getParameter("unfilter") == null)
		{
			if (sqlWhere.length() > 0)
			{
				sqlWhere += " AND ";
			}

			sqlWhere += whereParam;
		}

		if (sqlWhere.length() > 0)
		{
			sqlQueryBase += " WHERE " + sqlWhere;
		}


		String primaryKey = m_Model.getTable() + "." + m_Model.getPrimaryKey();

		/*************************************************************/
		/* First, execute the query to obtain the number of results. */
		String sqlCountQuery =
			"SELECT COUNT(DISTINCT " + primaryKey + ") " + sqlQueryBase;

		PreparedStatement stmt;

		try
		{
			stmt = m_DB.prepareSelect(sqlCountQuery);
		}
		catch (DatabaseException e)
		{
			throw new TableViewException("Failed to prepare query: " +
										 sqlCountQuery, e);
		}

		bindParameters (stmt, parameterList);

		int rowCount;

		try
		{
			ResultSet rs = m_DB.select();
			rs.next();
			rowCount = rs.getInt(1);
			m_DB.finish();
		}
		catch (DatabaseException e)
		{
			throw new TableViewException("Failed to execute query: " +
										 sqlCountQuery, e);
		}
		catch (SQLException e)
		{
			throw new TableViewException("Failed to execute query: " +
										 sqlCountQuery, e);
		}

		/*************************************/
		/* Next, execute the actual query.   */
		String sql = "SELECT " + primaryKey;

		for (Iterator selectColumnIterator = m_Model.getColumns().iterator();
			 selectColumnIterator.hasNext(); )
		{
			Column column = (Column) selectColumnIterator.next();

			Iterator databaseFieldIterator = column.getDatabaseFields().iterator();

			while (databaseFieldIterator.hasNext())
			{
				String field = (String)databaseFieldIterator.next();
				if (field.indexOf(".") == -1)
				{
					field = m_Model.getTable() + "." + field;
				}

				sql +=  ", " + field;
			}

			Iterator linkedFieldIterator = column.getLinkedFieldNames().iterator();
			while (linkedFieldIterator.hasNext())
			{
				Field field = (Field)linkedFieldIterator.next();
				sql += ", " + field.getDatabaseName();
			}

		}

		sql += " " + sqlQueryBase;
		String groupBy = m_GroupBy;
		if (m_Request.getParameter("unfilter") != null)
		{
			 groupBy = null;
		}

		// Add GROUP BY statement unless unfilter is set
		if (groupBy != null)
		{
			sql += " GROUP BY " + groupBy;
		}

		// In case that's no parameter given via http client (GET), or it is
		// not a column name, use value of OrderBy, that might have been set
		// via API directly.
		String orderBy = m_Request.getParameter("sort");
		if (orderBy == null || !COLUMN.matcher(orderBy).matches())
		{
			orderBy = m_OrderBy;
		}

		if (orderBy != null)
		{
			if (orderBy.indexOf('.') == -1)
			{
				sql += " ORDER BY " + m_Model.getTable() + "." + orderBy + ", " + primaryKey;
			}
			else
			{
				sql += " ORDER BY " + orderBy + ", " + primaryKey;
			}
		}
		else
		{
			sql += " ORDER BY " + primaryKey;
		}

		int pageNum = 1;

		if (m_Request.getParameter("page") != null)
		{
			try
			{
				pageNum = Math.max(1,
					Integer.parseInt(m_Request.getParameter("page")));
			}
			catch (NumberFormatException e)
			{
				// not a page number: show the first page
			}
		}

		int pageSize = m_PageSize;

		if (m_Request.getParameter("pagesize") != null)
		{
			pageSize =
				Integer.parseInt(m_Request.getParameter("pagesize"));
		}

		sql += " LIMIT " + ((pageNum - 1) * pageSize) + "," + pageSize;

		try
		{
			stmt = m_DB.prepareSelect(sql);
		}
		catch (DatabaseException e)
		{
			throw new TableViewException("Failed to execute query: " + sql, e);
		}

		bindParameters (stmt, parameterList);

		try
		{
			ResultSet rs = m_DB.select();

			return new TableIterator(m_DB, rs, rowCount, pageNum, pageSize,
									 batch, whereParam, groupBy, orderBy,
									 joins);
		}
		catch (DatabaseException e)
		{
			throw new TableViewException("Failed to execute query: " + sql, e);
		}
	}

	public void join (StraightJoin newJoin)
	{
		m_Joins.add(newJoin);
	}

	/**
	 * Returns an independent copy of this TableView's joins.
	 * You can change the array and it won't affect this TableView.
	 * @return The Joins
	 */
	public List getJoins()
	{
		return new ArrayList(m_Joins);
	}

	/**
	 * Returns a List containing independent copies of this TableView's joins,
	 * converted to Strings.
	 *
	 * @return List Join strings
	 */
	public List getJoinStrings()
	{
		List strings = new ArrayList();

		for (Iterator joinIterator = m_Joins.iterator();
			 joinIterator.hasNext(); )
		{
			Join join = (Join) joinIterator.next();

			strings.add(join.getJoinParameter());
		}

		return strings;
	}

	/**
	 * Set default field to order by.
	 * This will be the default ordering, if no 'sort' parameter is given
	 * in the request.
	 * @param orderBy
	 */
	public void setOrderBy(String orderBy)
	{
		this.m_OrderBy = orderBy;
	}

	/**
	 * Set field to group by.
	 * This replaces any value taken from the 'groupBy' request parameter.
	 * @param strGroupBy
	 */
	public void setGroupBy(String strGroupBy)
	{
		this.m_GroupBy = strGroupBy;
	}

	/**
	 * Returns current group by field.
	 * @return String
	 */
	public String getGroupBy()
	{
		return this.m_GroupBy;
	}

	/**
	 * Generate a URI to sort the table by the column 'field', maintaining
	 * the URI's original query string.
	 *
	 * @param field The field to sort by
	 * @return The URI, using &amp; in place of & to avoid the XML Well-Formedness
	 * error, but it needs to be unescaped back to & before being executed.
	 * @throws UnsupportedEncodingException
	 */
	public String getSortUri(String field) throws UnsupportedEncodingException
	{
		StringBuffer uri = new StringBuffer();

		uri.append(m_Request.getRequestURI().replaceAll(".*/", ""));
		uri.append("?");

		Map paramMap = new HashMap(m_Request.getParameterMap());
		paramMap.put("sort", new String[] {field});

		Iterator nameIterator = new TreeSet(paramMap.keySet()).iterator();

		while (nameIterator.hasNext())
		{
			String name = (String) nameIterator.next();
			String[] values = (String[])paramMap.get(name);

			for (int i = 0; i < values.length; i++)
			{
				uri.append(name);
				uri.append("=");
				uri.append(URLEncoder.encode(values[i], "UTF-8"));

				if (i + 1 < values.length || nameIterator.hasNext())
					uri.append("&amp;");
			}
		}

		return uri.toString();
	}
}
