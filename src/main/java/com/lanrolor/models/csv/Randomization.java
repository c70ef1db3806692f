/*
 * Randomization entry with bounds from column 1, pattern from column 3 and value from column 4. It
 * also takes a group count from column 4 of a child randomization row whose column 1 is
 * RandomizationGroupCount.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.ColumnFilter;
import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.RandomizationPattern;

import java.io.Serializable;
import java.util.Random;

public class Randomization implements Serializable {

    private static final String TAG = "Randomization";

    private static final long baseSeed = System.currentTimeMillis();
    private static Random random = new Random(baseSeed);
    @MapColumn(4)
    public String value;
    @MapColumn(1)
    public String bounds;
    @MapColumn(3)
    public RandomizationPattern pattern;
    /**
     * An Integer rather than an int, so it stays null until the mapper sets it.
     */
    @MapRow(
            value = NodeType.RANDOMIZATION,
            valueColumn = 4,
            filter = @ColumnFilter(column = 1, value = "RandomizationGroupCount"))
    public Integer groupCount;

}
