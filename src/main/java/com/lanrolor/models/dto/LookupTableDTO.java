/*
 * Applies a server description of a lookup table to its stored RealmLookupTable row. Id, name and
 * row count are always copied. When the stored modification stamp differs from the incoming one,
 * the table is marked as not downloaded and the new stamp is saved both as a parsed Date and as
 * the raw string. Stamps are compared by their digits only.
 */
package com.lanrolor.models.dto;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmLookupTable;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;

public class LookupTableDTO implements UpdateOperation<RealmLookupTable> {
    private static final String TAG = LookupTableDTO.class.getSimpleName();
    public long id;
    public String name;
    public long rowCount;
    public String modificationDate;

    @Override
    public void update(RealmLookupTable resultLookupTable, Realm realm) {
        resultLookupTable.setTableId(id);
        resultLookupTable.setName(name);
        resultLookupTable.setRowCount(rowCount);
        String updatedDate = resultLookupTable.getModifiedDateString();
        FLog.i(TAG, "Updated Date: " + updatedDate + ", Modification Date: " + modificationDate + ", Should Update Table: " + shouldUpdateTable(updatedDate, modificationDate));
        // A null stamp on either side counts as changed, so a row that has never stored a stamp is
        // always flagged for download.
        if (shouldUpdateTable(updatedDate, modificationDate)) {
            resultLookupTable.setDownloaded(false);
            resultLookupTable.setModifiedDate(toDate(modificationDate));
            resultLookupTable.setModifiedDateString(modificationDate);
        }
    }

    private Date toDate(String dateString) {
        if (dateString == null || dateString.isEmpty())
            return null;

        try {
            // Expects the form yyyy-MM-ddTHH:mm:ss. Only the first eight characters after the T
            // are read, so fractions and offsets are dropped, and any parse failure gives null.
            String[] split = dateString.split("T");
            String datePart = split[0];
            String timePart = split[1].substring(0, 8);

            String[] dateItems = datePart.split("-");
            String[] timeItems = timePart.split(":");

            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so month 1 in the string becomes 0. The default time
            // zone applies, and milliseconds keep the value of the moment getInstance ran.
            calendar.set(toInt(dateItems[0]), toInt(dateItems[1]) - 1, toInt(dateItems[2]), toInt(timeItems[0]), toInt(timeItems[1]), toInt(timeItems[2]));
            return calendar.getTime();
        } catch (Exception ex) {
            return null;
        }
    }

    private Long toLong(String dateString) {
        // Strips every non-digit, so yyyy-MM-ddTHH:mm:ss becomes one 14-digit number and two
        // stamps differing only in punctuation compare equal.
        String cleanString = dateString.replaceAll("[^0-9]+", "");
        return Long.parseLong(cleanString);
    }

    private int toInt(String s) {
        return Integer.parseInt(s);
    }

    private boolean shouldUpdateTable(String updatedDate, String modificationDate) {
        if (updatedDate == null || modificationDate == null)
            return true;
        else {
            Long updatedTime = toLong(updatedDate);
            Long modificationTime = toLong(modificationDate);
            return ! updatedTime.equals(modificationTime);
        }
    }
}
