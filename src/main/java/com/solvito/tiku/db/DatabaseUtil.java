/*
 * Keeps one row per recording in the livevod table, keyed by vodId, holding its download status
 * and local file path. queryByVodId reads a row into a LiveVod, and updateByVodId writes a
 * LiveVod's two fields back to an existing row.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both columns default to empty strings, so a row inserted with only its vodId reads back
		// with an empty status and path.
		db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT NOT NULL DEFAULT '', localPath TEXT NOT NULL DEFAULT '')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public LiveVod queryByVodId(String vodId) {
		// If no row matches, this LiveVod is returned with its empty-string defaults.
		LiveVod vod = new LiveVod();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT status, localPath FROM livevod WHERE vodId = ?", new String[] {vodId})) {
			if (cursor.moveToFirst()) {
				vod.status = cursor.getString(0);
				vod.localPath = cursor.getString(1);
			}
		}
		return vod;
	}

	public void updateByVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// This only changes an existing row, so an unknown vodId changes nothing; both fields must
		// be non-null because the columns are NOT NULL.
		getWritableDatabase().update("livevod", values, "vodId = ?", new String[] {vodId});
	}
}
