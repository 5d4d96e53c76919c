package com.samsung.android.personalpage.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.privatemode.PrivateModeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Does the device's part: creates the service and the screens that the app starts, as the manifest
 * declares them, hands the service's local binder to the screens that bind it, and runs the main
 * looper.
 */
final class Host {
    static final String ACTION_SHOW_DISCLAIMER =
            "com.samsung.android.personalpage.action.ACTION_SHOW_DISCLAIMER";

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    private ServiceController<PersonalPageService> controller;
    private int startId;
    boolean screenLockSecure;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    Host() {
        // One process's statics outlive a test in Robolectric's shared sandbox; a device would
        // start each run in a new process.
        ReflectionHelpers.setStaticField(PrivateModeManagerService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PrivateModeManagerService.class, "mIsMountedPrivateStorage", false);
        for (String store : new String[] {"NonSecureProperties", "SecureStorageProperties"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "com.samsung.android.personalpage.service.util.SecureProperties$" + store),
                    "sInstance", null);
        }
        Settings.System.putInt(resolver, "personal_mode_enabled", 0);
        // The device's lock settings service: it knows only the kind of screen lock.
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                (ILockSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ILockSettings.class}, (proxy, method, args) -> {
                            if (!method.getName().equals("getCredentialType")) {
                                throw new UnsupportedOperationException(method.getName());
                            }
                            return screenLockSecure ? LockPatternUtils.CREDENTIAL_TYPE_PIN
                                    : LockPatternUtils.CREDENTIAL_TYPE_NONE;
                        }));
    }

    /** The service, created as the manifest declares it the first time something needs it. */
    PersonalPageService service() {
        if (controller == null) {
            Intent start = new Intent(app, PersonalPageService.class);
            if (app.getPackageManager().resolveService(start, 0) == null) {
                throw new AssertionError("the manifest declares no PersonalPageService");
            }
            controller = Robolectric.buildService(PersonalPageService.class, start).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PersonalPageService.class), controller.get().onBind(start));
        }
        return controller.get();
    }

    /** Delivers an intent that the manifest routes to the service, and runs what it queues. */
    PersonalPageService start(Intent intent) {
        if (app.getPackageManager().resolveService(intent, 0) == null) {
            throw new AssertionError("the manifest does not route " + intent);
        }
        service();
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
        return controller.get();
    }

    /** Binds an app to the service, as bindService does, and gives it the service's binder. */
    IBinder bind(Intent intent) {
        return service().onBind(intent);
    }

    PersonalPageService showDisclaimer() {
        return start(new Intent(ACTION_SHOW_DISCLAIMER));
    }

    /**
     * Runs the main looper, closes the screens that finished, and delivers the intents that the app
     * started its service with.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> screen = it.next();
            if (screen.get().isFinishing()) {
                it.remove();
                screen.pause().stop().destroy();
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            start(started);
        }
    }

    /** Opens the screen that the app last asked for, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        ActivityController<?> screen = Robolectric.buildActivity(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), name).asSubclass(Activity.class), intent).setup();
        screens.add(screen);
        idle();
        return (T) screen.get();
    }

    /** Saves a private-mode credential, as the Settings app does. */
    void saveCredential(int lockType, String kind, String value) {
        Settings.System.putInt(resolver, "personal_mode_lock_type", lockType);
        Settings.Secure.putString(resolver, "private_mode_" + kind, value);
    }

    void type(Activity screen, String entry) {
        EditText field = screen.findViewById(R.id.typingverifyEditText);
        field.setText(entry);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    int setting() {
        return Settings.System.getInt(resolver, "personal_mode_enabled", -1);
    }

    static String mode() {
        return SystemProperties.get("sys.samsung.personalpage.mode");
    }

    boolean mounted() {
        return PrivateModeManager.isPrivateStorageMounted(app);
    }
}
