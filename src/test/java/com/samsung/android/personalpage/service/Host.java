/*
 * Plays the device around the app: the constructor clears statics left in the shared sandbox,
 * installs proxy lock-settings and status-bar services, and adds the private storage volume.
 * service() builds PersonalPageService once per Host from the manifest and registers its onBind
 * binder for bindService. start, launch, press and type act as the system or the user, and each
 * ends in idle(), which runs the main looper, tears down finished screens and feeds any service
 * starts the app made back through start(). setting(), mode() and mounted() read the three places
 * where the private mode's state shows.
 */
package com.samsung.android.personalpage.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.internal.statusbar.IStatusBarService;
import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.privatemode.IPrivateModeClient;
import com.samsung.android.privatemode.IPrivateModeManager;
import com.samsung.android.privatemode.PrivateModeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Does the device's part: creates the service and the screens that the app starts, as the manifest
 * declares them, hands the service's local binder to the screens that bind it, and runs the main
 * looper.
 */
final class Host {
    /**
     * The manifest must route this action to the service, or start() fails; a second delivery
     * after turning on turns the mode off.
     */
    static final String ACTION_SHOW_DISCLAIMER =
            "com.samsung.android.personalpage.action.ACTION_SHOW_DISCLAIMER";

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    /**
     * Null until service() first runs, and start() depends on service() having set it; one service
     * instance lives for the whole Host.
     */
    private ServiceController<PersonalPageService> controller;
    /**
     * Pre-incremented for each delivered start, so the first startCommand gets id 1 and later ones
     * count up.
     */
    private int startId;
    /**
     * Read on every call to the lock-settings proxy: true makes each of its methods answer
     * CREDENTIAL_TYPE_PIN, false makes them answer CREDENTIAL_TYPE_NONE.
     */
    boolean screenLockSecure;
    /**
     * Keyed by status-bar slot: an entry exists from setIcon until removeIcon, and its value is
     * the visibility that was set last.
     */
    final Map<String, Boolean> statusIcons = new HashMap<>();
    /**
     * Screens that launch() opened and that have not finished yet; idleFor removes each one once
     * it is finishing.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    Host() {
        // One process's statics outlive a test in Robolectric's shared sandbox; a device would
        // start each run in a new process.
        ReflectionHelpers.setStaticField(PrivateModeManagerService.class, "mInstance", null);
        // A second Host in the same test clears these again, which is how tests imitate a
        // restarted process while the settings and files stay behind.
        ReflectionHelpers.setStaticField(PrivateModeManagerService.class, "mIsMountedPrivateStorage", false);
        // Both SecureProperties stores cache an sInstance, so clearing them makes the next access
        // build a new store.
        for (String store : new String[] {"NonSecureProperties", "SecureStorageProperties"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "com.samsung.android.personalpage.service.util.SecureProperties$" + store),
                    "sInstance", null);
        }
        // The value is written only when absent, so a setting left by an earlier Host in the same
        // test is kept.
        if (Settings.System.getString(resolver, "personal_mode_enabled") == null) {
            Settings.System.putInt(resolver, "personal_mode_enabled", 0);
        }
        // The device's services, as far as the app uses them: the lock settings know the kind of
        // screen lock, the status bar shows icons, and the private volume is in the volume list.
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                deviceService(ILockSettings.class, (method, args) -> screenLockSecure
                        ? LockPatternUtils.CREDENTIAL_TYPE_PIN : LockPatternUtils.CREDENTIAL_TYPE_NONE));
        // Icon calls are recorded in statusIcons, so tests can see what the status bar would show.
        ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class,
                deviceService(IStatusBarService.class, (method, args) -> {
                    if (method.equals("setIcon")) {
                        statusIcons.put((String) args[0], true);
                    } else if (method.equals("setIconVisibility") && statusIcons.containsKey(args[0])) {
                        statusIcons.put((String) args[0], (Boolean) args[1]);
                    } else if (method.equals("removeIcon")) {
                        statusIcons.remove(args[0]);
                    }
                    // Every status-bar method is treated as returning nothing.
                    return null;
                }));
        // The volume is registered as unmounted at /storage/Private, which is the path
        // ServiceLifeTest expects in the media broadcasts.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "private", new File("/storage/Private"), "Private", UserHandle.SYSTEM, "unmounted").build());
    }

    /**
     * Sends every interface method to calls by name alone, without the proxy or the parameter
     * types, so overloads share one answer.
     */
    private <T> T deviceService(Class<T> type, BiFunction<String, Object[], Object> calls) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> calls.apply(method.getName(), args)));
    }

    /** The service, created as the manifest declares it the first time something needs it. */
    PersonalPageService service() {
        if (controller == null) {
            Intent start = new Intent(app, PersonalPageService.class);
            // Fails when the manifest stops declaring the service, instead of creating it
            // regardless.
            if (app.getPackageManager().resolveService(start, 0) == null) {
                throw new AssertionError("the manifest declares no PersonalPageService");
            }
            // Only onCreate runs here; onStartCommand runs only through start().
            controller = Robolectric.buildService(PersonalPageService.class, start).create();
            // Registers the binder once, so a bindService call from the app reaches this same
            // service.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PersonalPageService.class), controller.get().onBind(start));
        }
        return controller.get();
    }

    /** Delivers an intent that the manifest routes to the service, and runs what it queues. */
    PersonalPageService start(Intent intent) {
        // The intent must resolve through the manifest before the service is created, so an action
        // the manifest does not route is reported.
        if (app.getPackageManager().resolveService(intent, 0) == null) {
            throw new AssertionError("the manifest does not route " + intent);
        }
        service();
        // withIntent sets the intent that onStartCommand receives, with flags 0 and the next start
        // id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // This can call start() again through idleFor when the service started itself, so nested
        // starts are delivered before this returns.
        idle();
        return controller.get();
    }

    /** Binds an app to the service, as bindService does, and gives it the service's binder. */
    IBinder bind(Intent intent) {
        // Calls onBind directly on every bind, so there is no ServiceConnection and the binder is
        // returned at once.
        return service().onBind(intent);
    }

    /** A move-to-private app that binds the service, holding its permission, and hears the states. */
    final class Client extends IPrivateModeClient.Stub {
        /**
         * States appear in the order the callbacks arrived; the extra argument is dropped.
         */
        final List<Integer> states = new ArrayList<>();
        final IPrivateModeManager manager;

        Client() {
            // The permission is granted before binding; a test can deny it afterwards and see
            // registerClient throw SecurityException.
            shadowOf(app).grantPermissions(Manifest.permission.LAUNCH_PERSONAL_PAGE_SERVICE);
            // The cast holds because onBind returns the manager object itself in this process; the
            // dump tests cast it further.
            manager = (IPrivateModeManager) bind(new Intent("com.example.files.MOVE_TO_PRIVATE"));
        }

        @Override
        public void onStateChange(int state, int extra) {
            states.add(state);
        }

        IBinder register(String packageName) throws RemoteException {
            Bundle info = new Bundle();
            info.putString("package_name", packageName);
            // The token is null when the service refuses the registration, and the idle lets the
            // dialog that a registration opens come up.
            IBinder token = manager.registerClient(this, info);
            idle();
            return token;
        }

        /** Registers, confirms the turn-on dialog and types the saved PIN 1357. */
        IBinder mount(String packageName) throws RemoteException {
            // The credential must be saved before registering, the positive button starts the PIN
            // screen, and launch() opens that screen for the PIN to be typed.
            saveCredential(3, "pin", "1357");
            IBinder token = register(packageName);
            press(DialogInterface.BUTTON_POSITIVE);
            type(launch(), "1357");
            return token;
        }
    }

    /**
     * Clicks on the most recent dialog, which must be an AlertDialog with that button, then idles
     * so its handler runs.
     */
    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    PersonalPageService showDisclaimer() {
        return start(new Intent(ACTION_SHOW_DISCLAIMER));
    }

    /**
     * Runs the main looper, closes the screens that finished, and delivers the intents that the app
     * started its service with.
     */
    void idle() {
        // Each call advances the clock by 300 ms, so delayed posts due within that time also run.
        idleFor(Duration.ofMillis(300));
    }

    void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Robolectric does not tear down a finishing activity, so each one is removed from the
        // list before it is paused, stopped and destroyed.
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> screen = it.next();
            if (screen.get().isFinishing()) {
                it.remove();
                screen.pause().stop().destroy();
            }
        }
        // getNextStartedService consumes each intent, and the loop runs until none is left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            start(started);
        }
    }

    /** Opens the screen that the app last asked for, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch() {
        // Consumes the next started activity; the lookup below needs one, so calling this when
        // nothing was started fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The class comes from the manifest's resolution of the intent, so an intent that the
        // manifest does not route fails here.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() runs create, start and resume, and the screen receives the intent the app sent.
        ActivityController<?> screen = Robolectric.buildActivity(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), name).asSubclass(Activity.class), intent).setup();
        screens.add(screen);
        idle();
        return (T) screen.get();
    }

    /** Saves a private-mode credential, as the Settings app does. */
    void saveCredential(int lockType, String kind, String value) {
        // For example, (3, "pin", "1357") writes personal_mode_lock_type = 3 to System and
        // private_mode_pin = 1357 to Secure.
        Settings.System.putInt(resolver, "personal_mode_lock_type", lockType);
        Settings.Secure.putString(resolver, "private_mode_" + kind, value);
    }

    void type(Activity screen, String entry) {
        EditText field = screen.findViewById(R.id.typingverifyEditText);
        field.setText(entry);
        // The DONE action submits the entry in the same way the keyboard would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    int setting() {
        // Returns -1 only when the setting is absent, which the constructor prevents by writing 0.
        return Settings.System.getInt(resolver, "personal_mode_enabled", -1);
    }

    static String mode() {
        // The tests read "0" after turning off, "1" after turning on, and "2" while a bound
        // client's turn-on is under way.
        return SystemProperties.get("sys.samsung.personalpage.mode");
    }

    boolean mounted() {
        return PrivateModeManager.isPrivateStorageMounted(app);
    }
}
