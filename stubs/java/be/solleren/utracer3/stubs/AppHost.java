package be.solleren.utracer3.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import be.solleren.utracer3.BluetoothService;

/**
 * The Android host's part, which Robolectric leaves undone: Bluetooth switched on, one paired
 * device named "uTracer" answered by the {@link UTracer} stand-in, the BluetoothService created and
 * bound as Android does on bindService, and each activity that the app starts started. The tests
 * begin here; run by itself (see the README) it starts the manifest's launcher activity and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static final String ADDRESS = "00:06:66:4A:7B:01";
    public static UTracer uTracer;
    public static BluetoothService service;
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("uTracer");
        HashSet<BluetoothDevice> paired = new HashSet<>();
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);
        uTracer = UTracer.at(ADDRESS);
        started.clear();
        service = Robolectric.buildService(BluetoothService.class).create().get();
        // Android passes the binding Intent to onBind and binds each request; here onBind gets
        // null once, and every bind gets that one binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
    }

    /** Starts the activity of the launcher's intent, as a tap on the app's icon does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the app asked for last, or returns null where it asked for none. */
    public static Activity startNext() {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : startActivity(intent);
    }

    private static Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
            started.add(controller);
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the started activities that have finished, as Android does once they leave the screen. */
    public static void destroyFinished() {
        ShadowLooper.idleMainLooper();
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Bluetooth switched off, with the broadcast that Android sends then. */
    public static void switchBluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Only STATE_OFF is broadcast, without EXTRA_PREVIOUS_STATE; Android first broadcasts
        // STATE_TURNING_OFF and puts the previous state on both.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() {
        start();
        Activity launcher = launch();
        System.out.println("\n" + launcher.getTitle());
        print(launcher.getWindow().getDecorView(), "  ");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null) {
            System.out.println("and opens " + next.getComponent().getShortClassName() + " on top");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + String.valueOf(list.getItemAtPosition(i)).replace("\n", " "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
