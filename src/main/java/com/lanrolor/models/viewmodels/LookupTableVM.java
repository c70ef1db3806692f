/*
 * Snapshot of a stored lookup table's fields, copied from its Realm record, plus the location of
 * its CSV file in the user folder's "lookuptables" directory.
 */
package com.lanrolor.models.viewmodels;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.realm.RealmLookupTable;

import java.io.File;
import java.util.Date;

public class LookupTableVM {
    private static final String TAG = LookupTableVM.class.getSimpleName();

    public long id;
    public long tableId;
    public String name;
    public long rowCount;
    public boolean downloaded;
    public Date modifiedDate;

    public LookupTableVM(RealmLookupTable lookupTable) {
        this.id = lookupTable.getId();
        this.tableId = lookupTable.getTableId();
        this.rowCount = lookupTable.getRowCount();
        this.downloaded = lookupTable.isDownloaded();
        this.modifiedDate = lookupTable.getModifiedDate();
        this.name = lookupTable.getName();
    }

    /**
     * Creates the folder when absent; a failed mkdirs is only logged, so the returned path may
     * point into a missing directory. A table named "zip" maps to lookuptables/zip.csv.
     */
    public File getFile(Context context) {
        File baseDir = new File(LanrolorApi.getUserDir(context), "lookuptables");
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) FLog.i(TAG, "Could not create folders.");

        return new File(baseDir, name + ".csv");
    }
}
