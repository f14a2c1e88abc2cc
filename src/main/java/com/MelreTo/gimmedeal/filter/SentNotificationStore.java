/*
 * Remembers which deal notifications were already shown, so a repeat can be detected within the
 * same calendar month. save writes all fields of a notification and stamps the current month in
 * preferences. wasSent first compares that stamp with the current month: on a change it empties
 * the table and answers false; otherwise it looks for rows whose title and message equal the given
 * ones. Both paths pass text through escapeSql, so stored values and query values take the same
 * form, and one shared instance serves all callers.
 */
package com.MelreTo.gimmedeal.filter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.MelreTo.gimmedeal.R;

import java.util.Calendar;

public class SentNotificationStore {
	private final SentNotificationDbHelper dbHelper;
	private static SentNotificationStore instance;
	private final Context context;
	private final SharedPreferences prefs;

	private SentNotificationStore(Context context) {
		dbHelper = new SentNotificationDbHelper(context);
		this.context = context;
		prefs = context.getSharedPreferences(context.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
	}

	public static SentNotificationStore getInstance(Context context) {
		if (instance == null) {
			instance = new SentNotificationStore(context);
		}
		return instance;
	}

	/**
	 * Strips single and double quotes, then lets sqlEscapeString wrap the rest in single quotes,
	 * so Bob's "deal" becomes 'Bobs deal' including the quotes. Null or empty input becomes an
	 * empty string.
	 */
	private String escapeSql(String str) {
		if (str == null || str.equals("")) {
			return "";
		} else {
			return DatabaseUtils.sqlEscapeString(str.replaceAll("'", "").replaceAll("\"", ""));
		}
	}

	/**
	 * With no stamp saved, the default is the current month, so the answer is false. A stamp of 4
	 * (May) read in June (5) gives true.
	 */
	private boolean isNewMonth() {
		int month = prefs.getInt("notification_sent_last_month", Calendar.getInstance()
				.get(Calendar.MONTH));
		int newMonth = Calendar.getInstance().get(Calendar.MONTH);
		return month != newMonth;
	}

	public void clearAll() {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM " + SentNotificationDbHelper.SENT_NOTIFICATION_TABLE_NAME;
		db.execSQL(sql);
		db.close ();

	}

	public boolean wasSent(DealNotification notification) {
		Cursor cursor = null;
		boolean result = false;

		// The stamp changes only in save, so until the next save every call clears the table again
		// and returns false.
		if (isNewMonth()) {
			clearAll();
		}

		else {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(SentNotificationDbHelper.SENT_NOTIFICATION_TABLE_NAME);

			boolean hasTitle = notification.getTitle() != null && !notification.getTitle().equals("");
			boolean hasMessage = notification.getMessage() != null && !notification.getMessage().equals("");
			if (hasTitle) {
				// appendWhere joins raw text, so the " AND " is added here only when a message
				// clause follows, giving title="'A'" AND message="'B'".
				builder.appendWhere(SentNotificationDbHelper.TITLE_FIELD + "=\"" + escapeSql(notification.getTitle()) + "\"" + (hasMessage ? " AND " : ""));
			}
			if (hasMessage) {
				builder.appendWhere(SentNotificationDbHelper.MESSAGE_FIELD + "=\"" + escapeSql(notification.getMessage()) + "\"");
			}
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Only the row count is used, so a null projection returning all columns is enough.
			cursor = builder.query(db, null, null, null, null, null, null);

			// with neither a title nor a message there is nothing to match a sent one by
			result = (hasTitle || hasMessage) && cursor.getCount() != 0;
			cursor.close();
			db.close ();
		}
		return result;
	}

	public void save(DealNotification notification) {
		notification.prepare();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Escaped the same way as in wasSent, so stored titles and messages keep the quoted form
		// that the query compares against.
		values.put(SentNotificationDbHelper.DEAL_ID_FIELD, escapeSql(notification.getDealId()));
		values.put(SentNotificationDbHelper.CATEGORY_FIELD, escapeSql(notification.getCategory()));
		values.put(SentNotificationDbHelper.MERCHANT_FIELD, escapeSql(notification.getMerchant()));
		values.put(SentNotificationDbHelper.MESSAGE_FIELD, escapeSql(notification.getMessage()));
		values.put(SentNotificationDbHelper.TITLE_FIELD, escapeSql(notification.getTitle()));
		values.put(SentNotificationDbHelper.DEAL_TYPE_FIELD, notification.getDealType());
		db.insertWithOnConflict(
			SentNotificationDbHelper.SENT_NOTIFICATION_TABLE_NAME,
			null,
			values,
			SQLiteDatabase.CONFLICT_IGNORE);
		db.close ();
		// The month is stamped after the insert, which keeps isNewMonth false for the rest of this
		// month.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notification_sent_last_month", Calendar.getInstance()
				.get(Calendar.MONTH));
		editor.commit();
	}
}
