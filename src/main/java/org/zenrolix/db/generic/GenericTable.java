/*
 * Represents one table row as a map of values keyed by field name, where the column list decides
 * which names can be read (a column's own field or any of its linked fields) and which can be
 * written (own fields only). Reads build a SELECT from every column's database fields and linked
 * fields plus each column's join text, and getObject reads the result back by position in that
 * same column order, so the two must walk the columns identically. save() chooses INSERT or UPDATE
 * from the "ID" value and stores the generated key after an insert. isValid and save report
 * problems through the shared error HTML, and dependent collections are saved or destroyed
 * alongside the row.
 */
package org.zenrolix.db.generic;

import com.mysql.jdbc.MysqlDataTruncation;
import com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException;
import com.qwirx.db.Change;
import com.qwirx.db.DatabaseException;
import com.qwirx.db.sql.SqlChange;
import com.qwirx.db.sql.SqlDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.zenrolix.db.column.Column;
import org.zenrolix.db.column.StringColumn;
import org.zenrolix.db.field.Field;
import org.zenrolix.db.field.LiteralField;
import org.zenrolix.db.model.DelegatedModel;
import org.zenrolix.db.model.LinkedCollection;
import org.zenrolix.db.model.Query;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.ResultIterator;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;
import org.zenrolix.web.utils.EditField;

/**
 * A model object representing one row of a database table.
 * Values are read and written by field name.
 */
public class GenericTable implements DelegatedModel
{
    private final SqlDatabase m_DB;
    private final String m_Table;
    /**
     * Holds both writable column values and read-only linked values under their names; a known
     * name with no entry reads as null.
     */
    private final Map m_Values = new HashMap();
    /**
     * Joins kept here are only handed on to views built by getView, not added to this model's own
     * queries.
     */
    private final List m_Joins = new ArrayList();
    /**
     * Replaced wholesale by setColumns, never edited in place.
     */
    private List m_Columns;
    /**
     * Written by isValid and by save when a constraint or truncation error is caught.
     */
    private String m_ErrorHtml = null;
    /**
     * Collections saved by saveDependentRecords and destroyed before the row itself in destroy.
     */
    private List m_DependentCollections = new ArrayList();
    
    public GenericTable(SqlDatabase db, String table, Column[] columns)
    {
        // The fixed-size list from Arrays.asList is copied by setColumns, so the caller's array is
        // not kept.
        this(db, table, Arrays.asList(columns));
    }

    /**
     * Constructs a model with the given database and table
     * name, reflectively updated by the given fields, each field supplying
     * text for a single cell of the database table.
     * @param db
     * @param table
     * @param fields
     */
    public GenericTable(
        SqlDatabase db, 
        String      table, 
        String[]    fields) 
    {
        m_DB = db;
        m_Table = table;
        
        m_Columns = new ArrayList();
        
        for (int i = 0; i < fields.length; i++) 
        {
            // Both constructor arguments are the field name itself.
            Column column = new StringColumn(fields[i], fields[i]);
            // Links the column to this model, as setColumns does for list-built models.
            column.setModel(this);
            m_Columns.add(column);
        }
    }

    /**
     * Constructs a model with the given database and table
     * name, reflectively updated by the given column definitions.
     * Each column is given this model to handle links between fields.
     * @param db
     * @param table
     * @param columns
     */
    public GenericTable(
        SqlDatabase db, 
        String      table, 
        List        columns) 
    {
        m_DB = db;
        m_Table = table;
        setColumns(columns);
    }

    public void setColumns(Column[] columns)
    {
        setColumns(Arrays.asList(columns));
    }

