/*
 * Gathers WHERE, join, GROUP BY and ORDER BY fragments through chained setters that return this.
 * It then passes itself to the model's findAll or findIterator, which read the fragments back
 * through the accessors. delete and first are built on findAll. toString renders the fragments in
 * SQL clause order.
 */
package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;

import java.util.Iterator;
import java.util.List;

import org.zenrolix.db.generic.Join;
import org.zenrolix.db.generic.RecordNotFoundException;

/** A SQL query builder.
 * A query builder which uses a call chain to extract a WHERE clause, get the associated results
 * of the query, delete the associated records, or simply get a WHERE clause.
 */
public class Query
{
	private       ReadableModel   m_Model;
	private       String          m_Where;
	private       String          m_Joins;
	private       String          m_GroupBy;
	private       String          m_OrderBy;
	
	public Query(ReadableModel model)
	{
		m_Model = model;
	}
	
	/**
	 * Replaces any earlier condition, including one built by in(), so it must be called before
	 * in().
	 */
	public Query where(String where)  { m_Where = where;   return this; }

	/**
	 * With the condition "Active = 1", field "ID" and values [3,4], the result is "(Active = 1)
	 * AND ID IN (3,4)". An empty list gives "(Active = 1) AND 0". Values are written unquoted
	 * through toString.
	 */
	public Query in(String field, List values)
	{
		StringBuffer buf = new StringBuffer();
		
		if (m_Where != null)
		{
			buf.append("(");
			buf.append(m_Where);
			buf.append(") AND ");
		}
		
		if (values.size() > 0)
		{
			buf.append(field).append(" IN (");
			for (Iterator i = values.iterator(); i.hasNext(); )
			{
				String value = i.next().toString();
				buf.append(value);
				if (i.hasNext()) buf.append(",");
			}
			buf.append(")");
		}
		else buf.append("0");
		
		m_Where = buf.toString();
		return this; 
	}
	
	public Query join(String joins)   { m_Joins = joins;   return this; }
	
	/**
	 * Replaces earlier joins. An empty list gives "" rather than null.
	 */
	public Query join(List joins)
	{
		m_Joins = "";
		for (Iterator i = joins.iterator(); i.hasNext(); )
		{
            Join join = (Join) i.next();
			m_Joins += join.getJoinSQL() + " ";
		}
		return this;
	}
	
	public Query groupBy(String groupBy)   { m_GroupBy = groupBy;   return this; }
	public Query orderBy(String orderBy)   { m_OrderBy = orderBy;   return this; }
	
	public String where() { return m_Where; }
	public String joins() { return m_Joins; }
	public String groupBy() { return m_GroupBy; }
	public String orderBy() { return m_OrderBy; }

	public List find() throws DatabaseException
	{
		return m_Model.findAll(this);
	}
	
	/*
	 * get an iterator over results, for use in large numbers of 
	 * returned results
	 */
	public ResultIterator iterator() throws DatabaseException
	{
		return m_Model.findIterator(this, m_Model);
	}

	/**
	 * Loads every match and destroys each one. Each result must be a WritableModel.
	 */
	public void delete() throws DatabaseException 
	{
		List results = m_Model.findAll(this);
		
		for (Iterator i = results.iterator(); i.hasNext(); )
		{
			WritableModel object = (WritableModel) i.next();
			object.destroy();
		}
	}

	/**
	 * Throws if no row matches. Otherwise it calls findAll again and returns the first element.
	 */
	public ReadableModel first() 
		throws DatabaseException, RecordNotFoundException
	{
		List results = m_Model.findAll(this);
		if (results.size() == 0) throw new RecordNotFoundException
			(this.m_Model.getTable(), this);
		return (ReadableModel) m_Model.findAll(this).get(0);
	}

	/**
	 * Produces only the clauses after FROM, each followed by a space, e.g. "WHERE ID = 1 ORDER BY
	 * Name ". An empty GROUP BY is left out.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (m_Joins   != null) buf.append(m_Joins)  .append(" ");
		if (m_Where   != null) buf.append("WHERE ") .append(m_Where)  .append(" ");
		if (m_GroupBy != null && !m_GroupBy.equals("")) 
		{
		    buf.append("GROUP BY ").append(m_GroupBy).append(" ");
		}
		if (m_OrderBy != null) buf.append("ORDER BY ").append(m_OrderBy).append(" ");
		return buf.toString();
	}
}
