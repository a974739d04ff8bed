package org.zenrolix.db.field;

/**
 * A field whose name should be included literally (verbatim) in SQL code when
 * mentioned in a SELECT statement, and whose returned value is also included
 * under the same name in the returned result set.
 * @see Field
 */
public class LiteralField implements Field
{
    /**
     * Both names come from this one value, so the SELECT text and the result-set key are always
     * identical.
     */
    private String m_Name;

    public LiteralField(String name)
    {
        m_Name = name;
    }

    public String getDatabaseName()
    {
        return m_Name;
    }

    public String getResultName()
    {
        return m_Name;
    }

    /**
     * Returns the bare name, the same text that is placed in the SQL.
     */
    public String toString()
    {
        return m_Name;
    }
}
