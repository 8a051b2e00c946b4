/*
 * Presents the outcome of a successful unlock or SLB reset from a result row at the intent's data
 * URI. It picks the description from the action and from whether a reboot is needed, and offers
 * restart-now and restart-later handlers. Without a URI it goes straight to the restart-later
 * state, the same path a button takes through onRestartLater. That path clears the intent data and
 * asks SimLockService to show a restart reminder notification.
 */
package com.torreren.simlock;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UnlockSucceededActivity extends SimLockActivity
{
  private static final String TAG = UnlockSucceededActivity.class.getName();

  private void setTextViewText(int resourceId, String text)
  {
    TextView textView = (TextView) findViewById(resourceId);
    textView.setText(text);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_unlock_succeeded);
    Uri uri = getIntent().getData();
    if (uri != null) {
	    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	
	    // Defaults to true, so a missing extra counts as needing a reboot.
	    boolean rebootRequired = getIntent().getBooleanExtra("key-reboot-required", true);
	
	    if (cursor != null && cursor.moveToFirst())
	    {
	      Resources resources = getResources();
	
	      String action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
	      String result = cursor.getString(cursor.getColumnIndexOrThrow("result"));
	      DebugLog.debug(TAG, "Unlock message: " + result + " rebootRequired: " + rebootRequired);
	      // A null result keeps the layout's default message.
	      if (result != null)
	      {
	        setTextViewText(R.id.textViewUnlockSucceededMessage, result);
	      }
	
	      // When a reboot is needed and the action is not an SLB reset, no branch applies and the
	      // layout's description stays.
	      if (!rebootRequired)
	      {
	        if ("com.torreren.simlock.RESET_SLB".equals(action))
	        {
	          setTextViewText(R.id.textViewUnlockSucceededDescription, resources.getString(R.string.message_slb_reset_succeeded_restart_optional));
	        }
	        else
	        {
	          setTextViewText(R.id.textViewUnlockSucceededDescription, resources.getString(R.string.message_unlock_succeeded_restart_optional));
	        }
	      }
	      else if ("com.torreren.simlock.RESET_SLB".equals(action))
	      {
	        setTextViewText(R.id.textViewUnlockSucceededDescription, resources.getString(R.string.message_slb_reset_succeeded));
	      }
	
	      cursor.close();
	    }
	    else if (cursor != null)
	    {
	      // A cursor without the row, e.g. one that is gone, keeps the layout's texts.
	      cursor.close();
	    }
    }
    else {
    	onRestartLater(null);
    }
  }

  /**
   * Looks views up by id, so it needs the content view set in onCreate. It hides the restart-later
   * button so the reminder cannot be requested again from this screen.
   */
  public void onRestartLater(View v)
  {
    TextView message = (TextView) findViewById(R.id.textViewUnlockSucceededMessage);
    TextView description = (TextView) findViewById(R.id.textViewUnlockSucceededDescription);
    message.setText(R.string.textview_settings_not_applied);
    description.setText(R.string.textview_restart_needed);
    Button button = (Button) findViewById(R.id.buttonRestartLater);
    button.setVisibility(View.GONE);
    
    // Clear the unlock result from the intent.
    getIntent().setData(null);

    // Only the action is sent; SimLockService decides how the reminder is shown.
    Intent intent = new Intent("com.torreren.simlock.SHOW_RESTART_REMINDER_NOTIFICATION", null, this, SimLockService.class);
    startService(intent);
  }

  public void onRestartNow(View v)
  {
    // If the reboot is refused, DeviceUtils logs it and the activity still finishes.
    DeviceUtils.reboot(this, "SimLock: user action");
    finish();
  }
}
