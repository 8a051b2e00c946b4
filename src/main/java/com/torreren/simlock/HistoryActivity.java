/*
 * Lists history records from the content URI in the launching intent, newest first, binding each
 * row's stamp and result columns into a list item through HistoryViewBinder.
 */
package com.torreren.simlock;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class HistoryActivity extends SubActivity {
	static final String TAG = HistoryActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		ListView lv = (ListView) findViewById(R.id.history_list_view);
		Intent intent = getIntent();
        Uri url = intent.getData();
        DebugLog.debug(TAG, "Viewing: " + url);
        // The filter drops only rows that are REGISTER_KEY actions with status 1 and keeps every
        // other row; sorting by _id descending puts the latest record first.
        Cursor c = getContentResolver().query(url, null, "(action!=\"com.torreren.simlock.REGISTER_KEY\") OR (status!=\"1\")", null, "_id DESC");
        // startManagingCursor ties the cursor to this activity's lifecycle, so it is deactivated
        // and closed along with the activity.
        startManagingCursor(c);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.history_list_item, c, new String[] { "stamp", "result" }, new int[] { R.id.history_date, R.id.history_message });
        adapter.setViewBinder(new HistoryViewBinder(this));
        lv.setAdapter(adapter);
	}
}
