/*
 * Permissions the welcome screen requires before moving on; only phone-state access.
 */
package com.torreren.simlock;

import android.Manifest;

public class Permissions
{
  public static final String[] MANDATORY_PERMISSIONS = new String[] {
    Manifest.permission.READ_PHONE_STATE
  };
}
