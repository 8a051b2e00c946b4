/*
 * Shows why an unlock failed by reading one row from the content URI in the launching intent and
 * putting its result text on screen. It finishes itself when stopped unless it is in multi-window
 * mode or changing its configuration.
 */
package com.torreren.simlock;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

public class UnlockFailedActivity extends SimLockActivity
{
    private static final String TAG = UnlockFailedActivity.class.getSimpleName();

    private void setTextViewText(int resourceId, String text) {
        TextView textView = (TextView) findViewById(resourceId);
        textView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DebugLog.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_failed);
        Uri uri = getIntent().getData();
        Cursor cursor = null;
        try
        {
            // A null URI or a provider error is caught and printed, leaving the cursor null so the
            // screen keeps its layout defaults.
            cursor = getContentResolver().query(uri, null, null, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst())
        {
            // getColumnIndexOrThrow makes a missing column throw here rather than return -1.
            cursor.getString(cursor.getColumnIndexOrThrow("action"));

            String result = cursor.getString(cursor.getColumnIndexOrThrow("result"));
            cursor.getInt(cursor.getColumnIndexOrThrow("status"));

            // fill the content with data from db
            setTextViewText(R.id.textViewUnlockFailedMessage, result);

            Resources resources = getResources();

            // fill the screen
            setTextViewText(R.id.textViewUnlockFailedReason, resources.getString(R.string.title_unlock_failed));

            cursor.close();

        }
        else if (cursor != null)
        {
            // A cursor without the row, e.g. one that is gone, also keeps the layout defaults.
            cursor.close();
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        DebugLog.debug(TAG, "onStop()");
        // A configuration change brings a new instance, which reads the row again.
        boolean stop = !isChangingConfigurations();
        // isInMultiWindowMode exists from API 24; on older releases the activity always finishes
        // on stop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
          if(isInMultiWindowMode()){
              stop = false;
          }
        }
        if(stop){
          finish();
        }
    }

}
