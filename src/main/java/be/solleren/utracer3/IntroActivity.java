/*
 * Shows a four-slide intro with fade transitions and no skip button. When Done is tapped, it
 * closes itself and reads the shared "savedData" preferences. If those do not record
 * calibrationDone as true, it also opens the calibration screen.
 */
package be.solleren.utracer3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {

    SharedPreferences.Editor editor;
    SharedPreferences savedData;
    /**
     * This is the same "savedData" name that InitializeActivity uses, so both screens read and
     * write one preferences file.
     */
    String FILENAME = "savedData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedData = getSharedPreferences(FILENAME, MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();


        // Adding 4 slides.
        addSlide(AppIntroFragment.newInstance("Welcome!", "Welcome to the uTracer app!\nClick the arrow to get started!", R.drawable.icon_final6_tiny, Color.parseColor("#03A9F4")));
        addSlide(AppIntroFragment.newInstance("Get started!", "To get started, you will first need to copy the calibration values from the gui into the app!", R.drawable.calibration_gui_calibration_app_tiny, Color.parseColor("#FFB300")));
        addSlide(AppIntroFragment.newInstance("More information.", "You can find more information on how to use the app under the help section!", R.drawable.menu_total_tiny, Color.parseColor("#43A047")));
        addSlide(AppIntroFragment.newInstance("You are all set. Enjoy your uTracer!", "GET STARTED!", R.drawable.checkmark_tiny, Color.parseColor("#3F51B5")));

        setFadeAnimation();

        // Hide Skip button.
        showSkipButton(false);

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        finish();


        // A missing calibrationDone key reads as false, so a fresh install goes on to calibration.
        // finish() above only marks this screen to close, so the startActivity call below still
        // runs.
        boolean isCalibrated= savedData.getBoolean("calibrationDone", false);
        if (isCalibrated==false) {
            Intent goto_calibration= new Intent(this.getApplicationContext(), CalibrationActivity.class);
            startActivity(goto_calibration);
        }

    }


}
