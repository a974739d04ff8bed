/*
 * Read side of a model. It offers attribute access by name, with getNotNull taking a fallback
 * value, and a TableView built from a request. It looks records up by id, by WHERE text, and by
 * Query, either as a list or as a ResultIterator. It also offers a query() factory, newRow, and
 * per-column setReadOnly. Query delegates find, iterator, first and delete to these methods.
 */
package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.zenrolix.db.generic.RecordNotFoundException;
import org.zenrolix.db.utils.TableView;

public interface ReadableModel extends BasicModel 
{
	public abstract Object get(String attribute);
	public abstract String getString(String attribute);
	public abstract Object getNotNull(String attribute, Object def);

    public abstract TableView getView(HttpServletRequest request);

	public abstract ReadableModel findFirst(String where) 
		throws DatabaseException;

	public abstract ReadableModel find(int id) 
		throws DatabaseException, RecordNotFoundException;

	public abstract List findAll(Query query) 
		throws DatabaseException;

	public abstract ResultIterator findIterator
		(Query query, ReadableModel parent) 
		throws DatabaseException;

	public abstract Query query();

	public abstract WritableModel newRow() 
		throws DatabaseException;

	public abstract void setReadOnly(String column, Object value);

}
