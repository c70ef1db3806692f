/*
 * Keeps lookup table metadata (name, download flag, modification date) as Realm records and keeps
 * the table contents in the SQLite database from LookupTableDbHelper. setData replaces one table
 * with all-TEXT columns. findRows builds a filtered, sorted, paged SELECT, plus an unfiltered
 * COUNT and a filtered COUNT over the same table. Table, column, search and sort names pass
 * through quoteIdentifier, while search values are bound as ? arguments. Each SQLite call opens
 * and closes its own database handle.
 */
package com.lanrolor.models.facades;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmLookupTable;
import com.lanrolor.models.viewmodels.LookupTableVM;
import com.lanrolor.surveyengine.lookuptables.LookupTablePage;
import com.lanrolor.surveyengine.lookuptables.LookupTableParams;
import com.lanrolor.utils.FileUtils;

import io.realm.Case;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LookupTableFacade extends RealmFacade<RealmLookupTable> {

    /**
     * Used to open the SQLite lookup database on each query or load.
     */
    private Context context;

    /**
     * The caller is responsible for closing the facade when finished.
     *
     * @param context Context used to open the database from
     */
    public LookupTableFacade(Context context) {
        super(context, RealmLookupTable.class);
        this.context = context;
    }

    public RealmLookupTable setDownloaded(long id, final boolean downloaded) {
        return update(id, new UpdateOperation<RealmLookupTable>() {
            @Override
            public void update(RealmLookupTable entity, Realm realm) {
                entity.setDownloaded(downloaded);
            }
        });
    }

    public RealmLookupTable setModificationDate(long id, final Date modificationDate) {
        return update(id, new UpdateOperation<RealmLookupTable>() {
            @Override
            public void update(RealmLookupTable entity, Realm realm) {
                entity.setModifiedDate(modificationDate);
            }
        });
    }

    /**
     * Names match case-insensitively, so asking for "Cities" when "CITIES" exists returns the
     * existing record instead of creating a second one.
     */
    public RealmLookupTable findOrCreate(final String name) {
        RealmLookupTable existing = findWithName(name);
        if (existing != null) {
            return existing;
        } else {
            return create(new UpdateOperation<RealmLookupTable>() {
                @Override
                public void update(RealmLookupTable entity, Realm realm) {
                    entity.setName(name);
                }
            });
        }
    }

    public RealmLookupTable findWithName(String name) {
        return realm.where(RealmLookupTable.class)
                .equalTo("name", name, Case.INSENSITIVE)
                .findFirst();
    }

    /**
     * Returns null on any error, including a missing table. args feed the page query and
     * filteredArgs feed the filtered count; both receive the same values in the same order so
     * their placeholders line up.
     */
    public LookupTablePage findRows(String tableName, LookupTableParams params) {
        try (SQLiteDatabase db = new LookupTableDbHelper(context).getReadableDatabase()) {
            String sql = "SELECT * FROM " + quoteIdentifier(tableName);
            String countSql = "SELECT COUNT(*) FROM " + quoteIdentifier(tableName);
            String filteredCountSql = "SELECT COUNT(*) FROM " + quoteIdentifier(tableName);
            List<String> args = new ArrayList<>();
            List<String> filteredArgs = new ArrayList<>();

            // global search
            if (params.search != null && params.search.length() > 0 && params.searchableColumns != null && params.searchableColumns.length > 0) {
                sql += " WHERE (";
                filteredCountSql += " WHERE (";
                for (int i = 0; i < params.searchableColumns.length; ++i) {
                    sql += ((i > 0) ? " OR" : "") + " " + quoteIdentifier(params.searchableColumns[i]) + " LIKE ?";
                    filteredCountSql += ((i > 0) ? " OR" : "") + " " + quoteIdentifier(params.searchableColumns[i]) + " LIKE ?";
                    args.add("%" + params.search + "%");
                    filteredArgs.add("%" + params.search + "%");
                }
                sql += ")";
                filteredCountSql += ")";
            }

            // advanced search
            if (params.advancedFilters != null && params.advancedFilters.size() > 0) {
                // Advanced filters are ANDed with each other and with any global search clause,
                // each as a substring LIKE on its own column.
                sql += sql.contains("WHERE") ? " AND " : " WHERE ";
                filteredCountSql += filteredCountSql.contains("WHERE") ? " AND " : " WHERE ";
                int i = 0;
                for (String column : params.advancedFilters.keySet()) {
                    String value = params.advancedFilters.get(column);
                    String filter = (i++ > 0 ? " AND " : " ") + quoteIdentifier(column) + " LIKE ?";
                    sql += filter;
                    filteredCountSql += filter;
                    args.add("%" + value + "%");
                    filteredArgs.add("%" + value + "%");
                }
            }

            // filter selected values
            if (params.excludeSelected || params.includeSelected) {
                String selectedIds = "";
                for (int i = 0; i < params.selected.length; ++i) {
                    if (i > 0) {
                        selectedIds += ",";
                    }
                    selectedIds += "?";
                    args.add(String.valueOf(params.selected[i]));
                    filteredArgs.add(String.valueOf(params.selected[i]));
                }
                String filter = (sql.contains("WHERE") ? " AND " : " WHERE ") + "InternalId " + (params.excludeSelected ? "NOT IN " : "") + (params.includeSelected ? "IN " : "") + "(" + selectedIds + ")";
                sql += filter;
                filteredCountSql += filter;
            }

            // sql form lookup table filter
            if (params.sqlFilter != null && params.sqlFilter.length() > 0) {
                // The caller's filter text is rewritten for SQLite (the LookupTable_ prefix
                // removed, the lock hint dropped, ISNULL turned into IFNULL) and appended unbound,
                // so it must already be valid SQL for this table.
                String filter = (sql.contains("WHERE") ? " AND " : " WHERE ") + params.sqlFilter.replace("LookupTable_", "").replace("WITH(NOLOCK)", "").replace("ISNULL","IFNULL");
                sql += filter;
                filteredCountSql += filter;
            }

            // sort
            if (params.sortColumns != null && params.sortColumns.length > 0) {
                // Sorting and paging apply only to the page query; both counts ignore them.
                sql += " ORDER BY";
                for (int i = 0; i < params.sortColumns.length; ++i) {
                    sql += (i > 0 ? ", " : " ") + quoteIdentifier(params.sortColumns[i]);
                }
                sql += (params.sortAsc ? " ASC" : " DESC");
            }


            // page
            sql += " LIMIT " + params.pageLength + " OFFSET " + params.pageStart;

            FLog.d(TAG, sql);
            Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
            LookupTablePage page = new LookupTablePage();
            page.params = params;
            List<String[]> rows = new ArrayList<>();
            page.columns = cursor.getColumnNames();
            // Every cell is read as a string, and SQL NULL gives null.
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < cursor.getColumnCount(); ++i) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
            page.rows = rows.toArray(new String[rows.size()][]);
            cursor.close();

            // The total count ignores every filter, so the caller can show filtered row numbers
            // against overall row numbers.
            cursor = db.rawQuery(countSql, new String[0]);
            cursor.moveToFirst();
            page.totalRows = cursor.getLong(0);
            cursor.close();

            // Counted with the same WHERE clause and arguments as the page query, but with no
            // LIMIT.
            cursor = db.rawQuery(filteredCountSql, filteredArgs.toArray(new String[filteredArgs.size()]));
            cursor.moveToFirst();
            page.totalFilteredRows = cursor.getLong(0);
            cursor.close();

            return page;
        } catch (Exception e) {
            e.printStackTrace();
            FLog.e(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Replaces the table wholesale: existing rows are lost, each column is nullable TEXT, and rows
     * are inserted one by one. Unlike in findRows, errors propagate to the caller.
     */
    public void setData(String tableName, String[] columns, List<String[]> rows) {
        try (SQLiteDatabase db = new LookupTableDbHelper(context).getWritableDatabase()) {
            // Drop old table
            db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(tableName));

            // Create table
            String createSql = "CREATE TABLE " + quoteIdentifier(tableName) + " (";
            // Table and column names are quoted, so whitespace in them needs nothing more.
            for (int i = 0; i < columns.length; ++i) {
                createSql += (i > 0 ? ", " : "") + quoteIdentifier(columns[i]) + " TEXT NULL";
            }
            createSql += ");";
            db.execSQL(createSql);
            // insert rows

            for (String[] row : rows) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < row.length; ++i) {
                    // A row longer than columns throws, and a shorter row leaves its remaining
                    // columns null. Keys are quoted the same way the columns were created.
                    values.put(quoteIdentifier(columns[i]), row[i]);
                }
                db.insert(quoteIdentifier(tableName), "id", values);
            }
        }
    }

    /**
     * Wraps a name in double quotes and doubles any inner quotes, so my"col becomes "my""col".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Deletes the file from LookupTableVM, then the Realm record; an unknown id does nothing.
     */
    public void deleteWithData(long id) {
        RealmLookupTable row = find(id);
        if (row == null) {
            return;
        }
        FileUtils.safeDelete(new LookupTableVM(row).getFile(context));
        delete(id);
    }

    /**
     * A null modification date marks a table still to download; findAllDownloaded takes the
     * complement, whatever the downloaded flag says.
     */
    public List<RealmLookupTable> findAllToDownload() {
        return realm.where(RealmLookupTable.class)
                .isNull("modifiedDate")
                .findAll();
    }

    public List<RealmLookupTable> findAllDownloaded() {
        return realm.where(RealmLookupTable.class)
                .isNotNull("modifiedDate")
                .findAll();
    }

    /**
     * Returns one record per distinct name.
     */
    public List<RealmLookupTable> findDistinct() {
        return realm.where(RealmLookupTable.class)
                .distinct("name")
                .findAll();
    }
}
