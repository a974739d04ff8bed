package org.zenrolix.db.model;

import java.util.Map;

/**
 * Interface for the ability to pass back default values to a model, i.e. defaults 
 * if nothing has been set on that model instance.  This is usually done for new
 * rows, where it may be necessary to access values that have yet to be set by
 * a user. 
 *
 */
public interface ModelWithDefaults 
{

    /**
     * Set a default value for a particular attribute.
     * 
     * @param attribute attribute name
     * @param value  default value
     */
    public abstract void setDefault(String attribute, Object value);

    /**
     * Set multiple default values for attributes
     * 
     * @param defaults Map of attribute names to default values
     */
    public abstract void setDefaults(Map defaults);

}
