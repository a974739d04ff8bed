/*
 * Adds writing to ReadableModel and ModelWithDefaults: setting one attribute or a map with a clear
 * flag, and save and updateBatch, which return an SqlChange. It also covers destroy, delete by id,
 * error HTML, isValid and a delete message. Query.delete calls destroy on each result.
 */
package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;
import com.qwirx.db.sql.SqlChange;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface WritableModel extends ReadableModel, ModelWithDefaults
{
	public abstract void set(String attribute, Object value);
	public abstract void set(Map map, boolean clear);
	
    public abstract SqlChange save() throws DatabaseException;
    public abstract void destroy() throws DatabaseException;
    
    public abstract String   getErrorHtml();
    public abstract void     setErrorHtml(String errorHtml);
	public          void     delete (int id) 
		throws DatabaseException;

	public abstract SqlChange updateBatch
		(String action, HttpServletRequest request) 
		throws DatabaseException;

	public abstract boolean isValid() throws DatabaseException;
	public abstract String getDeleteMessage() throws DatabaseException;
}
