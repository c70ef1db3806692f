/*
 * Holds one page of lookup-table rows with the query that produced it and the total and filtered
 * row counts.
 */
package com.lanrolor.surveyengine.lookuptables;

/**
 * Stores data in a LookupTableFetchResult
 */
public class LookupTablePage {
    public LookupTableParams params;
    public String[] columns;
    public String[][] rows;
    public long totalFilteredRows;
    public long totalRows;

}
