/*
 * Builds the about screen in onCreate: the text view gets the app name plus the version name read
 * from the package manager, a button starts DonateActivity, and the action bar's up arrow closes
 * the screen. onOptionsItemSelected handles only the up arrow and passes every other item to the
 * superclass.
 */
package be.solleren.utracer3;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the app's name and version, and leads on to the donation screen.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView; Android throws if a window feature is
        // requested after content has been added.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setTitle("About");
        setContentView(R.layout.activity_about);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView aboutText = findViewById(R.id.aboutText);
        try {
            aboutText.setText(getString(R.string.app_name) + "\nVersion " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find this package, the text falls back to the app name
            // with no version line.
            aboutText.setText(R.string.app_name);
        }

        findViewById(R.id.aboutDonateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, DonateActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to the screen underneath instead of starting a new one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
