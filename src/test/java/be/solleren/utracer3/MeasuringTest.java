/*
 * Drives the app's screens through AppHost from the launcher on. A tap on the first paired device
 * connects and starts the initializing screen, 3.8 s of clock brings up the test screen, and a 6.3
 * V heater run of 10 s readies it for measuring. Each step advances Robolectric's main looper with
 * runFor while the service's listening thread reads replies on a real thread. The tests check
 * stored preferences, field errors, toasts, dialogs and whether a screen finishes, always starting
 * from the same calibrated preferences.
 */
package be.solleren.utracer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import be.solleren.utracer3.stubs.AppHost;

/** The measuring screens from the launcher on, with the uTracer stand-in at the far end of the socket. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {

    /**
     * All calibration factors at 1.0 keep readings at the raw conversion. calibrationDone true
     * keeps the launcher from opening the intro first. is300 true keeps the 300 V limit that
     * quickTestChecksItsFields relies on.
     */
    @Before
    public void calibratedHost() {
        SharedPreferences.Editor saved = saved().edit();
        for (String factor : new String[]{"va", "vs", "ia", "is", "vsupp", "vgrid40", "vsat", "vgrid4", "vgridsat"}) {
            saved.putFloat(factor, 1.0f);
        }
        saved.putBoolean("is300", true).putBoolean("calibrationDone", true).commit();
        AppHost.start();
    }

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedData", 0);
    }

    /**
     * Runs the app's delays on Robolectric's clock. Before each step the listening worker gets the
     * characters the uTracer has sent, until it has ended or sleeps with nothing left to read.
     */
    private static void runFor(long ms) throws Exception {
        // Time moves in 100 ms steps: 3800 ms is 38 steps, and a length such as 250 would run 3
        // steps, 300 ms in all.
        for (long t = 0; t < ms; t += 100) {
            Thread worker = AppHost.service.workerThread;
            // The worker runs on a real thread while the looper is simulated. So the test thread
            // waits until the worker has ended, or sits in its 10 ms sleep with no bytes left to
            // read. Otherwise the looper could move on before a reply has been read.
            while (worker != null && worker.isAlive() && (AppHost.service.mBtSocket.getInputStream().available() > 0
                    || worker.getState() != Thread.State.TIMED_WAITING)) {
                Thread.sleep(1);
            }
            // Runs the main-looper tasks that fall due within the next 100 ms.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static InitializeActivity tapPairedUTracer() {
        Activity launcher = AppHost.launch();
        ((ListView) launcher.findViewById(R.id.pairedDevicesList)).performItemClick(null, 0, 0);
        // The tap leaves InitializeActivity as the next started activity.
        return (InitializeActivity) AppHost.startNext();
    }

    private static TestActivity connected() throws Exception {
        tapPairedUTracer();
        // 3.8 s covers the initializing screen's exchange, after which the test screen is the next
        // started activity.
        runFor(3800);
        return (TestActivity) AppHost.startNext();
    }

    private static TestActivity heated() throws Exception {
        TestActivity test = connected();
        test.heaterVoltage.setText("6.3");
        test.heaterBtn.performClick();
        // 10 s lets the heating finish, as heaterChecksHeatsAndAborts checks.
        runFor(10000);
        return test;
    }

    private static void measure(TestActivity test, String va, String vs, String vg, String tube) {
        test.vatext.setText(va);
        test.vstext.setText(vs);
        test.vgtext.setText(vg);
        // Nominal currents of 8 and 4 mA are the references for the result percentages.
        test.iaNomEditText.setText("8");
        test.isNomEditText.setText("4");
        test.tubeName.setText(tube);
        test.testBtn.performClick();
    }

    private static String shown(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        return shown(ShadowDialog.getLatestDialog(), android.R.id.message);
    }

    @Test
    public void launcherAsksToSwitchBluetoothOn() {
        // With Bluetooth off, the enable request is the first started activity, because
        // calibrationDone keeps the intro from being started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppHost.launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void connectAndInitializeStoreTheSupplyThenOpenTheTest() throws Exception {
        Activity launcher = AppHost.launch();
        ListView paired = launcher.findViewById(R.id.pairedDevicesList);
        // Rows read name, newline and address, as showPairedDevices builds them.
        assertEquals("uTracer\n" + AppHost.ADDRESS, paired.getItemAtPosition(0));
        paired.performItemClick(null, 0, 0);
        assertTrue(AppHost.service.mBtSocket.isConnected());

        InitializeActivity initialize = (InitializeActivity) AppHost.startNext();
        runFor(3800);
        // The supply is kept both as text and as a float, and the negative factor 20.028 matches
        // the ping result in CalculationsTest.
        assertEquals("19.500233", saved().getString("supVString", null));
        assertEquals(19.500233f, saved().getFloat("supVfloat", 0), 0);
        assertEquals(20.028f, saved().getFloat("vnegreceived", 0), 0.001);
        assertFalse(initialize.isFinishing());
        assertTrue(AppHost.startNext() instanceof TestActivity);
    }

    @Test
    public void slowBindingPutsOffTheInitialization() throws Exception {
        Activity launcher = AppHost.launch();
        // With the service unbindable, the new screen's binding does not connect, so
        // initialization has to wait.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class));
        ((ListView) launcher.findViewById(R.id.pairedDevicesList)).performItemClick(null, 0, 0);
        AppHost.startNext();
        runFor(1000);
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // Delivers the binder by hand to the latest registered connection one second late;
        // initialization then runs as usual.
        bound.get(bound.size() - 1).onServiceConnected(null, AppHost.service.onBind(null));
        runFor(3800);
        assertEquals(19.500233f, saved().getFloat("supVfloat", 0), 0);
        assertTrue(AppHost.startNext() instanceof TestActivity);
    }

    @Test
    public void failedConnectionSaysSoAndStays() {
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
        // The bonded set is copied before Speaker is added; a HashSet has no fixed order, so the
        // Speaker row is found by its label.
        HashSet<BluetoothDevice> paired = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        paired.add(speaker);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);

        Activity launcher = AppHost.launch();
        ListView list = launcher.findViewById(R.id.pairedDevicesList);
        int position = list.getItemAtPosition(0).toString().startsWith("Speaker") ? 0 : 1;
        list.performItemClick(null, position, 0);
        // Connecting to Speaker fails, so the toast shows and no next screen is started.
        assertEquals("Connection failed. Is the uTracer switched on and paired?", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.startNext());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void silentUTracerTimesOutAndClosesTheApp() {
        // With answering off, the initializing screen gets no reply; the clock is advanced in one
        // step since the worker has nothing to read.
        AppHost.uTracer.answering = false;
        InitializeActivity initialize = tapPairedUTracer();
        ShadowLooper.idleMainLooper(3800, TimeUnit.MILLISECONDS);
        assertEquals("Please restart the uTracer.", ShadowToast.getTextOfLatestToast());
        assertTrue(initialize.isFinishing());
        assertNull(AppHost.startNext());
    }

    @Test
    public void lostConnectionClosesTheApp() throws Exception {
        InitializeActivity initialize = tapPairedUTracer();
        // The socket is closed while the initializing screen is still listening.
        AppHost.service.mBtSocket.close();
        runFor(300);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Make sure Bluetooth is enabled!"));
        assertTrue(initialize.isFinishing());
    }

    @Test
    public void heaterChecksHeatsAndAborts() throws Exception {
        TestActivity test = connected();
        // Empty and "." both count as missing, 0 is refused, and 19.6 is over the 19.5 V supply
        // that initialization stored.
        String[][] refused = {{"", "Please provide a heater voltage."}, {"0", "Heater voltage can't be 0."},
                {".", "Please provide a heater voltage."}, {"19.6", "The requested heater voltage is too high."}};
        for (String[] voltage : refused) {
            test.heaterVoltage.setText(voltage[0]);
            test.heaterBtn.performClick();
            assertEquals(voltage[1], test.heaterVoltage.getError().toString());
        }
        // No refused voltage opened the heating dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        test.heaterVoltage.setText("6.3");
        test.heaterBtn.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While heating, the dialog is shown and the test button stays disabled.
        assertFalse(test.testBtn.isEnabled());
        runFor(10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After heating, the button turns into Abort, the measuring fields open up and the heater
        // voltage is locked.
        assertEquals("Abort", test.heaterBtn.getText().toString());
        assertTrue(test.testBtn.isEnabled() && test.vatext.isEnabled() && test.tubeName.isEnabled());
        assertFalse(test.heaterVoltage.isEnabled());

        test.heaterBtn.performClick();
        runFor(2000);
        // Aborting for 2 s switches the heater off: the button reads Heater on again and the
        // fields swap back.
        assertEquals("Heater on", test.heaterBtn.getText().toString());
        assertFalse(test.testBtn.isEnabled() || test.vatext.isEnabled());
        assertTrue(test.heaterVoltage.isEnabled());
    }

    @Test
    public void quickTestShowsTheResults() throws Exception {
        TestActivity test = heated();
        measure(test, "280", "250", "-10", "EL84");   // Va over 272 V: no full measurement
        runFor(4000);
        Dialog results = ShadowDialog.getLatestDialog();
        assertEquals("Not a full measurement", shown(results, R.id.fullmeasurementinfo));
        assertEquals("Va: 279.7 V", shown(results, R.id.vaMeasTxtViewResult));
        assertEquals("Vs: 249.9 V", shown(results, R.id.vsMeasTxtViewResult));
        assertEquals("6.69 mA", shown(results, R.id.Ia_current_result));
        // The percentages are Ia and Is against the nominal 8 and 4 mA, cut to whole numbers: 6.69
        // / 8 = 83.6 and 3.02 / 4 = 75.5.
        assertEquals("83", shown(results, R.id.IaResultResultPercent));
        assertEquals("3.02 mA", shown(results, R.id.Is_current_result));
        assertEquals("75", shown(results, R.id.IsResultResultPercent));
        assertEquals("EL84", shown(results, R.id.tubeName_result));
    }

    @Test
    public void quickTestChecksItsFields() throws Exception {
        TestActivity test = heated();
        // One click can flag several fields at once: a missing Va, a grid of "-" alone and a
        // nominal current of 0.
        measure(test, "", "4", "-", "");
        test.iaNomEditText.setText("0");
        test.testBtn.performClick();
        assertEquals("Please provide the voltage.", test.vatext.getError().toString());
        assertEquals("Please provide the grid voltage.", test.vgtext.getError().toString());
        assertEquals("The value can't be 0.", test.iaNomEditText.getError().toString());

        measure(test, "301", "4", "-51", "");
        assertEquals("The requested voltage is too high.", test.vatext.getError().toString());
        // Vs has a minimum of 5, and a grid below -50 counts as too high.
        assertEquals("The minimum value is 5.", test.vstext.getError().toString());
        assertEquals("The requested voltage is too high.", test.vgtext.getError().toString());
        // Refused input leaves the heater on and opens no dialog.
        assertEquals("Abort", test.heaterBtn.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        measure(test, ".", "250", "", "");
        test.iaNomEditText.setText(".");
        test.testBtn.performClick();
        assertEquals("Please provide the voltage.", test.vatext.getError().toString());
        assertEquals("Please provide the grid voltage.", test.vgtext.getError().toString());
        assertEquals("Please provide the nominal current.", test.iaNomEditText.getError().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        saved().edit().putBoolean("is300", false).commit();
        // The old Va error is cleared first, so the null check proves that 350 V now passes with
        // is300 false.
        test.vatext.setError(null);
        measure(test, "350", "250", "-10", "");
        assertNull(test.vatext.getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tubeTypeSwitchesTheLabels() throws Exception {
        TestActivity test = connected();
        // Triode mode relabels the Va, Vs and Is fields for two sections; pentode mode puts the Vs
        // and Ia labels back.
        test.radioTriode.performClick();
        assertEquals("Va1 (V):", test.va.getText().toString());
        assertEquals("Va2 (V):", test.vs.getText().toString());
        assertEquals("Ia2 (mA):", test.isnomtxtview.getText().toString());
        test.radioPentode.performClick();
        assertEquals("Vs (V):", test.vs.getText().toString());
        assertEquals("Ia (mA):", test.ianomtxtview.getText().toString());
    }

    @Test
    public void fullMeasurementGivesRaGmAndMu() throws Exception {
        TestActivity test = heated();
        test.radioTriode.performClick();
        measure(test, "200", "200", "-10", "");
        // A full measurement takes longer than a quick test, hence 18 s instead of 4 s.
        runFor(18000);
        Dialog triode = ShadowDialog.getLatestDialog();
        assertEquals("Full measurement:", shown(triode, R.id.fullmeasurementinfo));
        assertEquals("Va1: 199.8 V", shown(triode, R.id.vaMeasTxtViewResult));
        assertEquals("Section 1", shown(triode, R.id.section1));
        assertEquals("34.2 k\u2126", shown(triode, R.id.RaKOhm1_result));
        assertEquals("0.4 mA/V", shown(triode, R.id.gmMaperV1_result));
        assertEquals("13.7", shown(triode, R.id.mu1_result));
        assertEquals("68.4 k\u2126", shown(triode, R.id.RaKOhm2_result));
        // A triode has no pentode-only rows, so those result views are hidden.
        assertEquals(View.GONE, triode.findViewById(R.id.unnamed1_result).getVisibility());
        assertEquals(View.GONE, triode.findViewById(R.id.linearLayout7_Result).getVisibility());

        ((AlertDialog) triode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the triode dialog closed, the same settings are measured as a pentode.
        test.radioPentode.performClick();
        measure(test, "200", "200", "-10", "");
        runFor(18000);
        Dialog pentode = ShadowDialog.getLatestDialog();
        // For a pentode the first section is labelled Ia, and the two extra rows show slopes in
        // µA/V.
        assertEquals("Ia", shown(pentode, R.id.section1));
        assertEquals("34.2 k\u2126", shown(pentode, R.id.RaKOhm1_result));
        assertEquals("7.4 \u00b5A/V", shown(pentode, R.id.unnamed1_result));
        assertEquals("3.68 \u00b5A/V", shown(pentode, R.id.unnamed2_result));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        InitializeActivity initialize = tapPairedUTracer();
        // Back asks first; the negative button keeps the screen, and initialization goes on to the
        // test screen.
        initialize.onBackPressed();
        assertEquals("Are you sure you want to exit the app?", latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's queued work before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(initialize.isFinishing());

        runFor(3800);
        TestActivity test = (TestActivity) AppHost.startNext();
        test.onBackPressed();
        assertEquals("Are you sure you want to exit the app?", latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(test.isFinishing());
    }

    @Test
    public void leavingDuringATestStopsIt() throws Exception {
        TestActivity test = heated();
        measure(test, "280", "250", "-10", "");
        test.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.destroyFinished();
        // Confirming the exit mid-measurement and destroying the finished screens must stop the
        // test, so 4 s later no results dialog has replaced the exit question.
        runFor(4000);
        assertEquals("Are you sure you want to exit the app?", latestMessage());
    }

    @Test
    public void bluetoothSwitchedOffClosesTheApp() throws Exception {
        TestActivity test = connected();
        // With the test screen showing, switching Bluetooth off toasts and finishes it.
        AppHost.switchBluetoothOff();
        assertEquals("Bluetooth turned off... App closing", ShadowToast.getTextOfLatestToast());
        assertTrue(test.isFinishing());
    }

    private static void assertMenuOpensHelpAboutAndCalibration(Activity screen) {
        // items and opened are paired by index: each menu item must start the matching screen.
        int[] items = {R.id.menu_help, R.id.menu_about, R.id.menu_calibration};
        Class<?>[] opened = {HelpActivity.class, AboutActivity.class, CalibrationActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(screen).clickMenuItem(items[i]));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The screen's class name is the failure message, telling which screen's menu went
            // wrong.
            assertEquals(screen.getLocalClassName(), opened[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void everyScreensMenuOpensHelpAboutAndCalibration() throws Exception {
        Activity launcher = AppHost.launch();
        assertMenuOpensHelpAboutAndCalibration(launcher);
        ((ListView) launcher.findViewById(R.id.pairedDevicesList)).performItemClick(null, 0, 0);
        // The initializing screen is checked before the 3.8 s run and the test screen after it,
        // while the calibration screen is built directly.
        assertMenuOpensHelpAboutAndCalibration(AppHost.startNext());
        runFor(3800);
        assertMenuOpensHelpAboutAndCalibration(AppHost.startNext());
        assertMenuOpensHelpAboutAndCalibration(Robolectric.buildActivity(CalibrationActivity.class).setup().get());
    }
}
