/*
 * Keeps the many-to-many links between one parent record and rows of another table, stored as rows
 * of a linking table whose key columns are each table name followed by "ID". The linked IDs live
 * in memory as a list of strings. They are loaded from the linking table once the parent has a
 * primary-key value, or replaced from request parameters or an array. save() compares that list
 * with the rows now in the database and runs one INSERT or DELETE change per difference. Copies
 * share the choices, rich join columns and inner GenericTable with their source, but reload the
 * IDs for their new parent.
 */
package org.zenrolix.db.generic;

import com.qwirx.db.Change;
import com.qwirx.db.DatabaseException;
import com.qwirx.db.sql.SqlChange;
import com.qwirx.db.sql.SqlDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.zenrolix.db.column.Column;
import org.zenrolix.db.model.ReadableModel;

public class HasManyThrough 
{
	/**
	 * Parent record. Its getTable() plus "ID" names the parent column in the linking table, and
	 * its "ID" attribute selects the rows.
	 */
	private ReadableModel m_FromTable;
	private String m_LinkingTable;
	private String m_LinkedTable;
	/**
	 * Null until loaded or set. Both ids() and save() read it, and getCurrentIds fills it only
	 * while it is null.
	 */
	private List m_LinkedObjectIds;
	private List m_LinkedObjects;
	/**
	 * Compared by content in equals, where String[] entries are compared element by element.
	 */
	private List m_Choices;
	private Column[] m_RichJoinFields;
	/**
	 * Built over the linking table from the rich join columns. The copy constructor shares it by
	 * reference.
	 */
	private GenericTable m_InnerModel;
	
	public HasManyThrough(ReadableModel fromTable, String linkingTable, 
		String linkedTable, List choices, Column[] richJoinFields)
		throws DatabaseException
	{
		m_FromTable = fromTable;
		m_LinkingTable = linkingTable;
		m_LinkedTable = linkedTable;
		m_Choices = choices;
		m_RichJoinFields = richJoinFields;
	
		// The model might not be initialized yet (e.g. not saved
		// and re-loaded). We can only fetch the list of existing
		// IDs if the model is initialized.
		
		if (m_FromTable.get(m_FromTable.getPrimaryKey()) != null)
		{
			// Skipped for an unsaved parent, which leaves the list null so that ids() loads it on
			// first use.
			m_LinkedObjectIds = getCurrentIds();
		}
		
		m_InnerModel = new GenericTable(m_FromTable.getDatabase(),
			m_LinkingTable, m_RichJoinFields);
	}

	/**
	 * Takes the table names, choices, rich join columns and inner model from the source, but not
	 * its ID list, which is read again for newParent.
	 */
	public HasManyThrough(HasManyThrough toCopyFrom, ReadableModel newParent)
		throws DatabaseException
	{
		m_FromTable = newParent;
		m_LinkingTable = toCopyFrom.m_LinkingTable;
		m_LinkedTable = toCopyFrom.m_LinkedTable;
		m_Choices = toCopyFrom.m_Choices;
		m_RichJoinFields = toCopyFrom.m_RichJoinFields;

		// The model might not be initialized yet (e.g. not saved
		// and re-loaded). We can only fetch the list of existing
		// IDs if the model is initialized.
		
		if (m_FromTable.get(m_FromTable.getPrimaryKey()) != null)
		{
			m_LinkedObjectIds = getCurrentIds();
		}
	
		m_InnerModel = toCopyFrom.m_InnerModel;
	}
	
	public HasManyThrough cleanCopy(ReadableModel newParent)
		throws DatabaseException
	{
		return new HasManyThrough(this, newParent);
	}

	/**
	 * With linked table "Tag", linking table "PostTag" and parent "Post" with ID 7, this runs
	 * "SELECT TagID FROM PostTag WHERE PostID = 7". The result is a fixed-size list backed by the
	 * array. It is cached only if nothing is held yet, so edits that have not been saved are kept.
	 */
	private List getCurrentIds() throws DatabaseException
	{
		try {
			String[] ids = m_FromTable.getDatabase().getColumnAsArray
				("SELECT " + m_LinkedTable + "ID " +
				"FROM   " + m_LinkingTable + " " +
				"WHERE  " + m_FromTable.getTable() + "ID = " +
				m_FromTable.get("ID"));

			List idList = Arrays.asList(ids);
			if (m_LinkedObjectIds == null)
				m_LinkedObjectIds = idList;
			return idList;
		}
		catch (SQLException e) {
			throw new DatabaseException("Failed to select linked IDs", e);
		}
	}
    
