/*
 * Opens a SQLite database for lookup table contents, named from the UUID in settings plus
 * ".lookuptables.db".
 */
package com.lanrolor.models.facades;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrolor.LanrolorSettings;

public class LookupTableDbHelper extends SQLiteOpenHelper {

  private static String getDatabaseName(Context context) {
    String uuid = LanrolorSettings.getUuid(context);
    return uuid + ".lookuptables.db";
  }

  // If you change the database schema, you must increment the database version.
  public static final int DATABASE_VERSION = 1;

  public LookupTableDbHelper(Context context) {
    super(context, getDatabaseName(context), null, DATABASE_VERSION);
  }
  /**
   * No tables are created here, because LookupTableFacade.setData drops and creates each table
   * when data arrives, so both schema hooks stay empty.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
  }
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
