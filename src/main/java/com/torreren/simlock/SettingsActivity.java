/*
 * Closes itself as soon as it is created, so launching it shows no screen.
 */
package com.torreren.simlock;

import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity
    extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
