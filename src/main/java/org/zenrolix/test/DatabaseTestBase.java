/*
 * Test base class with a helper that checks a model's columns against an expected list, position
 * by position, failing on any mismatch or length difference.
 */
package org.zenrolix.test;

import java.util.List;

import org.zenrolix.db.column.Column;
import org.zenrolix.db.model.BasicModel;

public class DatabaseTestBase extends ZenrolixTestBase
{
    public static void assertColumns(List expected, BasicModel actual)
    {
        List actualCols = actual.getColumns();

        int len = expected.size();
        // Loop to the longer size so extra columns on either side are still checked, e.g. 2
        // expected and 3 actual gives len 3.
        if (len < actualCols.size())
            len = actualCols.size();

        for (int i = 0; i < len; i++)
        {
            Column expectedCol = i < expected.size() ? (Column) expected.get(i) : null;
            Column actualCol = i < actualCols.size() ? (Column) actualCols.get(i) : null;

            // Past the end of either list, the column left over fails against null.
            if (expectedCol == null || actualCol == null) {
                assertEquals(expectedCol, actualCol);
           } else {
                // Both present, so the expected column's own assertEquals does the comparison.
                expectedCol.assertEquals(actualCol);
            }
        }
    }
}
