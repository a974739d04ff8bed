package org.zenrolix.db.generic;

import com.qwirx.db.DatabaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zenrolix.db.model.LazyModelBuilder;
import org.zenrolix.db.model.LinkedCollection;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.WritableModel;

/**
 * Finds, creates or updates objects directly linked with
 * a given "one" object. Note that the actual link between
 * the two tables (not represented by an object) can be
 * more than one foreign key apart, but they should only
 * be related in one way that can be expressed by looking
 * up all objects of the "many" type with a foreign key value
 * equal to the "one" object's primary key.  
 */
public class HasMany implements LinkedCollection
{
    private ReadableModel m_OneSide;
    private LazyModelBuilder m_ManySide;
    private String m_LinkField;
    private List m_LinkedObjects;
    
    public HasMany(
        ReadableModel oneSide, 
        LazyModelBuilder manySide, 
        String linkField) throws DatabaseException
    {
        m_OneSide = oneSide;
        m_ManySide = manySide;
        m_LinkField = linkField;
    }
    
    /**
     * The cached list is not copied, so the new collection loads lazily for its own parent.
     */
    public HasMany(HasMany toCopyFrom, ReadableModel newParent) throws DatabaseException
    {
        m_OneSide = newParent;
        m_ManySide = toCopyFrom.m_ManySide;
        m_LinkField = toCopyFrom.m_LinkField;
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#cleanCopy(org.zenrolix.db.model.ReadableModel)
     */
    public HasMany cleanCopy(ReadableModel newParent) throws DatabaseException
    {
        return new HasMany(this, newParent);
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#findAll()
     */
    public List findAll() throws DatabaseException
    {
        // The first call queries and caches the result, and later calls reuse the cache until
        // refresh(). A copy of the list is returned so callers cannot alter the cache, though the
        // row objects themselves are shared.
        if (m_LinkedObjects == null)
        {
            String oneKey = "find_linked_objects." + m_OneSide.getPrimaryKey();
            String manyKey = m_ManySide.getModel().getTable() + "." + m_LinkField;
            
            // The one-side table is aliased so the join still works when both sides are the same
            // table. STRAIGHT_JOIN is MySQL's join that keeps the tables in the order written.
            m_LinkedObjects = m_ManySide.getModel().query()
                .join("STRAIGHT_JOIN " + m_OneSide.getTable() + 
                    " AS find_linked_objects" +
                    " ON " + manyKey + " = " + oneKey)
                .where(oneKey + " = " + primaryKeyLiteral(m_OneSide.get(m_OneSide.getPrimaryKey())))
                .find();
        }
        
        return new ArrayList(m_LinkedObjects);
    }
    
    private static String primaryKeyLiteral(Object pk)
    {
        if (pk == null)
        {
            return "null";
        }
        
        return String.valueOf(Long.parseLong(pk.toString().trim()));
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#newRow()
     */
    public WritableModel newRow() throws DatabaseException
    {
        return m_ManySide.getModel().newRow();
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#iterator()
     */
    public Iterator iterator() throws DatabaseException
    {
        return findAll().iterator();
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#save()
     */
    public void save() throws DatabaseException
    {
        // Only rows already loaded by findAll() are saved. Rows made with newRow() are not in that
        // list.
        for (Iterator i = iterator(); i.hasNext(); )
        {
            WritableModel object = (WritableModel)i.next();
            object.save();
        }
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#destroy()
     */
    public void destroy() throws DatabaseException
    {
        // Destroyed rows remain in the cached list afterwards until refresh() is called.
        for (Iterator i = iterator(); i.hasNext(); )
        {
            WritableModel object = (WritableModel)i.next();
            object.destroy();
        }
    }
    
    /* (non-Javadoc)
     * @see org.zenrolix.db.model.LinkedCollection#refresh()
     */
    public void refresh()
    {
        m_LinkedObjects = null;
    }

}
