/*
 * Cursor returned by findIterator, giving one ReadableModel per next call, plus finish.
 */
package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;

public interface ResultIterator
{
	public ReadableModel next() throws DatabaseException;
	public void finish();
}
