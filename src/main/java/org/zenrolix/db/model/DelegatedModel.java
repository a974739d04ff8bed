/*
 * Writable model whose find methods take a parent model. It can add a StraightJoin, answer read
 * and write checks per column name, and clone or copy itself under a new parent. It also accepts
 * LinkedCollection instances alongside a saveDependentRecords operation.
 */
package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;

import java.util.List;

import org.zenrolix.db.generic.StraightJoin;

public interface DelegatedModel extends WritableModel
{

	public ReadableModel find(String idString, ReadableModel parent)
		throws DatabaseException;
	
	public ReadableModel find(int id, ReadableModel parent) 
		throws DatabaseException;

	public List find(Query query, ReadableModel parent) 
		throws DatabaseException;

    public void join(StraightJoin straightJoin);

    public boolean canRead(String columnName);

    public boolean canWrite(String columnName);

	public WritableModel clone(WritableModel newParent) 
		throws DatabaseException;

	public WritableModel copy(WritableModel newParent)
		throws DatabaseException;

	public void saveDependentRecords() 
		throws DatabaseException;

	public void addDependentCollection(LinkedCollection collection);
	
}
