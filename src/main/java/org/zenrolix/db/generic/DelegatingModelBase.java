package org.zenrolix.db.generic;

import com.qwirx.db.DatabaseException;
import com.qwirx.db.sql.SqlChange;
import com.qwirx.db.sql.SqlDatabase;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.zenrolix.db.column.Column;
import org.zenrolix.db.model.DelegatedModel;
import org.zenrolix.db.model.LinkedCollection;
import org.zenrolix.db.model.Query;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.ResultIterator;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;

/**
 * The default implementation of DelegatedModel. Its purpose is to provide
 * a default implementation of all the methods, such that subclasses need to
 * add only the features they need.
 * @see DelegatedModel
 */
public abstract class DelegatingModelBase implements DelegatedModel
{
	/**
	 * Every call is forwarded to this model. setColumns casts it to GenericTable, so any other
	 * inner model fails there with ClassCastException.
	 */
	private DelegatedModel m_InnerModel;
	
	protected DelegatingModelBase(DelegatedModel innerModel)
	{
		m_InnerModel = innerModel;
	}
	
    /**
     * Returns a singular form of this model's plural() which may be
     * more than just "s" stripped from the end.
     * @see #plural(boolean)     
     */
	public String singular(boolean capitalise)
	{
		return m_InnerModel.singular(capitalise);
	}

    /**
     * Returns a plural form of this model's name.
     */
	public String plural(boolean capitalise)
	{
		return m_InnerModel.plural(capitalise);
	}

	public SqlDatabase getDatabase()
	{
		return m_InnerModel.getDatabase();
	}
	
	public String getTable()
	{
		return m_InnerModel.getTable();
	}
	
	/** Returns a list of all the columns (fields) in this table. */
	public List getColumns()
	{
		return m_InnerModel.getColumns();
	}

	/** 
	 * Returns the column object with the specified name, or null if there is
	 * no such field in the underlying database table.
	 * @return the column object or null.
	 */
    public Column getColumn(String name)
    {
    	return m_InnerModel.getColumn(name);
    }
	
	/** 
     * Set the columns of this model.
     * @param columns list of Columns to use in this model.
     */
    protected void setColumns(Column [] columns) 
    {
    	((GenericTable)m_InnerModel).setColumns(columns);
    }	
    
    /**
     * Finds a single record from the database using a search condition as in
     * UPDATE or DELETE.
     * @param conditions the search condition (SQL expression).
     * @return the record found, or null if it doesn't exist.
     */
    public ReadableModel findFirst(String conditions) 
    	throws DatabaseException 
    {
        // Passes this wrapper as the search class, so the lookup uses this model's definition
        // rather than the inner one's.
        return m_InnerModel.find(conditions, this);
    }

    /**
     * Finds a single record from the database using only its primary key.
     * @param id the primary key of the record to locate.
     * @return the record, or null if it doesn't exist.
     */
    public ReadableModel find(int id) 
    	throws DatabaseException 
    {
        // Passes this wrapper as the search class, as findFirst does.
        return m_InnerModel.find(id, this);
    }
    
    /** 
     * Finds all rows in the table matching a query. 
     * @param query the query specifying the rows to search for.
     * @return a List of all the rows found.
     */
    public List findAll(Query query) 
    	throws DatabaseException 
    {
        // Passes this wrapper as the search class, as findFirst does.
        return m_InnerModel.find(query, this);
    }

    /**
     * Locates a single row matching the conditions and returns it as
     * an instance of the specified search class.
     *
     * @param conditions the SQL boolean expression to search for.
     * @param searchClass the definition of the fields to search in.
     * @return the record found, or null if it doesn't exist.
     * @throws DatabaseException
     */
    public ReadableModel find(String conditions, ReadableModel searchClass) 
    	throws DatabaseException      
    {
        return m_InnerModel.find(conditions, searchClass);    
    }
    
    /**
     * @see #find(String, ReadableModel)
     */
    public ReadableModel find(int id, ReadableModel searchClass) 
    	throws DatabaseException 
    {
        return m_InnerModel.find(id, searchClass);
    }
   
    public List find(Query pQuery, ReadableModel searchClass) 
    	throws DatabaseException 
    {
        return m_InnerModel.find(pQuery, searchClass);
    }
    
	/**
	 * @see org.zenrolix.db.model.ReadableModel#findIterator(org.zenrolix.db.model.Query, org.zenrolix.db.model.ReadableModel)
	 */
	public ResultIterator findIterator(Query query, ReadableModel searchClass) 
		throws DatabaseException 
	{
		return m_InnerModel.findIterator(query, searchClass);
	}
    
    /**
     * Returns a new Query object on this table, for more complex searches.
     * @return a new Query object configured for this table.
     */
    public Query query()
    {
        // Builds the query on the wrapper, so searches through it keep this model's behaviour.
        return new Query(this);
    }
    
    /** 
     * Returns a view that renders this table as HTML.
     *
     * @param request the parsed HTTP request from the client.
     * @return an object to render this table as HTML.
     */
    public TableView getView(HttpServletRequest request)
    {
    	return m_InnerModel.getView(request);
    }

	public void setDefault(String field, Object value)
	{
		m_InnerModel.setDefault(field, value);
	}
	
	public void setDefaults(Map values)
	{
		m_InnerModel.setDefaults(values);
	}
	
	public boolean canRead(String fieldName)
	{
		return m_InnerModel.canRead(fieldName);
	}
	
	public boolean canWrite(String fieldName)
	{
		return m_InnerModel.canWrite(fieldName);
	}
	
    /**
     * Returns a short String representation of this table, of the
     * form "<i>class name</i> (<i>table name</i>)".
     */
    public String toString()
    {
    	// getClass makes a subclass show its own name, e.g. a BelongsTo prints as its class name
    	// followed by the table in brackets.
    	return getClass().getName() + " (" + getTable() + ")";
    }

