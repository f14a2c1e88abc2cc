/*
 * Creates sent_notification.db at version 1 with one sent_notifications table: an autoincrement
 * _id, text columns deal_id, category, merchant, message and title, and an int deal_type. The
 * column names are public constants so SentNotificationStore can build its queries and
 * ContentValues from the same strings.
 */
package com.MelreTo.gimmedeal.filter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SentNotificationDbHelper extends SQLiteOpenHelper {
	private final Context context;

	private static final int DATABASE_VERSION = 1;
	public static final String SENT_NOTIFICATION_TABLE_NAME = "sent_notifications";
	public static final String ID_FIELD = "_id";
	public static final String DEAL_ID_FIELD = "deal_id";
	public static final String CATEGORY_FIELD = "category";
	public static final String MERCHANT_FIELD = "merchant";
	public static final String MESSAGE_FIELD = "message";
	public static final String TITLE_FIELD = "title";
	public static final String DEAL_TYPE_FIELD = "deal_type";

	public SentNotificationDbHelper(Context context) {
		super(context, "sent_notification.db", null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Placeholders are filled in argument order, so deal_type comes third in the table
		// although it is declared last above.
		db.execSQL(String.format("create table %s (%s INTEGER primary key AUTOINCREMENT, %s text, %s text, %s int, %s text, %s text, %s text)",
			SENT_NOTIFICATION_TABLE_NAME,
			ID_FIELD,
			DEAL_ID_FIELD,
			CATEGORY_FIELD,
			DEAL_TYPE_FIELD,
			MERCHANT_FIELD,
			MESSAGE_FIELD,
			TITLE_FIELD));
	}

	/**
	 * Empty, so a higher DATABASE_VERSION would leave the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
