package com.lanrolor.surveyengine.lookuptables;

/**
 * Result of a lookup table fetch
 */
public class LookupTableFetchResult {
    /**
     * Page of rows returned for the request identified by requestId and tableId.
     */
    public LookupTablePage page;
    public String requestId;
    public String tableId;
}
