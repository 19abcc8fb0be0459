package com.lanrera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's SQLite database, the file that the GoDB runtime keeps beside its .bdb.
 */
public class GDBHelper {
	Context context;
	String path;

	public GDBHelper(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	/**
	 * The database at path; throws when it can't be opened.
	 */
	public SQLiteDatabase getDatabase() {
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}
}
