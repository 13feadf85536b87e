package com.bravivex.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The separate Quran database (quran.db) with its own meta_data key/value table, e.g.
 * ("quranic", "sura_list") holding the surah list as a JSON array.
 */
public class QuranDBHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "quran.db";
	private static final int DATABASE_VERSION = 1;

	public QuranDBHandler(Context context) {
		// A separate file from bravivex.db, so its version is counted on its own.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE meta_data (id INTEGER PRIMARY KEY, meta_id TEXT, meta_key TEXT, meta_value TEXT)");
		// Keeps one row per (meta_id, meta_key), so get_meta_data reads a single value.
		db.execSQL("CREATE UNIQUE INDEX meta_data_key ON meta_data (meta_id, meta_key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns "" when there is no row for (meta_id, meta_key).
	 */
	public String get_meta_data(String meta_id, String meta_key) {
		String value = "";
		Cursor c = getReadableDatabase().rawQuery("SELECT meta_value FROM meta_data WHERE meta_id=? AND meta_key=?",
				new String[]{meta_id, meta_key});
		try {
			// A missing row and a stored NULL both give "".
			if (c.moveToFirst() && !c.isNull(0)) {
				value = c.getString(0);
			}
		} finally {
			c.close();
		}
		return value;
	}
}
