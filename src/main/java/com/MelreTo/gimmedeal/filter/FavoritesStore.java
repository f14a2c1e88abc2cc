/*
 * Keeps favorite ids both in memory and in the favorites table. The single shared instance loads
 * every stored id into a map once; add and remove then update the map and the table together, and
 * isFavorite consults only the map. Each write opens and closes its own database handle.
 */
package com.MelreTo.gimmedeal.filter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class FavoritesStore {
	private FavoritesDbHelper dbHelper;
	public static final String FAVORITE_ID_FIELD = "favorite_id";
	private static FavoritesStore instance = null;
	private HashMap<String, Boolean> favoriteIds;

	private FavoritesStore(Context context) {
		dbHelper = new FavoritesDbHelper(context);
		favoriteIds = new HashMap<String, Boolean>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query(FavoritesDbHelper.FAVORITES_TABLE_NAME,
			new String[] { FavoritesStore.FAVORITE_ID_FIELD },
			null, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				favoriteIds.put(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesStore.FAVORITE_ID_FIELD)), true);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close ();
	}

	/**
	 * The first caller's context builds the instance and loads the table; later contexts are
	 * ignored.
	 */
	public static FavoritesStore getInstance(Context context) {
		if (instance == null) {
			instance = new FavoritesStore(context);
		}
		return instance;
	}

	/**
	 * The map is updated first, so isFavorite reflects the id even before the insert runs.
	 */
	public void add(String id) {
		favoriteIds.put(id, true);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FAVORITE_ID_FIELD, id);
		db.insertWithOnConflict(
			FavoritesDbHelper.FAVORITES_TABLE_NAME,
			null,
			values,
			SQLiteDatabase.CONFLICT_IGNORE);
		db.close ();
	}

	public void remove(String id) {
		favoriteIds.remove(id);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null id is dropped from the map, but no delete is issued for it.
		if (id != null) {
			db.delete(FavoritesDbHelper.FAVORITES_TABLE_NAME, FAVORITE_ID_FIELD + "=?", new String[] { id });
		}
		db.close ();
	}

	public boolean isFavorite(String id) {
		// Every stored value is true, so a null lookup means the id is not a favorite.
		return favoriteIds.get(id) != null;
	}
}
