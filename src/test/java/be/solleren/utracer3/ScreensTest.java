/*
 * Robolectric tests drive the screens that work without a tracer, and check what they show, store
 * and start next. AppHost stands in for the Android host: start readies Bluetooth and the service,
 * launch opens the launcher activity, and startNext builds whatever activity the last screen asked
 * for. The calibration tests read back the "savedData" preferences that CalibrationActivity
 * writes, through saved().
 */
package be.solleren.utracer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import be.solleren.utracer3.stubs.AppHost;

/** The screens that need no uTracer: intro, calibration, help, about, donate and the menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The nine calibration fields. calibrationFilledWith fills them alike, and each is stored as a
     * float under its own key, such as vgrid4 below.
     */
    private static final int[] FACTORS = {R.id.va, R.id.vs, R.id.ia, R.id.is, R.id.vsupp, R.id.vgrid40, R.id.vsat, R.id.vgrid4, R.id.vgridsat};

    /**
     * Mode 0 is a private preferences file, the one CalibrationActivity reads and writes.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedData", 0);
    }

    @Test
    public void firstStartRunsIntroThenCalibration() {
        // start has to come first, since it sets up Bluetooth, the paired device and the bound
        // service that launch relies on.
        AppHost.start();
        AppHost.launch();
        // On a first start the launcher asks for the intro, and startNext builds that requested
        // activity.
        IntroActivity intro = (IntroActivity) AppHost.startNext();
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The skip button is hidden, so the intro can only be left from its last slide.
        assertNotEquals(View.VISIBLE, intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).getVisibility());

        // Index 3 is the last of the four slides, where the done button finishes the intro.
        pager.setCurrentItem(3);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(AppHost.startNext() instanceof CalibrationActivity);
    }

    @Test
    public void calibrationFirstVisitWritesDefaultsLaterVisitShowsThem() {
        // Nothing is saved yet. vgridsat is read with a default of 0, so a result of 1.0 proves
        // the activity wrote its defaults.
        Robolectric.buildActivity(CalibrationActivity.class).setup();
        assertEquals("New calibration file created!", ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, saved().getFloat("vgridsat", 0), 0);
        assertFalse(saved().getBoolean("calibrationDone", false));

        // commit, unlike apply, writes before it returns, so the second activity reads these
        // values. Setting is300 to false must show up as the 400 radio checked.
        saved().edit().putFloat("ia", 1.25f).putBoolean("is300", false).commit();
        CalibrationActivity again = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        assertEquals("1.25", ((EditText) again.findViewById(R.id.ia)).getText().toString());
        assertTrue(again.radio400.isChecked());
    }

    /**
     * Each call builds a fresh activity and puts the same text in all nine fields.
     */
    private static CalibrationActivity calibrationFilledWith(String value) {
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        for (int id : FACTORS) {
            ((EditText) calibration.findViewById(id)).setText(value);
        }
        return calibration;
    }

    @Test
    public void calibrationSaveStoresTheFactorsAndCloses() {
        CalibrationActivity calibration = calibrationFilledWith("1.05");
        // Choosing the 400 model is what saves is300 as false.
        calibration.radio400.performClick();
        calibration.findViewById(R.id.save_btn).performClick();
        assertTrue(calibration.isFinishing());
        assertEquals(1.05f, saved().getFloat("vgrid4", 0), 0);
        assertFalse(saved().getBoolean("is300", true));
        assertTrue(saved().getBoolean("calibrationDone", false));
    }

    @Test
    public void calibrationSaveChecks() {
        // Each case breaks exactly one check: no model chosen, "1" without a point, one empty
        // field, and "." with a point but no number. Each toast is read straight after its click,
        // because the next click replaces it.
        CalibrationActivity noModel = calibrationFilledWith("1.0");
        noModel.findViewById(R.id.save_btn).performClick();
        assertEquals("Please select which uTracer you have", ShadowToast.getTextOfLatestToast());

        CalibrationActivity noPoint = calibrationFilledWith("1");
        noPoint.radio300.performClick();
        noPoint.findViewById(R.id.save_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The value's needs to contain a '.'"));

        CalibrationActivity empty = calibrationFilledWith("1.0");
        empty.radio300.performClick();
        ((EditText) empty.findViewById(R.id.vsat)).setText("");
        empty.findViewById(R.id.save_btn).performClick();
        assertEquals("Please fill in all the calibration value's", ShadowToast.getTextOfLatestToast());

        CalibrationActivity noNumber = calibrationFilledWith(".");
        noNumber.radio300.performClick();
        noNumber.findViewById(R.id.save_btn).performClick();
        assertEquals("Please fill in valid calibration value's", ShadowToast.getTextOfLatestToast());

        // A rejected save neither closes the screen nor marks calibration as done.
        assertFalse(noModel.isFinishing() || noPoint.isFinishing() || empty.isFinishing() || noNumber.isFinishing());
        assertFalse(saved().getBoolean("calibrationDone", false));
    }

    @Test
    public void helpShowsItsPicturesAndUpCloses() throws InterruptedException {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Help", help.getTitle().toString());
        // The pictures share one parent layout, which holds 14 ImageViews.
        LinearLayout pictures = (LinearLayout) help.bluetooth_settings_image.getParent();
        assertEquals(14, pictures.getChildCount());
        // Glide decodes the pictures on its own threads and hands them to the main looper.
        for (int i = 0; i < pictures.getChildCount(); i++) {
            ImageView picture = (ImageView) pictures.getChildAt(i);
            // It waits up to 50 rounds of 100 ms, about five seconds per picture, before the
            // assertion fails.
            for (int wait = 0; wait < 50 && picture.getDrawable() == null; wait++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull(picture.getDrawable());
        }
        // android.R.id.home is the action bar's up arrow.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersionAndLeadsToDonate() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("uTracer\nVersion 1.0", ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
        about.findViewById(R.id.aboutDonateBtn).performClick();
        // The donate button only asks for DonateActivity, so startNext is what builds it.
        DonateActivity donate = (DonateActivity) AppHost.startNext();
        Spinner amounts = donate.findViewById(R.id.donateSpinner);
        // The spinner offers four amounts, and the first one reads "€ 2".
        assertEquals(4, amounts.getCount());
        assertEquals("€ 2", amounts.getItemAtPosition(0).toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
