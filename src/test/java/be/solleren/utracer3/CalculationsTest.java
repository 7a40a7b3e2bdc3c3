/*
 * Builds Calculations on a bare Robolectric activity. It first writes every calibration factor as
 * 1.0, a 19.5 V supply and a negative factor of 20 into savedData, so expected codes follow from
 * the raw conversions alone. Each test feeds encoded inputs or frames made by reply(). It then
 * checks the returned strings, the public result fields, stored preferences, the latest toast and
 * whether the activity finishes.
 */
package be.solleren.utracer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The frame encoding and reply decoding rules, on replies made here as the uTracer sends them. */
@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {

    private static final String ECHO = "100280028000C80000";
    private Activity activity;
    private Calculations calc;
    private SharedPreferences.Editor saved;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        calc = new Calculations(activity);
        saved = activity.getSharedPreferences("savedData", 0).edit();
        for (String factor : new String[]{"va", "vs", "ia", "is", "vsupp", "vgrid40", "vgrid4", "vgridsat"}) {
            saved.putFloat(factor, 1.0f);
        }
        saved.putFloat("supVfloat", 19.5f).putFloat("vnegreceived", 20f).commit();
    }

    /** A reply after its echo: status, Ia, Is, Va and Vs codes, supply 835 (19.5 V), negative supply, gain codes. */
    private static String reply(String status, int ia, int is, int va, int vs, int iaGain, int isGain) {
        // %04X pads each code to four upper-case hex digits, so 640 becomes 0280; Ia and Is are
        // each followed by four zero digits, and the two gain codes take two digits.
        return ECHO + String.format("%s%04X0000%04X0000%04X%04X%04X%04X%02X%02X", status, ia, is, va, vs, 835, 640, iaGain, isGain);
    }

    @Test
    public void heaterEncoding() {
        // 1023 * (6.3 / 19.5)^2 = 106.8
        assertEquals("006A", calc.heaterVoltage("6.3", 19.5f));
        // 1023 * (1.0 / 19.5)^2 = 2.69 gives 0002, and 106.8 gives 006A, so the code is cut down,
        // not rounded; the full supply gives the top code 03FF, and a zero supply gives null.
        assertEquals("0002", calc.heaterVoltage("1.0", 19.5f));
        assertEquals("03FF", calc.heaterVoltage("19.5", 19.5f));
        assertNull(calc.heaterVoltage("6.3", 0f));
    }

    @Test
    public void testNormalGridBandsAndLimits() {
        saved.putFloat("vgrid40", 2f).putFloat("vgrid4", 3f).putFloat("vgridsat", 5f).commit();
        // Va and Vs: (19.5 + 200) * 2.917953 = 640 = 0x280
        assertEquals("028002800258", calc.testNormal("200", "200", "-1"));   // 20 * 1 * 2 * 3 * 5 = 600
        assertEquals("0280028001E0", calc.testNormal("200", "200", "-4"));   // 20 * 4 * 2 * 3 = 480
        assertEquals("028002800190", calc.testNormal("200", "200", "-10"));  // 20 * 10 * 2 = 400
        // A refused request returns "0" and explains why in a toast; before is300 is written, 301
        // V is already over the limit.
        assertEquals("0", calc.testNormal("301", "200", "-10"));
        assertEquals("The voltage you asked is too high!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", calc.testNormal("200", "200", "-51"));
        assertEquals("The grid voltage is too high! Max 50V (-50V)", ShadowToast.getTextOfLatestToast());
        saved.putBoolean("is300", false).commit();
        // Once is300 is false, the limit moves to 400 V and the scale changes from 2.917953 to
        // 2.2516634 per volt.
        assertEquals("0", calc.testNormal("401", "200", "-10"));
        assertEquals("03B0", calc.testNormal("400", "200", "-10").substring(0, 4)); // 419.5 * 2.2516634 = 944
    }

    @Test
    public void pingGivesSupplyAndNegativeFactor() {
        String ping = "00000000008F080808500000000000000000" + reply("10", 0, 0, 0, 0, 0, 0).substring(18);
        assertEquals("19.500233", calc.SplitReceivedPing(ping));
        // 4092 / (5 * |0.11974584 * 640 - 117.5|)
        assertEquals(20.028, activity.getSharedPreferences("savedData", 0).getFloat("vnegreceived", 0), 0.001);
        assertFalse(activity.isFinishing());

        assertEquals("0", calc.SplitReceivedPing(""));
        assertEquals("Please restart the uTracer.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void measurementReply() {
        calc.testResultsNormal(reply("10", 589, 250, 0x280, 0x2BC, 2, 3));
        assertEquals(199.8f, calc.Vatmp, 0);   // 640 / 2.917953 - 19.5
        // 0x2BC is 700: 700 / 2.917953 - 19.5 = 220.39, kept as 220.4.
        assertEquals(220.4f, calc.Vstmp, 0);
        assertEquals(4.0f, calc.IaRaw, 0);     // 0.2715 * 589 / (5 * 8)
        assertEquals(0.85f, calc.IsRaw, 0);    // 0.2715 * 250 / (10 * 8)

        // Status 11 is a compliance error: the toast appears, and IaRaw keeps the 4.0 of the
        // previous frame.
        calc.testResultsNormal(reply("11", 100, 100, 0x280, 0x280, 0, 0));
        assertEquals("Compliance error!", ShadowToast.getTextOfLatestToast());
        assertEquals(4.0f, calc.IaRaw, 0);

        calc.testResultsNormal("10");
        assertEquals("Please restart your uTracer.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private void fullMeasurement(int iaVaMin, boolean triode) {
        fullMeasurement("10", iaVaMin, "10", triode);
    }

    /**
     * Builds seven frames. The base frame has Va and Vs at 640. Two frames raise and lower Va by
     * 60, and two do the same for Vs. The last two stay at 640 with Ia 700 and 900. iaVaMin sets
     * Ia in the lowered-Va frame, and the floats 11 and 9 lie 2 V apart.
     */
    private void fullMeasurement(String baseStatus, int iaVaMin, String vgPlusStatus, boolean triode) {
        calc.resultsFullMeasurement(
                reply(baseStatus, 800, 400, 640, 640, 0, 0),
                reply("10", 900, 410, 700, 640, 0, 0), reply("10", iaVaMin, 390, 580, 640, 0, 0),
                reply("10", 820, 450, 640, 700, 0, 0), reply("10", 780, 350, 640, 580, 0, 0),
                reply(vgPlusStatus, 700, 380, 640, 640, 0, 0), reply("10", 900, 420, 640, 640, 0, 0),
                11f, 9f, triode);
    }

    @Test
    public void fullMeasurementTriodeAndPentode() {
        fullMeasurement(700, true);
        // 27.15 = 0.2715 * 800 / 8, the base frame's Ia with gain code 0.
        assertEquals(27.15f, calc.IaRawNul, 0);
        assertEquals(6.1f, calc.Ra1, 0);    // 41.1 V / 6.79 mA
        // Here Ra2 comes from Is: codes 450 and 350 differ by 100, 0.2715 * 100 / 8 = 3.39 mA, and
        // 41.1 V / 3.39 mA = 12.1.
        assertEquals(12.1f, calc.Ra2, 0);
        assertEquals(3.4f, calc.gm1, 0);    // 6.79 mA / 2 V
        assertEquals(0.7f, calc.gm2, 0);
        // The mu values equal the products of the rounded Ra and gm: 6.1 * 3.4 = 20.7 and 12.1 *
        // 0.7 = 8.5.
        assertEquals(20.7f, calc.mu1, 0);
        assertEquals(8.5f, calc.mu2, 0);
        assertEquals(0f, calc.IaPerVs, 0);

        fullMeasurement(700, false);
        assertEquals(6.1f, calc.Ra1, 0);
        assertEquals(33.0f, calc.IaPerVs, 0);   // 1.36 mA / 41.1 V
        // Is codes 410 and 390 in the Va frames differ by 20: 0.67875 mA / 41.1 V = 16.51.
        assertEquals(16.51f, calc.IsPerVa, 0);

        // With Ia at 900 in both Va frames the current does not change, so Ra1 and mu1 come out 0
        // while the Vs frames still give Ra2.
        fullMeasurement(900, true);
        assertEquals(0f, calc.Ra1, 0);
        assertEquals(0f, calc.mu1, 0);
        assertEquals(12.1f, calc.Ra2, 0);
    }

    @Test
    public void fullMeasurementSkipsFramesWithoutAGoodStatus() {
        fullMeasurement("00", 700, "10", true);
        // A base frame without status 10 leaves IaRawNul at 0, yet the other frames still give
        // Ra1.
        assertEquals(0f, calc.IaRawNul, 0);
        assertEquals(6.1f, calc.Ra1, 0);

        fullMeasurement("10", 700, "11", false);
        // A grid frame with status 11 zeroes the gm and mu results while Ra1 stays.
        assertEquals(0f, calc.gm1, 0);
        assertEquals(0f, calc.gm2, 0);
        assertEquals(0f, calc.mu1, 0);
        assertEquals(6.1f, calc.Ra1, 0);
    }
}
