package com.lanrolor.surveyengine.lookuptables;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;
import java.util.Map;

/**
 * Lookup table query parameters, read from a deserialized gson map
 */
public class LookupTableParams {
    /**
     * Current page start
     */
    public long pageStart;

    /**
     * Number of entries per page
     */
    public long pageLength;

    /**
     * String search value
     */
    public String search;

    /**
     * List of selected items
     */
    public long[] selected;

    /**
     * Columns used in the search
     */
    public String[] searchableColumns;

    /**
     * Columns to sort by
     */
    public String[] sortColumns;

    /**
     * Field/value filters for advanced search
     */
    public Map<String, String> advancedFilters;

    /**
     * Sort direction, ascending if true
     */
    public boolean sortAsc;

    /**
     * Whether selected items are excluded
     */
    public boolean excludeSelected;

    /**
     * Whether selected items are included
     */
    public boolean includeSelected;

    /**
     * Custom SQL filter
     */
    public String sqlFilter;


    /**
     * Reads the fields of this object from a deserialized gson map
     * @param obj deserialized query parameters
     */
    public LookupTableParams(LinkedTreeMap obj) {
        // Gson decodes every JSON number as Double, so it is unboxed and truncated here; values
        // beyond int range are clamped by the int cast before widening to long.
        pageStart = (int)(double)(Double) obj.get("pageStart");
        pageLength = (int)(double)(Double) obj.get("pageLength");

        search = (String) obj.get("search");
        // Unboxing a missing boolean key throws NullPointerException, so all boolean keys must be
        // present.
        excludeSelected = (boolean) obj.get("excludeSelected");
        includeSelected = (boolean) obj.get("includeSelected");

        // Missing list keys also throw here; an empty JSON array gives an empty array.
        List<String> list = (List<String>) obj.get("searchableColumns");
        searchableColumns = list.toArray(new String[list.size()]);

        list = (List<String>) obj.get("sortColumns");
        sortColumns = list.toArray(new String[list.size()]);

        advancedFilters = (LinkedTreeMap<String,String>) obj.get("advancedFilters");

        List<Double> selectedIds = (List<Double>) obj.get("selected");
        selected = new long[selectedIds.size()];
        for (int idx = 0; idx < selected.length; ++idx) {
            // Selected ids arrive as Doubles too; ids above 2^53 cannot be represented exactly.
            selected[idx] = (long)(double)selectedIds.get(idx);
        }

        sortAsc = (boolean) obj.get("sortAsc");
        sqlFilter = (String) obj.get("sqlFilter");
    }
}
