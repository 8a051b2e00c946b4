/*
 * The app's stored state, in the default SharedPreferences. One unlock status: 0 locked,
 * 1 temporarily unlocked (set by storing the unlock's end time), 2 permanently unlocked. The
 * pending unlock is the reboot an unlock requires; BootReceiver clears it at the first boot after
 * the unlock.
 */
package com.torreren.simlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SimLockPrefs {

    /**
     * Keys in the default preferences file; renaming one leaves the value stored under the old
     * name unread, and every accessor reads its default instead.
     */
    private static final String UNLOCK_STATUS = "unlock_status";
    private static final String PENDING_UNLOCK = "pending_unlock";
    private static final String PENDING_REBOOT = "pending_reboot";
    private static final String KEY_REGISTERED = "key_registered";
    private static final String UNLOCK_MESSAGE = "unlock_message";
    private static final String UNLOCK_EXPIRATION_TIME = "unlock_expiration_time";
    private static final String EXPIRE_REMINDER_SHOWN = "expire_reminder_shown";

    /**
     * Values of UNLOCK_STATUS; an absent key reads as LOCKED, so a fresh install counts as locked.
     */
    private static final int LOCKED = 0;
    private static final int TEMPORARILY_UNLOCKED = 1;
    private static final int PERMANENTLY_UNLOCKED = 2;

    private SimLockPrefs() {
    }

    /**
     * Each accessor fetches the default preferences afresh; writes use apply, which updates the
     * in-memory values at once and persists in the background, so a read straight after a set
     * already sees the new value.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getUnlockStatus(Context context) {
        return prefs(context).getInt(UNLOCK_STATUS, LOCKED);
    }

    public static void setLocked(Context context) {
        prefs(context).edit().putInt(UNLOCK_STATUS, LOCKED).apply();
    }

    public static void setPermanentlyUnlocked(Context context) {
        prefs(context).edit().putInt(UNLOCK_STATUS, PERMANENTLY_UNLOCKED).apply();
    }

    public static boolean isPermanentlyUnlocked(Context context) {
        return getUnlockStatus(context) == PERMANENTLY_UNLOCKED;
    }

    public static boolean isTemporarilyUnlocked(Context context) {
        return getUnlockStatus(context) == TEMPORARILY_UNLOCKED;
    }

    /**
     * True for both temporary and permanent status, false only for LOCKED.
     */
    public static boolean hasUnlockResult(Context context) {
        return getUnlockStatus(context) != LOCKED;
    }

    /**
     * Stores a temporary unlock's end, which makes the status temporary and lets its expiry
     * reminder be shown again.
     */
    public static void setUnlockExpirationTime(Context context, long time) {
        // One editor writes all three keys together, so no reader sees the new end time beside an
        // old status or a reminder flag left from the previous unlock.
        prefs(context).edit().putLong(UNLOCK_EXPIRATION_TIME, time).putInt(UNLOCK_STATUS, TEMPORARILY_UNLOCKED)
                .putBoolean(EXPIRE_REMINDER_SHOWN, false).apply();
    }

    public static long getUnlockExpirationTime(Context context) {
        // Reads 0 when no end was ever stored; setLocked and setPermanentlyUnlocked change only
        // the status, so an older end time stays readable after them.
        return prefs(context).getLong(UNLOCK_EXPIRATION_TIME, 0);
    }

    public static boolean isExpireReminderShown(Context context) {
        return prefs(context).getBoolean(EXPIRE_REMINDER_SHOWN, false);
    }

    public static void setExpireReminderShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(EXPIRE_REMINDER_SHOWN, shown).apply();
    }

    public static void setUnlockMessage(Context context, String message) {
        prefs(context).edit().putString(UNLOCK_MESSAGE, message).apply();
    }

    public static String getUnlockMessage(Context context) {
        // Null until a message has been stored.
        return prefs(context).getString(UNLOCK_MESSAGE, null);
    }

    public static void setPendingUnlock(Context context, boolean pending) {
        prefs(context).edit().putBoolean(PENDING_UNLOCK, pending).apply();
    }

    public static boolean hasPendingUnlock(Context context) {
        return prefs(context).getBoolean(PENDING_UNLOCK, false);
    }

    /**
     * Defined only as the absence of the pending flag, so it is also true when no unlock was ever
     * recorded.
     */
    public static boolean hasRestartedSinceUnlock(Context context) {
        return !hasPendingUnlock(context);
    }

    public static void setPendingReboot(Context context, boolean pending) {
        prefs(context).edit().putBoolean(PENDING_REBOOT, pending).apply();
    }

    public static boolean hasPendingReboot(Context context) {
        return prefs(context).getBoolean(PENDING_REBOOT, false);
    }

    /**
     * Nothing here clears the flag; once set it reads true for as long as the preferences are
     * kept.
     */
    public static void setKeyRegistered(Context context) {
        prefs(context).edit().putBoolean(KEY_REGISTERED, true).apply();
    }

    public static boolean isKeyRegistered(Context context) {
        return prefs(context).getBoolean(KEY_REGISTERED, false);
    }
}
