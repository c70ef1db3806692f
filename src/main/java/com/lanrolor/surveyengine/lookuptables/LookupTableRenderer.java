package com.lanrolor.surveyengine.lookuptables;

import android.content.Context;

import com.lanrolor.models.facades.LookupTableFacade;

public class LookupTableRenderer {
    private Context context;

    public LookupTableRenderer(Context context) {
        this.context = context;
    }

    /**
     *
     * @param tableId id of the lookup table to fetch
     * @param obj query parameters
     * @return the requested page of rows
     */
    public LookupTablePage getPage(String tableId, LookupTableParams obj) {
        LookupTableFacade service = new LookupTableFacade(context);
        try {
            return service.findRows(tableId,obj);
        } finally {
            service.close();
        }
    }
}
