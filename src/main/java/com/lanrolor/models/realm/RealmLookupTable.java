package com.lanrolor.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A lookup table's registry entry, keyed by a local id; tableId is the server id. The rows live
 * in SQLite. A null modifiedDate means the rows still have to be downloaded.
 */
public class RealmLookupTable extends RealmObject {

    /**
     * Local key, distinct from tableId.
     */
    @PrimaryKey
    private long id;
    /**
     * Server id; a lookup by server id must query this field, not id.
     */
    private long tableId;
    private String name;
    /**
     * Stored as given, not counted from the SQLite rows here.
     */
    private long rowCount;
    /**
     * Set on its own; nothing here ties it to modifiedDate.
     */
    private boolean downloaded;
    private Date modifiedDate;
    /**
     * Stored beside modifiedDate; nothing here derives one from the other.
     */
    private String modifiedDateString;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTableId() {
        return tableId;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedDateString() {
        return modifiedDateString;
    }

    public void setModifiedDateString(String modifiedDateString) {
        this.modifiedDateString = modifiedDateString;
    }
}
