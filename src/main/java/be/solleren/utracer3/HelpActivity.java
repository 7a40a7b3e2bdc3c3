/*
 * Builds a help screen by loading fourteen drawable screenshots into image views with Glide, and
 * closes it when the action bar's Up arrow is tapped. onCreate requests the action bar feature,
 * sets the title and the layout, and only then looks up the views, because findViewById searches
 * the layout already set. Each image view is looked up by id and then handed its drawable, one
 * pair per screenshot.
 */
package be.solleren.utracer3;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class HelpActivity extends AppCompatActivity {


    ImageView bluetooth_settings_image,
    available_devices_settings_image, pin_code_bt_image,
    show_paired_devices_image, app_request_bt_enable_image,
    paired_devices_show_Image, calibration_Image, initialize_Image,
    initialize_loading_Image, heaterBtn_Image, heaterLoading_Image,
    testBtn_Image, testLoading_Image, results_Image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // here we set the actionbar to enabled
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // The title comes from a string resource, so it follows the device language when
        // translations exist.
        setTitle(R.string.help);
        // set up the view
        setContentView(R.layout.activity_help);

        // Lookups must come after setContentView; before it they would find nothing and return
        // null.
        bluetooth_settings_image = findViewById(R.id.bluetooth_settings_image);
        available_devices_settings_image = findViewById(R.id.Available_devices_settings_image);
        pin_code_bt_image = findViewById(R.id.pinCodeBtConnect);
        show_paired_devices_image = findViewById(R.id.show_paired_devices_image);
        app_request_bt_enable_image = findViewById(R.id.app_request_bt_enable_image);
        paired_devices_show_Image = findViewById(R.id.paired_devices_show_image);
        calibration_Image = findViewById(R.id.calibration_image);
        initialize_Image = findViewById(R.id.initialize_image);
        initialize_loading_Image = findViewById(R.id.initialize_loading_image);
        heaterBtn_Image = findViewById(R.id.heaterBtn_image);
        heaterLoading_Image = findViewById(R.id.heaterLoading_image);
        testBtn_Image = findViewById(R.id.testBtn_image);
        testLoading_Image = findViewById(R.id.testLoading_image);
        results_Image = findViewById(R.id.results_image);

        // Glide decodes each drawable off the main thread and scales it to its view, so the
        // screenshots are not decoded at full size on the UI thread. With the application context,
        // these loads are not tied to this activity's lifecycle.
        Glide.with(getApplicationContext()).load(R.drawable.settings_bluetooth).into(bluetooth_settings_image);
        Glide.with(getApplicationContext()).load(R.drawable.available_devices_blutooth_settings).into(available_devices_settings_image);
        Glide.with(getApplicationContext()).load(R.drawable.pin_code_bluetooth_connect).into(pin_code_bt_image);
        Glide.with(getApplicationContext()).load(R.drawable.show_paired_devices_inapp).into(show_paired_devices_image);
        Glide.with(getApplicationContext()).load(R.drawable.app_request_bluetooth_enable).into(app_request_bt_enable_image);
        Glide.with(getApplicationContext()).load(R.drawable.paired_devices_shown_inapp).into(paired_devices_show_Image);
        Glide.with(getApplicationContext()).load(R.drawable.calibration).into(calibration_Image);
        Glide.with(getApplicationContext()).load(R.drawable.initialize_inapp).into(initialize_Image);
        Glide.with(getApplicationContext()).load(R.drawable.initialize_loading).into(initialize_loading_Image);
        Glide.with(getApplicationContext()).load(R.drawable.heater_button).into(heaterBtn_Image);
        Glide.with(getApplicationContext()).load(R.drawable.heating_loading).into(heaterLoading_Image);
        Glide.with(getApplicationContext()).load(R.drawable.test_btn).into(testBtn_Image);
        Glide.with(getApplicationContext()).load(R.drawable.testing_loading).into(testLoading_Image);
        Glide.with(getApplicationContext()).load(R.drawable.results).into(results_Image);

        // getSupportActionBar returns null when the window has no action bar, so the Up arrow is
        // enabled only when one exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // this will close the whole activity and die.
            case android.R.id.home:
                // Returns to whichever screen opened the help page.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
