package org.zenrolix.db.model;

import com.qwirx.db.DatabaseException;

/**
 * An implementation of this interface is expected to lazily load
 * a ReadableModel when getModel is called.  getModel is expected to
 * cache its value so that repeated calls do not repeat a possibly
 * expensive operation. 
 */
public interface LazyModelBuilder
{
    /**
     * Build a ReadableModel based on the parameters of the implementation
     * 
     * @throws DatabaseException - if there is a database problem
     */
    public ReadableModel getModel() throws DatabaseException;
}
