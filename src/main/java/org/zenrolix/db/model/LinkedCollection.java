/*
 * Group of related records, read all at once through findAll or one by one through iterator, with
 * save and destroy acting on the whole group.
 */
package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;

import java.util.Iterator;
import java.util.List;

public interface LinkedCollection
{

    /**
     * @return all items in the collection
     */
	public abstract List findAll() throws DatabaseException;

	public abstract Iterator iterator() throws DatabaseException;

	public abstract void save() throws DatabaseException;

	public abstract void destroy() throws DatabaseException;
}
