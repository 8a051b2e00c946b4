/*
 * Shows the app's name, version and what it does.
 */
package com.torreren.simlock;

import android.os.Bundle;

public class AboutActivity extends SubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
