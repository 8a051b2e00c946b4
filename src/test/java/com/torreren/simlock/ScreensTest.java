/*
 * Builds each screen and dialog with Robolectric, presses its buttons or menu entries, and checks
 * the views, the started activities and services, prefs and reboot reasons that follow. setUp
 * grants READ_PHONE_STATE, which screens other than WelcomeActivity expect; tests that need it
 * denied revoke it first. An unlock request is answered by sending to the ResultReceiver carried
 * in the started service intent under key-receiver, with a result code such as 4 or 6 and a bundle
 * naming the action and either a result string or a history row URI. historyRow inserts those rows
 * through HistoryProvider, and the result screens read them back from their intent data.
 */
package com.torreren.simlock;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each screen and dialog opens with its layout and does what its buttons and menus offer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted by default because the other screens send the user back to WelcomeActivity and
        // finish when it is missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String nextActivity() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // started activities in order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * until is left unset and so stays null; stamp 0 is the epoch, which the history test formats
     * to check the date column.
     */
    private Uri historyRow(String action, int status, String result) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("status", status);
        values.put("result", result);
        values.put("stamp", 0L);
        // Returns the new row's URI, the table URI plus its id, which result screens take as their
        // intent data.
        return app.getContentResolver().insert(HistoryProvider.HISTORY_CONTENT_URI, values);
    }

    @Test
    public void welcomeAsksForThePermissionThenOffersContinue() {
        // With the permission denied, creating the welcome screen requests it and keeps the
        // continue view hidden.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, welcome.findViewById(R.id.proceed_view).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Request code 100 with grant result 0, PERMISSION_GRANTED, and the permission now granted
        // reveals the continue view beside a cancel button.
        welcome.onRequestPermissionsResult(100, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { 0 });
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.proceed_view).getVisibility());
        assertEquals(app.getString(R.string.welcome_button_cancel), text(welcome.findViewById(R.id.cancel_button)));
    }

    @Test
    public void aDenialOffersRetryOrTheAppDetails() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        String[] permissions = { Manifest.permission.READ_PHONE_STATE };

        // While a rationale is to be shown, a denial (-1, PERMISSION_DENIED) swaps the text for
        // the denied message and offers retry; pressing retry issues a new request object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        welcome.onRequestPermissionsResult(100, permissions, new int[] { -1 });
        assertEquals(app.getString(R.string.welcome_button_retry), text(welcome.findViewById(R.id.retry_button)));
        assertEquals(app.getString(R.string.message_permission_read_phone_state_denied), text(welcome.findViewById(R.id.welcome_text)));
        Object firstRequest = shadowOf(welcome).getLastRequestedPermission();
        welcome.findViewById(R.id.retry_button).performClick();
        assertNotSame(firstRequest, shadowOf(welcome).getLastRequestedPermission());

        // Without a rationale the same button turns into a link to this package's application
        // details settings, and pressing it opens them.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        welcome.onRequestPermissionsResult(100, permissions, new int[] { -1 });
        assertEquals(app.getString(R.string.welcome_button_app_details), text(welcome.findViewById(R.id.retry_button)));
        welcome.findViewById(R.id.retry_button).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    @Test
    public void otherScreensGoBackToWelcomeWithoutThePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        // Without the permission the unlock screen starts WelcomeActivity and finishes itself.
        assertEquals(WelcomeActivity.class.getName(), nextActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aLaterLaunchSkipsToTheUnlockScreenOrTheSuccessScreenBeforeTheRestart() {
        // A registered key makes welcome skip ahead to the unlock screen; a permanent unlock still
        // awaiting its restart sends it to the success screen instead.
        SimLockPrefs.setKeyRegistered(app);
        Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(SimUnlockActivity.class.getName(), nextActivity());

        SimLockPrefs.setPermanentlyUnlocked(app);
        SimLockPrefs.setPendingUnlock(app, true);
        Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(UnlockSucceededActivity.class.getName(), nextActivity());
    }

    @Test
    public void unlockScreenShowsLockedTemporaryAndPermanentStates() {
        // Fresh prefs mean locked: no status text, and both the temporary and the permanent option
        // are offered.
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.textViewDeviceNotReady).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewTemporaryUnlock).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewPermanentUnlock).getVisibility());

        // A temporary unlock a minute ahead shows the stored message in the status text and hides
        // the temporary option and the permanent read-more link.
        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() + 60000);
        SimLockPrefs.setUnlockMessage(app, "unlocked until tomorrow");
        screen = Robolectric.setupActivity(SimUnlockActivity.class);
        assertEquals("unlocked until tomorrow", text(screen.findViewById(R.id.textViewDeviceNotReady)));
        assertEquals(View.GONE, screen.findViewById(R.id.viewTemporaryUnlock).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.perm_unlock_read_more).getVisibility());

        // Permanent status shows the permanent title and hides the permanent option.
        SimLockPrefs.setPermanentlyUnlocked(app);
        screen = Robolectric.setupActivity(SimUnlockActivity.class);
        assertEquals(app.getString(R.string.title_unlocked_permanent), text(screen.findViewById(R.id.textViewDeviceNotReady)));
        assertEquals(View.GONE, screen.findViewById(R.id.viewPermanentUnlock).getVisibility());
    }

    @Test
    public void anExpiredTemporaryUnlockIsResetToLocked() {
        // An end 1 ms in the past has expired by the time the screen opens, so it writes status 0,
        // locked, and shows no status text.
        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() - 1);
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        assertEquals(0, SimLockPrefs.getUnlockStatus(app));
        assertEquals(View.GONE, screen.findViewById(R.id.textViewDeviceNotReady).getVisibility());
    }

    @Test
    public void unlockScreenShowsTheNewStateWhenStartedAgain() {
        ActivityController<SimUnlockActivity> controller = Robolectric.buildActivity(SimUnlockActivity.class).setup();
        SimUnlockActivity screen = controller.get();
        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() + 60000);
        SimLockPrefs.setUnlockMessage(app, "unlocked until tomorrow");
        // The pause, stop, restart and resume cycle must refresh the views from prefs on the same
        // activity object, without recreating it.
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewDeviceNotReady).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.viewTemporaryUnlock).getVisibility());

        // Expiring the unlock and cycling again brings the temporary option back.
        SimLockPrefs.setUnlockExpirationTime(app, System.currentTimeMillis() - 1);
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewTemporaryUnlock).getVisibility());
    }

    @Test
    public void readMoreDialogsDescribeEachOption() {
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        // Opening the permanent dialog dismisses the temporary one, so only one read-more dialog
        // is shown at a time.
        screen.onReadMoreTemporary(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_more_temporary_description), text(dialog.findViewById(R.id.description)));
        screen.onReadMorePermanent(null);
        assertFalse(dialog.isShowing());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_more_permanent_title), text(dialog.findViewById(R.id.subtitle)));
    }

    @Test
    public void anUnlockShowsTheProcessingDialogAndItsResultScreen() {
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        // The processing dialog is posted, hence the idle before reading its message.
        screen.onPartialUnlock(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog processing = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.partial_unlock_message), text(processing.findViewById(R.id.process_msg)));

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.torreren.simlock.PARTIAL_UNLOCK", request.getAction());
        android.os.Bundle data = new android.os.Bundle();
        data.putString("key-action", request.getAction());
        // Code 6 with a history row URI is expected to close the processing dialog and open the
        // failure screen, which shows the row's result column.
        data.putParcelable("key-result-uri", historyRow(request.getAction(), 6, "refused"));
        ((android.os.ResultReceiver) request.getParcelableExtra("key-receiver")).send(6, data);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(processing.isShowing());
        Intent failed = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockFailedActivity.class.getName(), failed.getComponent().getClassName());
        ActivityController<UnlockFailedActivity> failure = Robolectric.buildActivity(UnlockFailedActivity.class, failed).setup();
        UnlockFailedActivity shown = failure.get();
        // Recreating must neither finish the first instance nor lose the message the new one loads
        // from the row.
        failure.recreate();
        assertFalse(shown.isFinishing());
        assertEquals("refused", text(failure.get().findViewById(R.id.textViewUnlockFailedMessage)));
    }

    @Test
    public void aProgressDialogRestoredByAConfigurationChangeIsDismissedByTheResult() {
        ActivityController<SimUnlockActivity> controller = Robolectric.buildActivity(SimUnlockActivity.class).setup();
        controller.get().onPermanentUnlock(null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedService();
        // The activity is recreated while the request is in flight; the result sent afterwards
        // must still dismiss the restored dialog, not only the one shown before.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog processing = ShadowDialog.getLatestDialog();
        assertTrue(processing.isShowing());
        // Code 6 with only the action and no row URI still closes the dialog.
        android.os.Bundle data = new android.os.Bundle();
        data.putString("key-action", request.getAction());
        ((android.os.ResultReceiver) request.getParcelableExtra("key-receiver")).send(6, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(processing.isShowing());

        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Continue on the welcome screen starts a request as well; after recreating welcome, code
        // 4 with key-result-string closes the dialog and shows that string in the welcome text.
        welcome.get().onContinue(welcome.get().findViewById(R.id.proceed_view));
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(app).getNextStartedService();
        WelcomeActivity before = welcome.get();
        welcome.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(before.isFinishing());
        processing = ShadowDialog.getLatestDialog();
        // The same bundle is reused, so its action is overwritten with the welcome request's
        // action before sending.
        data.putString("key-action", request.getAction());
        data.putString("key-result-string", "refused");
        ((android.os.ResultReceiver) request.getParcelableExtra("key-receiver")).send(4, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(processing.isShowing());
        assertEquals("refused", text(welcome.get().findViewById(R.id.welcome_text)));
    }

    @Test
    public void resetSlbIsRefusedInLocalMode() {
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        // With local messages on, reset starts no service; with them off, the RESET_SLB action is
        // started.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_local_messages", true).commit();
        screen.onResetSlb(null);
        assertNull(shadowOf(app).getNextStartedService());

        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_local_messages", false).commit();
        screen.onResetSlb(null);
        assertEquals("com.torreren.simlock.RESET_SLB", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void successScreenRestartsNowOrPostsTheRestartNotification() {
        // A row with status 1 for a temporary unlock; the success screen shows its result text as
        // the message.
        Uri row = historyRow("com.torreren.simlock.TEMPORARY_UNLOCK", 1, "unlocked until tomorrow");
        UnlockSucceededActivity screen = Robolectric.buildActivity(UnlockSucceededActivity.class,
                new Intent(Intent.ACTION_VIEW, row, app, UnlockSucceededActivity.class)).setup().get();
        assertEquals("unlocked until tomorrow", text(screen.findViewById(R.id.textViewUnlockSucceededMessage)));

        // Restart later replaces the description with the restart-needed text, hides its own
        // button and starts a service request that posts notification 2 with a restart-now action.
        screen.onRestartLater(null);
        assertEquals(app.getString(R.string.textview_restart_needed), text(screen.findViewById(R.id.textViewUnlockSucceededDescription)));
        assertEquals(View.GONE, screen.findViewById(R.id.buttonRestartLater).getVisibility());
        Intent reminder = shadowOf(app).getNextStartedService();
        Robolectric.setupService(SimLockService.class).onHandleIntent(reminder);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.button_restart_now), notification.actions[0].title.toString());

        // Running that action's saved intent through the service reboots once; restart now on the
        // screen reboots a second time and finishes the screen.
        Intent restart = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.setupService(SimLockService.class).onHandleIntent(restart);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(pm).getRebootReasons().size());

        screen.onRestartNow(null);
        assertEquals(2, shadowOf(pm).getRebootReasons().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultScreensKeepTheirTextsWhenTheRowIsGone() {
        // Id 999 names no row, so both result screens open on an empty cursor: the failure message
        // stays empty and restart later stays visible.
        Uri gone = android.content.ContentUris.withAppendedId(HistoryProvider.HISTORY_CONTENT_URI, 999);
        UnlockFailedActivity failure = Robolectric.buildActivity(UnlockFailedActivity.class,
                new Intent(Intent.ACTION_VIEW, gone, app, UnlockFailedActivity.class)).setup().get();
        assertEquals("", text(failure.findViewById(R.id.textViewUnlockFailedMessage)));
        UnlockSucceededActivity success = Robolectric.buildActivity(UnlockSucceededActivity.class,
                new Intent(Intent.ACTION_VIEW, gone, app, UnlockSucceededActivity.class)).setup().get();
        assertEquals(View.VISIBLE, success.findViewById(R.id.buttonRestartLater).getVisibility());
    }

    @Test
    public void historyListsRowsNewestFirstWithoutRegistrations() {
        // Of these four rows the registration with status 1 and an empty result is left out, while
        // the registration with status 4 is listed with its result text.
        historyRow("com.torreren.simlock.REGISTER_KEY", 1, "");
        historyRow("com.torreren.simlock.PERMANENT_UNLOCK", 1, "first");
        historyRow("com.torreren.simlock.REGISTER_KEY", 4, "no network");
        historyRow("com.torreren.simlock.TEMPORARY_UNLOCK", 6, null);
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(Intent.ACTION_VIEW, HistoryProvider.HISTORY_CONTENT_URI, app, HistoryActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.history_list_view);

        assertEquals(3, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // The newest row, status 6 with a null result, shows the failed-unlock title in place of a
        // message, and its stamp of 0 is formatted with the list's date pattern.
        assertEquals(app.getString(R.string.title_unlock_failed), text(newest.findViewById(R.id.history_message)));
        assertEquals(android.text.format.DateFormat.format("hh:mm aa MM/dd/yyyy", 0L).toString(),
                text(newest.findViewById(R.id.history_date)));
        assertEquals("no network", text(list.getAdapter().getView(1, null, list).findViewById(R.id.history_message)));
        assertEquals("first", text(list.getAdapter().getView(2, null, list).findViewById(R.id.history_message)));
    }

    @Test
    public void helpShowsTheAssetAndBackStepsThroughItsPages() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        WebView web = help.findViewById(R.id.webViewHelp);
        assertEquals("file:///android_asset/" + app.getString(R.string.help_file_asset), shadowOf(web).getLastLoadedUrl());
        // Loading an anchor adds a history entry; back then steps to the previous page instead of
        // finishing, leaving nothing further to go back to.
        web.loadUrl("file:///android_asset/help.html#unlock");

        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(web.canGoBack());
        assertFalse(help.isFinishing());
    }

    @Test
    public void aboutScreenOpensFromTheMenu() {
        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        screen.onAbout(null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The about layout puts its text view as the first child of the content frame.
        assertEquals(app.getString(R.string.about_text), text(((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)));
    }

    /**
     * Mirrors how the framework shows a menu: prepare runs only when create returns true, and
     * hidden items are skipped, so a screen with no menu yields an empty list.
     */
    private static java.util.List<String> visibleItems(SimLockActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        java.util.List<String> titles = new java.util.ArrayList<>();
        if (activity.onCreateOptionsMenu(menu)) {
            activity.onPrepareOptionsMenu(menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void optionsMenuHidesTheShownScreensEntry() {
        // The unlock screen shows all six entries in this order; each sub screen hides its own
        // entry, and welcome shows none.
        assertEquals(java.util.Arrays.asList("About", "Help", "History", "Settings", "Reset SIM lock", "Close"),
                visibleItems(Robolectric.setupActivity(SimUnlockActivity.class)));
        assertFalse(visibleItems(Robolectric.setupActivity(HelpActivity.class)).contains("Help"));
        assertFalse(visibleItems(Robolectric.setupActivity(AboutActivity.class)).contains("About"));
        assertTrue(visibleItems(Robolectric.setupActivity(WelcomeActivity.class)).isEmpty());

        SimUnlockActivity screen = Robolectric.setupActivity(SimUnlockActivity.class);
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.action_history)).click();
        // History opens with the table URI as its data.
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(HistoryProvider.HISTORY_CONTENT_URI, history.getData());
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.action_settings)).click();
        // Settings is expected to finish as soon as it is built.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().isFinishing());
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.action_close)).click();
        // Close finishes the screen that owns the menu.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customMenuDialogOpensEntriesAndCloses() {
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(Intent.ACTION_VIEW, HistoryProvider.HISTORY_CONTENT_URI, app, HistoryActivity.class)).setup().get();
        screen.onShowCustomMenu(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // On the history screen the custom menu hides history and settings; choosing help starts
        // HelpActivity and dismisses the menu.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_history).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_settings).getVisibility());
        menu.findViewById(R.id.menu_help_button).performClick();
        assertEquals(HelpActivity.class.getName(), nextActivity());
        assertFalse(menu.isShowing());

        screen.onShowCustomMenu(null);
        shadowOf(Looper.getMainLooper()).idle();
        menu = ShadowDialog.getLatestDialog();
        // Tapping the background outside the entries dismisses the menu, and exit finishes the
        // screen itself.
        menu.findViewById(R.id.dialog_background).performClick();
        assertFalse(menu.isShowing());

        screen.onShowCustomMenu(null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_exit).performClick();
        assertTrue(screen.isFinishing());
    }
}
