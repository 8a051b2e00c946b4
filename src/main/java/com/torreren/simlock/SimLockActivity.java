/*
 * Shared base for the app's screens, supplying the options menu and the handlers for about, help,
 * history, settings and close. It forces the overflow menu to appear by clearing a private
 * ViewConfiguration flag through reflection. It hides the entry for whichever screen is showing,
 * and the welcome screen gets no entries at all. A custom dialog menu can also be opened through
 * onShowCustomMenu.
 */
package com.torreren.simlock;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import java.lang.reflect.Field;

public class SimLockActivity extends BaseActivity
{
  
  private static final String TAG = SimLockActivity.class.getSimpleName();
  
  public void onAbout(MenuItem aItem)
  {
    Intent intent = new Intent(this, AboutActivity.class);
    startActivity(intent);
  }

  /**
   * Only this activity finishes; others in the task remain behind the home screen.
   */
  public void onClose(MenuItem aItem)
  {
    finish();

    // Move the launcher to the front.
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Pretend the device has no permanent MENU key so the overflow menu is shown.
    try 
    {
      ViewConfiguration config = ViewConfiguration.get(this);
      // Reaches a private field by name. Where it is missing, getDeclaredField throws and the
      // catch leaves the menu behaviour unchanged.
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

      if(menuKeyField != null) 
      {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    } 
    catch (Exception e) 
    {
      // no action required
    }

  }
  

  /**
   * The welcome screen gets the default behaviour with no inflated items.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu aMenu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    if (this instanceof WelcomeActivity)
    {
      return super.onCreateOptionsMenu(aMenu);
    }

    // Add a menu resource, depending of platform version. 
    if (Build.VERSION.SDK_INT < Integer.MAX_VALUE)
    {
      getMenuInflater().inflate(R.menu.sim_unlock, aMenu);
    }
    else
    {
      getMenuInflater().inflate(R.menu.sim_unlock_custom, aMenu);

      // Add a custom view, with listener, to top level menu item 

      MenuItem mainMenu = aMenu.findItem(R.id.main_menu);
      if (mainMenu != null)
      {
        View menuView = mainMenu.getActionView();
        if (menuView != null)
        {
          Button menuButton = (Button) menuView.findViewById(R.id.custom_menu_button);
          if(menuButton != null)
          {
            menuButton.setOnClickListener(new CustomMenuClickListener(this));
          }
        }
      }
    }

    return true;
  }

  public void onHelp(MenuItem aItem)
  {
    Intent intent = new Intent(this, HelpActivity.class);
    startActivity(intent);
  }

  public void onHistory(MenuItem aItem)
  {
    // Opens HistoryActivity explicitly, with the history provider's content URI as data.
    Intent intent = new Intent(Intent.ACTION_VIEW, HistoryProvider.HISTORY_CONTENT_URI, this, HistoryActivity.class);
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch (keyCode)
    {
      // The key still goes to the superclass afterwards, so the default menu handling runs as
      // well.
      case KeyEvent.KEYCODE_MENU:
      {
        if (Build.VERSION.SDK_INT >= Integer.MAX_VALUE)
        {      
          DebugLog.debug(TAG, "Device menu button pressed. Open custom options menu.");
          onShowCustomMenu(null);
        }
        break;
      }  
      default:
        break;
    }
    
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu aMenu)
  {
    // Returning true keeps the menu showable after the current screen's own entry is hidden. On
    // the help screen, for example, only the help item disappears.
    if (Build.VERSION.SDK_INT < Integer.MAX_VALUE)
    {
      if (this instanceof HistoryActivity)
      {
        MenuItem menuItem = aMenu.findItem(R.id.action_history);
        if (menuItem != null)
        {
          menuItem.setVisible(false);
        }
      }
      else if (this instanceof HelpActivity)
      {
        MenuItem menuItem = aMenu.findItem(R.id.action_help);
        if (menuItem != null)
        {
          menuItem.setVisible(false);
        }
      }
      else if (this instanceof AboutActivity)
      {
        MenuItem menuItem = aMenu.findItem(R.id.action_about);
        if (menuItem != null)
        {
          menuItem.setVisible(false);
        }
      }
      else if (this instanceof WelcomeActivity)
      {
        // Hide everything.
        MenuItem menuItem = aMenu.findItem(R.id.action_history);
        if (menuItem != null)
        {
          menuItem.setVisible(false);
        }
        MenuItem menuItem2 = aMenu.findItem(R.id.action_help);
        if (menuItem2 != null)
        {
          menuItem2.setVisible(false);
        }
        menuItem2 = aMenu.findItem(R.id.action_about);
        if (menuItem2 != null)
        {
          menuItem2.setVisible(false);
        }
      }
      return true;
    }
    return super.onPrepareOptionsMenu(aMenu);
  }
  
  public void onResetSlb(MenuItem aItem)
  {
    // Slb reset is currently not in use.
  }

  public void onSettings(MenuItem aItem)
  {
    Intent intent = new Intent(this, SettingsActivity.class);
    startActivity(intent);
  }
  
  /**
   * The view argument is ignored, so callers may pass null.
   */
  public void onShowCustomMenu(View aView)
  {
    DialogFragment customMenu = new CustomMenuDialogFragment();
    customMenu.show(getFragmentManager(), null);
  }

  
}
