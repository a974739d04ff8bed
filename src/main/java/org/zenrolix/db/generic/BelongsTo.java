/*
 * Resolves a many-to-one link: for a many-side row, it looks up the one-side row whose primary key
 * equals that row's link field value. All other model operations pass through DelegatingModelBase
 * to the one-side model. cleanCopy keeps the same link settings but binds them to another
 * many-side row.
 */
package org.zenrolix.db.generic;

import com.qwirx.db.DatabaseException;

import org.zenrolix.db.model.DelegatedModel;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.WritableModel;

public class BelongsTo extends DelegatingModelBase
{
    private ReadableModel m_ManySide;
    private DelegatedModel m_OneSide;
    /**
     * The field of the many-side row that holds the primary key of the
     * matching one-side row.
     */
    private String m_LinkField;
    private String m_PrimaryKeyField;

    public BelongsTo(
    		ReadableModel manySide, 
    		DelegatedModel oneSide, 
    		String linkField) 
    	throws DatabaseException 
    {
        // Uses "ID" as the one-side primary key column when none is given.
        this(manySide, oneSide, linkField, "ID");
    }

    public BelongsTo(
    		ReadableModel manySide, 
    		DelegatedModel oneSide, 
    		String linkField, 
    		String primaryKeyField) 
    	throws DatabaseException 
    {
    	super(oneSide);
    	
        m_ManySide = manySide;
        m_OneSide = oneSide;
        m_LinkField = linkField;
        m_PrimaryKeyField = primaryKeyField;
    }
    
    public BelongsTo(
        BelongsTo toCopyFrom, 
        ReadableModel newParent) 
    	throws DatabaseException
    {
        // The one-side model and the column names are shared with the source; only the many-side
        // row is replaced.
        super(toCopyFrom.m_OneSide);
        m_ManySide = newParent;
        m_OneSide = toCopyFrom.m_OneSide;
        m_LinkField = toCopyFrom.m_LinkField;
        m_PrimaryKeyField = toCopyFrom.m_PrimaryKeyField;
    }

    public BelongsTo cleanCopy(ReadableModel newParent) 
    	throws DatabaseException
    {
    	return new BelongsTo(this, newParent);
    }

    public ReadableModel get() throws DatabaseException
    {
       // The condition is built by concatenating text, so a link value of 7 with key "ID" gives
       // "ID = 7". The first matching row is returned, or null if none matches.
       return m_OneSide.findFirst(
          m_PrimaryKeyField + " = " + m_ManySide.get(m_LinkField));
    }

    /**
     * Returns a new row of the one-side model.
     * @throws DatabaseException if a database access error occurs.
     */
    public WritableModel newRow() 
    	throws DatabaseException
    {
        return m_OneSide.newRow();
    }    
}
