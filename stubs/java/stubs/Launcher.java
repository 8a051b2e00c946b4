/*
 * Stand-in for the Android system's part (see STANDINS.md): under Robolectric it wires the other
 * stand-ins, sets the phone's IMEI and IMSI, launches WelcomeActivity as the home screen does and
 * plays the user's taps from -Dtaps, printing the screen after each step. setUpPhone is the same
 * wiring for the tests.
 */
package stubs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torreren.simlock.SimLockActivity;
import com.torreren.simlock.SimLockService;
import com.torreren.simlock.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PostingResultReceiver.class)
public class Launcher {
    public static final ComponentName AGENT = new ComponentName("com.gd.mobicore.pa",
            "com.gd.mobicore.pa.service.ProvisioningService");

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ServiceController<SimLockService> service;
    private int startId;
    private int toastsSeen;
    private int rebootsSeen;
    private Application app;
    private Intent permissionRequest;
    private Activity permissionAsker;
    private boolean atHome;

    /**
     * Sends a ResultReceiver's result as Android does, posted to the Handler it was made with when it
     * has one; Robolectric's own shadow calls onReceiveResult on the sending thread.
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(ResultReceiverReflector.class, real).send(resultCode, resultData);
        }
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }

    /** Adds the CA store, the phone's identities, the unlock server's URL and the agent. */
    public static ProvisioningAgent setUpPhone(Application app, String imei, String imsi, String serverUrl) {
        if (Security.getProvider("AndroidCAStoreStandIn") == null) {
            Security.addProvider(new CaStoreProvider());
        }
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(imei);
        shadowOf(telephony).setSubscriberId(imsi);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server_url", serverUrl).commit();
        ProvisioningAgent agent = new ProvisioningAgent(app);
        shadowOf(app).setComponentNameAndServiceForBindService(AGENT, agent);
        return agent;
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (UnlockHttpServer server = new UnlockHttpServer()) {
            setUpPhone(app, System.getProperty("imei", "356938035643809"),
                    System.getProperty("imsi", "310260000000001"), server.url());
            System.out.println("unlock server: " + server.url());
            launch();
            settle();
            print("start");
            String taps = System.getProperty("taps", "");
            for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                play(tap.trim());
                settle();
                print(tap.trim());
            }
        }
    }

    private void launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class));
    }

    private Activity current() {
        return atHome || stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void play(String tap) throws Exception {
        Activity activity = current();
        switch (tap) {
            case "allow":
                answerPermission(PackageManager.PERMISSION_GRANTED, true);
                return;
            case "deny":
                answerPermission(PackageManager.PERMISSION_DENIED, true);
                return;
            case "deny always":
                answerPermission(PackageManager.PERMISSION_DENIED, false);
                return;
            case "back":
                if (activity == null) {
                    return;
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case "reboot":
                reboot();
                return;
            case "alarm":
                AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                // AlarmManager fires an alarm only when its trigger time comes. This tap instead
                // takes the next scheduled alarm, cancels it and sends its PendingIntent at once,
                // whatever its time.
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
                if (alarm == null) {
                    System.out.println("(no alarm is set)");
                    return;
                }
                alarms.cancel(alarm.operation);
                alarm.operation.send();
                return;
            case "notification":
                Notification newest = null;
                for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                    if (newest == null || n.when >= newest.when) {
                        newest = n;
                    }
                }
                if (newest == null) {
                    System.out.println("(no notification is shown)");
                } else if (newest.actions != null && newest.actions.length > 0) {
                    // When the newest notification has actions, this always sends the first
                    // action's intent. On a device, tapping the notification body sends
                    // contentIntent even then.
                    newest.actions[0].actionIntent.send();
                } else {
                    newest.contentIntent.send();
                }
                return;
            case "dismiss":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            case "custom menu":
                if (activity == null) {
                    System.out.println("(no screen of the app is shown)");
                    return;
                }
                ((SimLockActivity) activity).onShowCustomMenu(null);
                return;
            case "expired":
                app.startService(new Intent("com.torreren.simlock.SHOW_EXPIRED_NOTIFICATION", null, app,
                        SimLockService.class));
                return;
            default:
                click(activity, tap);
        }
    }

    /** Answers the open permission request through its activity result, as the system's dialog does. */
    private void answerPermission(int result, boolean rationale) {
        if (permissionRequest == null) {
            System.out.println("(no permission request is open)");
            return;
        }
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(names[i]);
            }
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], rationale);
            results[i] = result;
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent request = permissionRequest;
        permissionRequest = null;
        shadowOf(permissionAsker).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null && activity != null) {
            view = find(activity.getWindow().getDecorView(), text);
        }
        if (view != null) {
            view.performClick();
            return;
        }
        MenuItem item = menuItem(activity, text);
        if (item != null) {
            ((org.robolectric.fakes.RoboMenuItem) item).click();
            return;
        }
        System.out.println("(nothing to tap named \"" + text + "\")");
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        if (activity != null && activity.onCreateOptionsMenu(menu)) {
            activity.onPrepareOptionsMenu(menu);
        }
        return menu;
    }

    private static MenuItem menuItem(Activity activity, String title) {
        RoboMenu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A real reboot ends the process and drops all alarms. Here the process, its static state and
     * scheduled alarms live on, and the shutdown and boot broadcasts are sent by hand. Only the
     * activity stack, dialogs and notifications are torn down.
     */
    private void reboot() {
        System.out.println("-- shutdown");
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        ShadowDialog.reset();
        notifications().cancelAll();
        System.out.println("-- boot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        settle();
        if (app.getPackageManager().getApplicationEnabledSetting(app.getPackageName())
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            System.out.println("(the app is disabled: the launcher no longer shows it)");
        } else {
            launch();
        }
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only activities of the app's own package are created. Any other start, the system's
        // permission screen and the home screen included, is printed and not run. A permission
        // request is held for answerPermission, and a home intent marks the device as at home.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("(opens outside the app: " + intent + ")");
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
                permissionAsker = current();
            } else if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                atHome = true;
            }
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            Activity previous = current();
            atHome = false;
            stack.add(controller);
            controller.setup();
            if (previous != null && !previous.isFinishing()) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (c.get() == previous) {
                        c.pause().stop();
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers started services and activities and drops finished screens until nothing moves. */
    private void settle() {
        // Stops after 20 rounds even if something still moves, so a cycle of starts cannot keep
        // the run going forever.
        for (int round = 0; round < 20; round++) {
            boolean moved = false;
            idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Only starts addressed to SimLockService are run. The service instance built on
                // the first start is reused for every later one and never destroyed here.
                if (!SimLockService.class.getName().equals(next.getComponent().getClassName())) {
                    continue; // a bind, answered by the agent stand-in
                }
                if (service == null) {
                    service = Robolectric.buildService(SimLockService.class).create();
                }
                service.withIntent(next).startCommand(0, ++startId);
                moved = true;
                idle();
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
                moved = true;
                idle();
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    stack.remove(i);
                    c.pause().stop().destroy();
                    if (i == stack.size() && i > 0 && !atHome) {
                        stack.get(i - 1).start().resume();
                    }
                    moved = true;
                }
            }
            // Robolectric's PowerManager only records reboot requests. Each new reason found here
            // is acted on with reboot().
            List<String> reasons = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
            if (reasons.size() > rebootsSeen) {
                System.out.println("(the device reboots: " + reasons.get(reasons.size() - 1) + ")");
                rebootsSeen = reasons.size();
                reboot();
                moved = true;
            }
            if (!moved) {
                return;
            }
        }
    }

    private void print(String step) {
        System.out.println();
        System.out.println("== after: " + step);
        Activity activity = current();
        if (activity == null) {
            System.out.println("screen: (home screen)");
        } else {
            System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            printViews(activity.getWindow().getDecorView(), "  ");
            StringBuilder items = new StringBuilder();
            RoboMenu menu = menu(activity);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.append(items.length() == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
                }
            }
            if (items.length() > 0) {
                System.out.println("  options menu: " + items);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.actions != null && n.actions.length > 0 ? " [" + n.actions[0].title + "]" : ""));
        }
    }

    private static void printViews(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.print(indent + "row:");
                printRow(adapter.getView(i, null, (ListView) view));
                System.out.println();
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(indent + (view instanceof Button ? "[" + text + "]" : text));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    private static void printRow(View view) {
        if (view instanceof TextView) {
            System.out.print(" " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRow(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
