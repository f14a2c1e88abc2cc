/*
 * Opens or creates the SQLite file deal.db at schema version 1, holding one favorites table with
 * an autoincrement _id and a text column named by FavoritesStore.FAVORITE_ID_FIELD, which
 * FavoritesStore reads and writes through this helper.
 */
package com.MelreTo.gimmedeal.filter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesDbHelper extends SQLiteOpenHelper {
	private final Context context;

	private static final int DATABASE_VERSION = 1;
	
	public static final String FAVORITES_TABLE_NAME = "favorites";
	private static final String ID_FIELD = "_id";

	public FavoritesDbHelper(Context context) {
		super(context, "deal.db", null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s INTEGER primary key AUTOINCREMENT, %s text)",
			FAVORITES_TABLE_NAME, ID_FIELD, FavoritesStore.FAVORITE_ID_FIELD));
	}

	/**
	 * Empty, so raising DATABASE_VERSION would leave the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