    /**
     * Parameters are named after the linked table. With Tag_old={1,2,3}, Tag_del={2}, Tag_en
     * present and Tag_add=5, the list becomes [1,3,5]. A missing parameter counts as empty.
     * Nothing is written until save().
     */
    public void setFromSelectTable(HttpServletRequest request)
    {
        List oldLinks;
        
        if (request.getParameter(m_LinkedTable + "_old") != null) {
            oldLinks = Arrays.asList(request.getParameterValues(m_LinkedTable + "_old"));
        }
        else {
            oldLinks = new ArrayList();
        }
        
        List linksToDelete;
        if (request.getParameter(m_LinkedTable + "_del") != null) {
            linksToDelete = Arrays.asList(request.getParameterValues(m_LinkedTable + "_del"));
        }
        else {
            linksToDelete = new ArrayList();
        }
        
        // A growable list is needed for the edits that follow. removeAll drops every occurrence of
        // each deleted value.
        m_LinkedObjectIds = new ArrayList();        
        m_LinkedObjectIds.addAll(oldLinks);
        m_LinkedObjectIds.removeAll(linksToDelete);    
        
        if (request.getParameter(m_LinkedTable + "_en") != null) {
            // Appended even if the value is already in the list.
            m_LinkedObjectIds.add(request.getParameter(m_LinkedTable + "_add"));
        }
        
        // Cleared because the cached objects no longer match the new IDs.
        m_LinkedObjects = null;
    }
    
    public void setByIds(String[] newIds) 
    {
    	m_LinkedObjectIds = new ArrayList(Arrays.asList(newIds));
		m_LinkedObjects = null;
    }

    /**
     * Returns a copy so callers cannot change the internal list.
     */
    public List ids() throws DatabaseException 
    {
    	List result = new ArrayList();
    	
    	if (m_LinkedObjectIds == null)
    		m_LinkedObjectIds = getCurrentIds();

		result.addAll(m_LinkedObjectIds);
        return result;
    }
    
    public List choices()
    {
        return new ArrayList(m_Choices);
    }
    
	/**
	 * With database rows [1,2] and memory [2,3], this inserts 3 and deletes 1, leaving 2 alone.
	 * Inserts run before deletes. The parent's "ID" attribute must be set, since toString is
	 * called on it.
	 */
	public void save() throws DatabaseException
	{
		// Read before ids(). If nothing was loaded yet, this call fills the cache with the same
		// rows, and the diff then comes out empty.
		List oldValues = getCurrentIds();
		List newValues = ids();
		
		List toAdd = new ArrayList(newValues);
		toAdd.removeAll(oldValues);
		List toRemove = new ArrayList(oldValues);
		toRemove.removeAll(newValues);
		
		SqlDatabase db = m_FromTable.getDatabase();
		String fromRecordID = m_FromTable.get("ID").toString();
		
		for (Iterator i = toAdd.iterator(); i.hasNext(); )
		{
			Change ch = db.createChange
				(SqlChange.INSERT, m_LinkingTable, null);
			ch.setString(m_FromTable.getTable() + "ID", fromRecordID);
			ch.setString(m_LinkedTable     + "ID", (String) i.next());
			ch.execute();
		}
		
		for (Iterator i = toRemove.iterator(); i.hasNext(); )
		{
			// The condition string reads, for example, "PostID = 7 AND TagID = 1".
			Change ch = db.createChange
				(SqlChange.DELETE, m_LinkingTable,
				 m_FromTable.getTable() + "ID = " 
				 + fromRecordID + " AND " 
				 + m_LinkedTable + "ID = " + i.next());
			ch.execute();
		}
	}

	/**
	 * Deletes every linking row for parent id, whatever it links to, and ignores the in-memory
	 * list.
	 */
	public void delete(int id) throws DatabaseException 
	{
		Change ch = m_FromTable.getDatabase().createChange
			(SqlChange.DELETE, m_LinkingTable, m_FromTable.getTable() + "ID = " + id);
		ch.execute();
	}
	
    private String getPrimaryKey()
    {
    	return "ID";
    }

	public String toString()
	{
		return "";
	}

	/**
	 * Compares the parent's table name rather than the parent record, and does not compare linked
	 * IDs. So relations for different records of the same table can be equal.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof HasManyThrough)) return false;
		
		HasManyThrough other = (HasManyThrough) o;
		
		if (!m_FromTable.getTable().equals(other.m_FromTable.getTable())) 
			return false;
		if (!m_LinkingTable.equals(other.m_LinkingTable)) return false;
		if (!m_LinkedTable .equals(other.m_LinkedTable)) return false;
		
		// If both sides hold the same list object, the element-by-element check is skipped.
		if (m_Choices != other.m_Choices)
		{
			if (m_Choices.size() != other.m_Choices.size()) return false;
			
			for (int i = 0; i < m_Choices.size(); i++)
			{
				// Arrays are compared by content because an array's own equals compares identity
				// only.
				if (m_Choices.get(i) instanceof String[] &&
					other.m_Choices.get(i) instanceof String[])
				{
					String[] a = (String[]) m_Choices.get(i);
					String[] b = (String[]) other.m_Choices.get(i);
					
					if (a.length != b.length) return false;
					
					for (int j = 0; j < a.length; j++)
						if (!a[j].equals(b[j])) return false;
				}
				else if (!m_Choices.get(i).equals(
					other.m_Choices.get(i)))
				{
					return false;
				}
			}
		}
		if (!m_InnerModel.equals(other.m_InnerModel)) return false;
		
		if (m_RichJoinFields.length != other.m_RichJoinFields.length) 
			return false;
		
		for (int i = 0; i < m_RichJoinFields.length; i++)
			if (!m_RichJoinFields[i].equals(other.m_RichJoinFields[i]))
				return false;
		
		return true;
	}
}