	public Object get(String field)
	{
		// An unreadable or unknown field throws IllegalArgumentException here and is never passed
		// to the inner model.
		if (!m_InnerModel.canRead(field))
			throw new IllegalArgumentException(
				"No such field " + field + " in " + toString());
		
		return m_InnerModel.get(field);
	}
	
	public String getString(String field)
	{		
		if (!m_InnerModel.canRead(field))
			throw new IllegalArgumentException(
				"No such field " + field + " in " + toString());
		
		return m_InnerModel.getString(field);
	}
	
	/**
	 * Forwarded without the canRead check that get and getString apply, so the inner model alone
	 * decides.
	 */
	public Object getNotNull(String field, Object alternate)
	{
		return m_InnerModel.getNotNull(field, alternate);
	}
	 	
	public void set(String field, Object value)
	{
		// The second canRead check only picks the message: a readable but unwritable field is
		// reported as read-only, anything else as unknown.
		if (!m_InnerModel.canWrite(field))
		{
			if (m_InnerModel.canRead(field))
				throw new IllegalArgumentException(
						"Cannot write to read-only field " + field + 
						" in " + toString());
			else
				throw new IllegalArgumentException(
					"No such field " + field + " in " + toString());
		}

		m_InnerModel.set(field, value);
	}
		 
	/**
	 * Sets the value of a readable field, bypassing the write check.
	 */
	public void setReadOnly(String field, Object value)
	{
		// Requires only that the field be readable; canWrite is not consulted.
		if (!m_InnerModel.canRead(field))
			throw new IllegalArgumentException(
				"No such field " + field + " in " + toString());

		m_InnerModel.setReadOnly(field, value);
	}
		 
    /**
     * Sets the fields named in the map to the mapped values.
     */
	public void set(Map values, boolean ignoreUnknownFields)
	{
		// No per-field checks here. The inner model applies ignoreUnknownFields.
		m_InnerModel.set(values, ignoreUnknownFields);		
	}
		
    /**
     * Saves this record through the inner model.
     *
     * @return a description of any changes made to the database.
     */
    protected SqlChange saveThisRecord() throws DatabaseException
    {
    	// Writes only the inner record. save() adds validation and dependent records around this
    	// call.
    	return m_InnerModel.save();
    }

    /**
     * Tells this model to save any dependent records associated with it.
     * The definition of "dependent" is up to the specific implementation.
     */    
    public void saveDependentRecords() throws DatabaseException 
    {
    	m_InnerModel.saveDependentRecords();
    }
    
    public SqlChange save() throws DatabaseException 
    {
        // Nothing is written and null is returned when invalid. Otherwise this record is saved
        // before its dependents. If saving the dependents throws, this record's change has already
        // been made and ch is never returned.
        if (isValid()) 
        {
        	SqlChange ch = saveThisRecord();
            saveDependentRecords();
            return ch;
        }
        else 
            return null;
    }

    /** 
     * Get the cached error HTML (why the form is not valid).
     */
    public final String getErrorHtml() { return m_InnerModel.getErrorHtml(); }

    /** 
     * Set an error HTML string (reason why the object is not valid). 
     */
    public final void setErrorHtml(String html) 
    { 
    	m_InnerModel.setErrorHtml(html); 
    }
    
    /** 
     * Update a whole bunch of records with a single command 
     * @param where the condition selecting the records to update.
     */
    public SqlChange updateBatch(String where, HttpServletRequest request)
    	throws DatabaseException 
    {
    	return m_InnerModel.updateBatch(where, request);
    }
    
    /** 
     * Delete a row of a table.
     * @param id the row to delete.
     */
    public void delete(int id) throws DatabaseException 
    {
    	m_InnerModel.delete(id);
    }

    public void destroy() throws DatabaseException 
    {
    	m_InnerModel.destroy();
    }

    public void join(StraightJoin newJoin)
    {
    	m_InnerModel.join(newJoin);
    }
    
    public String getPrimaryKey()
    {
    	return m_InnerModel.getPrimaryKey();
    }
    
    public void addDependentCollection(LinkedCollection collection)
    {
    	m_InnerModel.addDependentCollection(collection);
    }
    
    /** 
     * Generates a clone of this row.
     */
    public WritableModel cloneRow() throws DatabaseException
    {
        // Passes this wrapper rather than the inner model as the source row.
        return m_InnerModel.clone(this);
    }
    
    /** Generates a copy of this row */
    public WritableModel copyRow() throws DatabaseException
    {
        return m_InnerModel.copy(this);
    }
    
    /**
     * @see #cloneRow()
     */
    public WritableModel clone(WritableModel from) throws DatabaseException
    {
    	return m_InnerModel.clone(from);
    }
    
    /**
     * @see #copyRow()
     */
    public WritableModel copy(WritableModel from) throws DatabaseException
    {
    	return m_InnerModel.copy(from);
    }
     
    /**
     * Determines whether the current values in this model are valid.
     */
    public boolean isValid() throws DatabaseException
    {
    	return m_InnerModel.isValid();
    }
    
    public String getDeleteMessage() throws DatabaseException
    {
    	return m_InnerModel.getDeleteMessage();
    }

    public String getBottomText()
    {
    	return m_InnerModel.getBottomText();
    }

    public boolean equals(Object o)
    {
    	// Two wrappers are equal when their inner models are equal, even if they are different
    	// subclasses.
    	if (!(o instanceof DelegatingModelBase))
        {
            return false;
        }

    	DelegatingModelBase other = (DelegatingModelBase)o;
        return m_InnerModel.equals(other.m_InnerModel);
    }
}
