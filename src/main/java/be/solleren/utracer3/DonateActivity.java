/*
 * Shows a screen whose spinner lists donation amounts from a string array resource, with an Up
 * arrow in the action bar that closes it.
 */
package be.solleren.utracer3;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class DonateActivity extends AppCompatActivity{

    Spinner donateAmountSpinner;
    Button donateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature must be requested before setContentView, which would otherwise
        // throw.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_donate);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        donateAmountSpinner = findViewById(R.id.donateSpinner);
        donateBtn = findViewById(R.id.btn_donate);

        ArrayAdapter<CharSequence> amountAdapter = ArrayAdapter.createFromResource(this,
                R.array.donationArray, android.R.layout.simple_spinner_item);

        // The closed spinner shows the simple item layout, while the open list uses the dropdown
        // layout.
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        donateAmountSpinner.setAdapter(amountAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // this will close the whole activity and die.
            case android.R.id.home:
                // Returns to whichever screen opened this one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
