package com.torreren.simlock;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * Provides formatted text for date and result description, which is presented by {@link HistoryActivity}.
 * 
 */
class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {
	final HistoryActivity activity;

    HistoryViewBinder(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		String text;
		Resources resources = activity.getResources();

		switch (columnIndex) {
		case 3: {
			long date = cursor.getLong(cursor
					.getColumnIndexOrThrow("stamp"));
			text = DateFormat.format("hh:mm aa MM/dd/yyyy", new Date(date)).toString(); //$NON-NLS-1$
			((TextView)view).setText(text);
			return true;
		}
		
		case 5: {
			String action = cursor.getString(cursor
					.getColumnIndexOrThrow("action"));
			int code = cursor.getInt(cursor
					.getColumnIndexOrThrow("status")); 
			text = cursor.getString(cursor
					.getColumnIndexOrThrow("result"));
			if (code == 1) {
				if ("com.torreren.simlock.PERMANENT_UNLOCK".equals(action) || "com.torreren.simlock.PARTIAL_UNLOCK".equals(action)) {
					; // nothing to be added
				} else if ("com.torreren.simlock.TEMPORARY_UNLOCK".equals(action)) {
					cursor.getLong(cursor
							.getColumnIndexOrThrow("until"));
				} else {
					// leave binding to the adapter
					return false;
				}
			} 
			else {
				// A basic failure has occurred
				if ("com.torreren.simlock.REGISTER_KEY".equals(action))
				{
					// leave binding to the adapter
					return false;
				}
				else
				{
					DebugLog.debug(HistoryActivity.TAG, "Message text: " + text);
					DebugLog.debug(HistoryActivity.TAG, "resultCode: " + code);
					
					// if we had no message text, then load a default failure message...
					if (text == null)
					{
						text =resources.getString(R.string.title_unlock_failed);
					}
				}
			}
			((TextView)view).setText(text);
			return true;
		}
		}
		DebugLog.debug(HistoryActivity.TAG, "Unknown column: " + columnIndex); //$NON-NLS-1$
		return false;
	}
}