    public void setColumns(List columns)
    {
        // Copied so later changes to the caller's list cannot alter this model; getColumns hands
        // out a copy for the same reason.
        m_Columns = new ArrayList(columns);
        
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            // Column objects are not copied, so a column shared by several models points at
            // whichever model called setModel last.
            column.setModel(this);
        }
    }
    
    public List getColumns()
    {
        return new ArrayList(m_Columns);
    }
    
    public Column getColumn(String name)
    {
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            
            // Only a column's own field is matched, not its linked fields; the first match wins
            // and an unknown name gives null.
            if (column.getField().equals(name)) 
                return column;
        }
        
        return null;
    }
    
    /**
     * Set the default value of a field, if not overridden by
     * parameters. This can be used, for example to initialise
     * a department ID to the current department. If the
     * value is not overidden, the default value will still
     * be set, and will therefore appear if the form is redisplayed
     * after an error.
     * 
     * @param field The field.
     * @param value The value.
     */
    public void setDefault(String field, Object value)
    {
        // Goes through the read-only path, so linked fields can take defaults too; the value sits
        // in the same map, so a later set of the same field replaces it.
        setReadOnly(field, value);
    }
    
    /**
     * Set default values for a group of fields. 
     * @see setDefault(String, Object)
     * @param values
     */
    public void setDefaults(Map values)
    {
        for (Iterator i = values.keySet().iterator(); i.hasNext(); )
        {
            String field = (String)i.next();
            Object value = values.get(field);
            
            // Stops at the first unknown name, and entries already handled by then stay stored.
            if (!canRead(field))
                throw new IllegalArgumentException("No such field: " + field);
            
            setDefault(field, value);
        }
    }
    
    public void set(String field, Object value)
    {
        // Linked field names are readable but rejected here, because only a column's own field
        // counts as writable.
        if (!canWrite(field))
            throw new IllegalArgumentException(
                "No such field " + field + " in " + m_Table);
        
        m_Values.put(field, value);
    }
    
    public void setReadOnly(String field, Object value)
    {
        if (!canRead(field))
            throw new IllegalArgumentException(
                "No such field " + field + " in " + m_Table);
        
        m_Values.put(field, value);
    }

    /**
     * Updates the object from the given map of parameters,
     * letting each column pick the parameters that match it.
     * 
     * @param rawValues A map of parameter names to values.
     * @param ignoreUnknownFields If false, parameters that no
     * column uses cause an IllegalArgumentException.
     */
    public void set(Map rawValues, boolean ignoreUnknownFields)
    {
        // The Hashtable copy leaves the caller's map untouched while columns work on it; a null
        // key or value in rawValues makes this constructor throw NullPointerException.
        rawValues = new Hashtable(rawValues);
        
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            
            column.updateModel(rawValues, this, !ignoreUnknownFields);
        }
        
        // Anything still in the copy after every column has run is reported, so this check relies
        // on columns removing the entries they take.
        if (!ignoreUnknownFields 
            && rawValues.size() > 0)
        {
            throw new IllegalArgumentException(
                "Unexpected fields in parameters: " + 
                rawValues.toString());
        }
    }
    
    /**
     * Linear scan: true for a column's own field or for the result name of any field it links in.
     */
    public boolean canRead(String fieldName)
    {
        for (Iterator ci = m_Columns.iterator(); ci.hasNext(); )
        {
            Column col = (Column)ci.next();
 
            if (col.getField().equals(fieldName))
                return true;
            
            List linked = col.getLinkedFieldNames();
            
            for (Iterator fi = linked.iterator(); fi.hasNext(); )
            {
                Field field = (Field)fi.next();
                
                if (field.getResultName().equals(fieldName))
                    return true;
            }
        }
        
        return false;
    }
    
    public boolean canWrite(String fieldName)
    {
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column col = (Column)i.next();
 
            if (col.getField().equals(fieldName))
                return true;
        }
        
        return false;
    }
    
    public Object get(String field)
    {
        // Unknown names throw, while known but unset names return null.
        if (!canRead(field))
            throw new IllegalArgumentException(
                "No such field: " + field);
        
        return m_Values.get(field);
    }
    
    public String getString(String field)
    {
        Object value = get(field);
        
        // Unset and stored null both yield null here rather than the text "null".
        if (value == null)
        {
            return null;
        }
        
        return value.toString();
    }
    
    public Object getNotNull(String field, Object alternate) 
    {
        Object value = get(field);
        
        // The alternate replaces both an unset field and a stored null.
        if (value == null) return alternate;
        
        return value;
    }

    public SqlChange save() throws DatabaseException
    {
        // The presence of a primary key value decides between INSERT and UPDATE.
        Object pk = get(getPrimaryKey());
        String id = (pk == null ? null : pk.toString());

        SqlChange ch;
        
        if (id == null)
        {
            ch = (SqlChange)m_DB.createChange(SqlChange.INSERT, m_Table, null);
        }
        else
        {
            // Example: an ID of "42" gives the condition "ID = 42"; an ID that does not parse as a
            // long throws NumberFormatException before any change is created.
            ch = (SqlChange)m_DB.createChange(SqlChange.UPDATE, m_Table, getPrimaryKey() + " = " + primaryKeyLiteral(id));
        }
        
        // Linked fields are never written; only each column's database fields are set.
        for (Iterator ci = m_Columns.iterator(); ci.hasNext(); )
        {
            Column column = (Column)ci.next();
            
            for (Iterator fi = column.getDatabaseFields().iterator();
                 fi.hasNext(); )
            {
                String dbField = (String)fi.next();
                
                // Every database field of a column gets the one value stored under the column's
                // own field, e.g. field "a" mapped to x and y sets both x and y to the value of
                // "a".
                Object value = m_Values.get(column.getField());
                ch.setObject(dbField, value);
            }
        }
        
        try
        {
            ch.execute();
        }
        catch (DatabaseException e)
        {
            // Constraint violations and truncation are not thrown. Their messages, HTML-escaped, end
            // up in getErrorHtml and save() returns null, so callers must check for null. Any other
            // database error propagates.
            if (e.getCause() instanceof MySQLIntegrityConstraintViolationException ||
                e.getCause() instanceof MysqlDataTruncation)
            {
                setErrorHtml(EditField.escapeEntities(e.getCause().getMessage()));
                return null;
            }
            else
            {
                throw e;
            }
        }
        
        // After an insert the generated key is stored as an Integer, so a second save of the same
        // object, say with key 17, issues UPDATE with "ID = 17" instead of a new INSERT.
        if (id == null)
        {
            m_Values.put(getPrimaryKey(), new Integer(ch.getInsertedRowId()));
        }
        
        return ch;
    }

	/**
	 * Applies one set of request values to every row matching the raw WHERE text, rather than to
	 * this object's row.
	 */
	public SqlChange updateBatch(String where, HttpServletRequest request) throws DatabaseException 
    {
		SqlChange ch = (SqlChange)m_DB.createChange(SqlChange.UPDATE, m_Table, where);
		
		for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            String field = column.getField();
            
            // A column is only touched when the request carries a "<field>_set" marker, e.g.
            // "price_set=1&price=10" sets price to "10" and leaves columns without a marker
            // unchanged.
            if (request.getParameter(field + "_set") != null &&
                canWrite(field))
            {
                Object value = request.getParameter(field);

                if (value instanceof String[] && ((String[])value).length == 1)
                {
                    value = ((String[])value)[0];
                }

                if (value instanceof String)
                {
                    ch.setObject(field, (String)value);
                }
                else
                {
                    // A marker sent without a matching value parameter also ends here, since a
                    // null value is not a String.
                    throw new IllegalArgumentException(
                        "Parameter value " + value +
                        " of field " + field + " is not a String");
                }
            }
        }
        
        ch.execute();
        return ch;
	}
    
    /**
     * Deletes by the given id only; unlike destroy it leaves dependent collections alone.
     */
    public void delete(int id) throws DatabaseException
    {
        Change ch = m_DB.createChange(
            SqlChange.DELETE, m_Table, getPrimaryKey() + " = " + id);
        ch.execute();
    }
    
    public void destroy() throws DatabaseException
    {
        // Dependent collections are destroyed first, each through its own records, before this row
        // is deleted.
        for (Iterator i = m_DependentCollections.iterator(); i.hasNext(); )
        {
            LinkedCollection collection = (LinkedCollection)i.next();
            collection.destroy();
        }
        
        Change ch = m_DB.createChange(
            SqlChange.DELETE, m_Table, 
            getPrimaryKey() + " = " + primaryKeyLiteral(get(getPrimaryKey())));
        ch.execute();
    }
    
    /**
     * Parses the key as a long and prints it back, e.g. " 0042 " becomes "42"; null becomes the
     * text "null".
     */
    private static String primaryKeyLiteral(Object pk)
    {
        if (pk == null)
        {
            return "null";
        }
        
        return String.valueOf(Long.parseLong(pk.toString().trim()));
    }
    
    public WritableModel newRow()
    {
        // The new model shares the same Column objects, and its setColumns call hands each of them
        // the new model.
        return new GenericTable(m_DB, m_Table, m_Columns);
    }
    
    public ReadableModel findFirst(String conditions) throws DatabaseException
    {
        // The conditions string is placed after WHERE as given, and only the first row is
        // returned.
        return find(conditions, this);
    }
    
    /**
     * Find the object with the given primary key
     * @param id
     * @return The object found
     * @throws DatabaseException
     * @throws RecordNotFoundException if it wasn't found
     */
    public ReadableModel find(int id) 
        throws DatabaseException, RecordNotFoundException
    {
        ReadableModel result = find(id, this);
        
        // Turns the null of the two-argument find into an exception naming the table and id.
        if (result == null)
            throw new RecordNotFoundException(getTable(), id);
        
        return result;
    }
    
    /**
     * Find the object with the given primary key.
     * 
     * @param id
     * @param model used to create a new record
     * @return Object or null if it wasn't found
     * @throws DatabaseException
     */
    public ReadableModel find(int id, ReadableModel model) throws DatabaseException
    {
        // The key is qualified with the table name so it stays unambiguous when columns add joins.
        return find(getTable() + "." + getPrimaryKey() + " = " + id, model);
    }
    
    private String getQueryStart()
    {
        // Order here must match getObject: for each column, its database fields, then its linked
        // fields.
        List queryFields = new ArrayList();
        
        for (Iterator ci = m_Columns.iterator(); ci.hasNext(); )
        {
            Column column = (Column)ci.next();
            
            for (Iterator fi = column.getDatabaseFields().iterator();
                 fi.hasNext(); )
            {
                String field = (String)fi.next();
                queryFields.add(new LiteralField(field));
            }

            for (Iterator fi = column.getLinkedFieldNames().iterator();
                 fi.hasNext(); )
            {
                Field addCol = (Field)fi.next();
                queryFields.add(addCol);
            }
        }
        
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        
        for (Iterator fi = queryFields.iterator(); fi.hasNext(); )
        {
            // Each entry's toString supplies its SQL text, e.g. columns A (field a) and B (field
            // b, linked f) give "SELECT a,b,f FROM t" followed by their join text.
            String fieldExpr = fi.next().toString();
            sql.append(fieldExpr);
            if (fi.hasNext()) sql.append(",");
        }
        
        sql.append(" FROM " + m_Table);
        
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            
            // Each column's join text is appended after a space, even when it adds nothing.
            sql.append(" " + column.getAdditionalJoinSQL());
        }
        
        return sql.toString();
    }

    /**
     * Steps through a result set from the database's shared select, building one model per row
     * with getObject.
     */
    class MyResultIterator implements ResultIterator
    {
        private ResultSet m_ResultSet;
        private ReadableModel m_Model;
        
        public MyResultIterator(ResultSet rs, ReadableModel model)
        {
            m_ResultSet = rs;
            m_Model = model;
        }

        public ReadableModel next() throws DatabaseException
        {
            try
            {
                // At the end of the rows the database's select state is released and null
                // returned, so callers loop until null.
                if (!m_ResultSet.next())
                {
                    finish();
                    return null;
                }
                
                return getObject(m_ResultSet, m_Model);
            }
            catch (SQLException e)
            {
                throw new DatabaseException(
                        "Failed while iterating through result set", e);
            }
        }

        /**
         * Also callable early by a caller that stops iterating before the end.
         */
        public void finish()
        {
            try
            {
                m_DB.finish();
            }
            catch (DatabaseException e)
            {
                // can't throw, this is an emergency bail-out method
            }
        }
        
    }
    
    /**
     * Uses the database's shared prepareSelect/select instead of an independent statement, so the
     * returned iterator keeps that state busy until it reaches the end or finish is called.
     */
    public ResultIterator findIterator(Query query, ReadableModel model) 
        throws DatabaseException
    {
        String sql = getQueryStart() + " " + query.toString();

        try
        {
            m_DB.prepareSelect(sql);
            ResultSet rs = m_DB.select();
            
            return new MyResultIterator(rs, model);
        }
        catch (DatabaseException e)
        {
            // On failure the shared select state is released at once, since no iterator exists to
            // do it.
            m_DB.finish();
            throw new DatabaseException("Failed to load record", e, sql);
        }
    }
    
    public List find(Query query, ReadableModel model) throws DatabaseException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sql = getQueryStart()
            + " " + query.toString();
        
        List results = new ArrayList();
        
        try
        {
            // An independent statement keeps this query apart from the database's shared select
            // state; it is closed in the finally block.
            stmt = m_DB.prepareSelectIndependent(sql);
            rs = stmt.executeQuery();
            
            if (!rs.next()) 
            {
            	// No rows gives an empty list, never null.
            	return results;
            }
            
            do
            {
                results.add(getObject(rs, model));
            }
            while (rs.next());
            
            return results;
        }
        catch (Exception e)
        {
            // Any exception, runtime ones included, is wrapped with the SQL text.
            m_DB.finish();
            throw new DatabaseException("Failed to load record", e, sql);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                }
            }
            
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    /**
     * Builds a new model from the given one and fills it from the current row, in the same column
     * order as getQueryStart.
     */
    private ReadableModel getObject(ResultSet rs, ReadableModel model) 
        throws SQLException, DatabaseException
    {
        ReadableModel object = model.newRow();
        // Incremented before each read, so reads start at JDBC's 1-based first column.
        int index = 0;
        
        for (Iterator ci = m_Columns.iterator(); ci.hasNext(); )
        {
            Column column = (Column)ci.next();
            
            for (Iterator fi = column.getDatabaseFields().iterator();
                 fi.hasNext(); )
            {
                // Every database field of a column is stored under the column's own field, so with
                // fields x and y at positions 1 and 2 the value at position 2 is the one kept.
                fi.next();
                ++index;
                object.setReadOnly(column.getField(), 
                    SqlDatabase.getObject(index, rs));
            }

            for (Iterator fi = column.getLinkedFieldNames().iterator();
                 fi.hasNext(); )
            {
                ++index;
                Field addCol = (Field)fi.next();
                // Linked values go through setReadOnly because their names are readable but not
                // writable.
                object.setReadOnly(
                    addCol.getResultName(), rs.getObject(index));
            }
        }
        
        return object;
    }

    public List findAll(Query query) 
        throws DatabaseException
    {
        return find(query, this);
    }
    
    public ResultIterator findIterator(Query query) 
        throws DatabaseException
    {
        return findIterator(query, this);
    }

    public Query query()
    {
        // The returned query is bound to this model for its SQL and row building.
        return new Query(this);
    }

    public ReadableModel find(String conditions, ReadableModel model) throws DatabaseException
    {
        // LIMIT 1 keeps only the first row; no row gives null.
        String sql = getQueryStart()
            + " WHERE " + conditions
            + " LIMIT 1";
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            stmt = m_DB.prepareSelectIndependent(sql);
            rs = stmt.executeQuery();
            
            if (!rs.next()) 
            {
            	return null;
            }
            
            return getObject(rs, model);
        }
        catch (SQLException e)
        {
            // Only SQLException is wrapped here; a DatabaseException from getObject passes through
            // unchanged.
            throw new DatabaseException("Failed to load record", e, sql);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                }
            }
            
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    public void join(StraightJoin newJoin)
    {
        m_Joins.add(newJoin);
    }

    public TableView getView(HttpServletRequest request)
    {
        // Stored joins are applied to the view before its columns are set.
        TableView view = new TableView(this, request);
        
        for (Iterator i = m_Joins.iterator(); i.hasNext(); )
        {
            StraightJoin j = (StraightJoin)i.next();
            
            view.join(j);
        }
        
        view.setColumns(m_Columns);
        return view;
    }
    
    /**
     * 
     * @param capitalise
     * @return The name of a single record from this database table.
     */
	public String singular(boolean capitalise) 
	{
	    if (capitalise) 
        {
            // Capitalises only the first character, e.g. "user" becomes "User"; an empty table
            // name makes substring throw.
            return m_Table.substring(0, 1).toUpperCase() + 
                   m_Table.substring(1); 
		} 
        
		return m_Table;
	}
    
    /**
     * 
     * @param capitalise
     * @return The name of multiple records from this database table.
     */
	public String plural(boolean capitalise)
	{
	    // Appends "s" to the singular form, e.g. "User" becomes "Users".
	    return singular(capitalise) + "s";
	}
    
    public SqlDatabase getDatabase()
    {
        return m_DB;
    }

    public String getTable()
    {
        return m_Table;
    }
    
    public String getPrimaryKey()
    {
        // Every query, save and delete in this class keys on this column name.
        return "ID";
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two models match when their column lists are equal and each column's own field holds
        // equal values; linked values are not compared.
        if (!(obj instanceof GenericTable)) return false;
        
        GenericTable other = (GenericTable)obj;
        
        if (!other.m_Columns.equals(m_Columns)) 
            return false;
        
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            
            Object expected = m_Values.get(column.getField());
            Object actual = other.m_Values.get(column.getField());
            
            // A null on one side only is a mismatch; two nulls count as equal.
            if ((expected == null) != (actual == null)) 
                return false;
            
            if (expected != null && !expected.equals(actual)) 
                return false;
        }
        
        return true;
    }

    /**
     * Copies every column value, the primary key included, so saving the result updates the row
     * with that key instead of inserting one.
     */
    public WritableModel clone(WritableModel model) throws DatabaseException
    {
        WritableModel newRow = model.newRow();
        
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            String field = column.getField();
            
            Object value = this.get(field);
            
            newRow.set(field, value);
        }
        
        return newRow;
    }
    
    public WritableModel copy(WritableModel model) throws DatabaseException
    {
        WritableModel newRow = model.newRow();
        
        for (Iterator i = m_Columns.iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            String field = column.getField();
            
            // Skipping the primary key leaves the new row without an ID, so its save becomes an
            // INSERT.
            if (!field.equals(getPrimaryKey()))
            {
                Object value = this.get(field);
                
                newRow.set(field, value);
            }
        }
        
        return newRow;
    }

    public boolean isValid()
    {
        // Clears any earlier error before checking, so a passing check leaves no stale message.
        setErrorHtml(null);
        
        for (Iterator i = getColumns().iterator(); i.hasNext(); )
        {
            Column column = (Column)i.next();
            Object value = get(column.getField());
            
            // Stops at the first failing column, whose label gives the message: "required" when
            // the value is null, "not valid" otherwise.
            if (!column.isValid(value))
            {
                if (value == null)
                {
                    setErrorHtml(column.getLabel() + " is required");
                }
                else
                {
                    setErrorHtml(column.getLabel() + " is not valid");
                }
                
                return false;
            }
        }
        
        return true;
    }
    
    public final void setErrorHtml(String html)
    {
        m_ErrorHtml = html;
    }

    public final String getErrorHtml()
    {
        return m_ErrorHtml;
    }
    
    public final String getDeleteMessage()
    {
        return "Really delete?";
    }

    /**
     * Saves each dependent collection in turn; save() itself does not call this.
     */
    public void saveDependentRecords() throws DatabaseException
    {
        for (Iterator i = m_DependentCollections.iterator(); i.hasNext(); )
        {
            LinkedCollection collection = (LinkedCollection)i.next();
            collection.save();
        }
    }
    
    public void addDependentCollection(LinkedCollection collection)
    {
        m_DependentCollections.add(collection);
    }

    public String getBottomText()
    {
        // Always null in this class.
        return null;
    }
}
