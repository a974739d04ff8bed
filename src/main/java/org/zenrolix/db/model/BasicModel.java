/*
 * Metadata that every model exposes: singular and plural display names, primary-key name, columns,
 * database handle, table name and bottom text. HasManyThrough builds its SQL from getTable and
 * getDatabase.
 */
package org.zenrolix.db.model;

import com.qwirx.db.sql.SqlDatabase;

import java.util.List;

import org.zenrolix.db.column.Column;

public interface BasicModel 
{

    public abstract String singular(boolean capitalizeFirst);

    public abstract String plural(boolean capitalizeFirst);

    public abstract String getPrimaryKey(); 

    public abstract List getColumns();

	public abstract Column getColumn(String columnName);

	public abstract SqlDatabase getDatabase();
	
	public abstract String getTable();

    public abstract String getBottomText();
	
}
