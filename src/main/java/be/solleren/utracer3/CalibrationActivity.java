/*
 * Lets the user enter nine calibration floats and pick between two tracer models, and keeps them
 * in a private SharedPreferences file. onCreate links the radio group to the is300 flag first. It
 * then fills the fields from the file, or on first run seeds the file with 1.0 for every float,
 * and then installs the save handler and the focus listeners. On save, the handler checks in order
 * that every field is filled, that each contains a '.', and that a model is chosen, before it
 * writes all values plus calibrationDone and closes the activity.
 */
package be.solleren.utracer3;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class CalibrationActivity extends AppCompatActivity {

    // Calibration floats
    private EditText va, vs, ia, is, vsupp, vgrid40, vsat, vgrid4, vgridsat;
    // radiobtn
    RadioButton radio300, radio400;
    RadioGroup radioGroup2;
    /**
     * Only the radio group listener sets this. It starts false, so it holds the real choice only
     * once a button has been checked, either by the user or by the load step in onCreate.
     */
    boolean is300;
    // buttons
    private Button save_btn;

    /**
     * Name of the SharedPreferences file; every read and write in this activity uses this name and
     * the same keys.
     */
    String FILENAME = "savedData";

    SharedPreferences savedData;

    /**
     * One editor, created in onCreate, serves both the first-run seeding and every save click.
     */
    SharedPreferences.Editor editor;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("uTracer: calibration");
        setContentView(R.layout.activity_calibration);

        // floats
        va = findViewById(R.id.va);
        vs = findViewById(R.id.vs);
        ia = findViewById(R.id.ia);
        is = findViewById(R.id.is);
        vsupp = findViewById(R.id.vsupp);
        vgrid40 = findViewById(R.id.vgrid40);
        vsat = findViewById(R.id.vsat);
        vgrid4 = findViewById(R.id.vgrid4);
        vgridsat = findViewById(R.id.vgridsat);

        // buttons
        save_btn = findViewById(R.id.save_btn);

        //radiobtn
        radioGroup2 = findViewById(R.id.RadioGroup2Calibration);
        radio300 = findViewById(R.id.radioBtn300);
        radio400 = findViewById(R.id.radioBtn400);

        // giving the radio buttons a listener that connects the radio selected to a boolean
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // The listener is installed before the saved data is loaded, so the setChecked
                // calls further down also reach it when the buttons sit in this group, and is300
                // then matches the stored choice. Any other id leaves is300 unchanged.
                if (checkedId == R.id.radioBtn300 ) {
                    is300 = true;
                } else if(checkedId == R.id.radioBtn400) {
                    is300 = false;
                }

            }
        });



        // MODE_PRIVATE, so only this app reads the file.
        savedData = getSharedPreferences(FILENAME, MODE_PRIVATE);

        // Nothing has been put yet, so this apply writes no change; the real writes come in the
        // first-run branch or in the save handler.
        editor = savedData.edit();
        editor.apply();

        // here we load the saved data into the textfields if possible
        if(savedData.contains("va")  && savedData.contains("vs") &&
                savedData.contains("ia") && savedData.contains("is") &&
                savedData.contains("vsupp") && savedData.contains("vgrid40") &&
                savedData.contains("vsat") && savedData.contains("vgrid4") &&
                savedData.contains("vgridsat")){
            // All nine keys are known to exist here, so the 0.0 defaults are never used.
            // Float.toString turns a seeded 1.0f into "1.0", which already passes the '.' check on
            // save.
            va.setText((Float.toString(savedData.getFloat("va", 00.0f))));
            vs.setText((Float.toString(savedData.getFloat("vs", 00.0f))));
            ia.setText((Float.toString(savedData.getFloat("ia", 00.0f))));
            is.setText((Float.toString(savedData.getFloat("is", 00.0f))));
            vsupp.setText((Float.toString(savedData.getFloat("vsupp", 00.0f))));
            vgrid40.setText((Float.toString(savedData.getFloat("vgrid40", 00.0f))));
            vsat.setText((Float.toString(savedData.getFloat("vsat", 00.0f))));
            vgrid4.setText((Float.toString(savedData.getFloat("vgrid4", 00.0f))));
            vgridsat.setText((Float.toString(savedData.getFloat("vgridsat", 00.0f))));
            // The model key is written only on save and is not part of the check above, so after a
            // first run without saving, the default true checks the 300 button.
            if(savedData.getBoolean("is300", true)){
                radio300.setChecked(true);
            }else{
                radio400.setChecked(true);
            }
        }else{
            // creating the file if it does not exist already
            editor.putFloat("va", 1.0f);
            // Reached on first run or when any of the nine keys is missing. Every float is reset
            // to 1.0 while the model key stays unset, so no radio button is checked and is300
            // stays false until the user picks one.
            editor.putFloat("vs", 1.0f);
            editor.putFloat("ia", 1.0f);
            editor.putFloat("is", 1.0f);
            editor.putFloat("vsupp", 1.0f);
            editor.putFloat("vgrid40", 1.0f);
            editor.putFloat("vsat", 1.0f);
            editor.putFloat("vgrid4", 1.0f);
            editor.putFloat("vgridsat", 1.0f);
            editor.apply();
            Toast.makeText(getApplicationContext(), "New calibration file created!", Toast.LENGTH_LONG).show();
        }

        // when the save button is clicked we save the calibration values to a file
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking if there is an empty textfield
                if (va.length() > 0 && vs.length() > 0 &&
                        ia.length() > 0 && is.length() > 0 &&
                        vsupp.length() > 0 && vgrid40.length() > 0 &&
                        vsat.length() > 0 && vgrid4.length() > 0 &&
                        vgridsat.length() > 0) {

                    // checking if the constants have been changed to include a decimal char "."
                    if (!va.getText().toString().contains(".") || !vs.getText().toString().contains(".") ||
                            !ia.getText().toString().contains(".") || !is.getText().toString().contains(".") ||
                            !vsupp.getText().toString().contains(".") || !vgrid40.getText().toString().contains(".") ||
                            !vsat.getText().toString().contains(".") || !vgrid4.getText().toString().contains(".") ||
                            !vgridsat.getText().toString().contains(".")) {
                        // Reached when any field lacks a '.'. For example, "1" is refused while
                        // "1.0" or "1." goes on to parsing, and nothing is written in this case.
                        Toast.makeText(getApplicationContext(), "The value's needs to contain a '.', if you want " +
                                "1 use 1.000", Toast.LENGTH_LONG).show();
                    } else {
                        // checking if the user has selected which tracer is used
                        if (radio300.isChecked() || radio400.isChecked()) {
                            // everything is filled so lets load it into the preferences
                            try {
                                // Each parse runs before apply. If a later parse throws, the puts
                                // made so far stay pending on the shared editor and are written
                                // only by a later successful save.
                                editor.putFloat("va", Float.parseFloat(va.getText().toString()));
                                editor.putFloat("vs", Float.parseFloat(vs.getText().toString()));
                                editor.putFloat("ia", Float.parseFloat(ia.getText().toString()));
                                editor.putFloat("is", Float.parseFloat(is.getText().toString()));
                                editor.putFloat("vsupp", Float.parseFloat(vsupp.getText().toString()));
                                editor.putFloat("vgrid40", Float.parseFloat(vgrid40.getText().toString()));
                                editor.putFloat("vsat", Float.parseFloat(vsat.getText().toString()));
                                editor.putFloat("vgrid4", Float.parseFloat(vgrid4.getText().toString()));
                                editor.putFloat("vgridsat", Float.parseFloat(vgridsat.getText().toString()));
                                // Stores the flag as the radio group listener last set it, rather
                                // than reading the buttons directly.
                                editor.putBoolean("is300", is300);
                                // Set only here, after every value has parsed; seeding on first
                                // run never writes it.
                                editor.putBoolean("calibrationDone", true);
                                editor.apply();

                                // The screen closes only after a full save; every other path
                                // leaves the user here with a toast.
                                finish();
                            } catch (NumberFormatException e) {
                                // A '.' alone, or a second one, is no number.
                                Toast.makeText(getApplicationContext(), "Please fill in valid calibration value's", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please fill in all the calibration value's", Toast.LENGTH_LONG).show();
                }
                // This check runs after the branch above. With no model chosen, this toast appears
                // alone when the fields are valid, or together with the empty-field or '.' toast
                // otherwise.
                if (!radio300.isChecked() && !radio400.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please select which uTracer you have", Toast.LENGTH_LONG).show();
                }
            }
        });

        // to the focus to the end of the content when clicking on a textfield
        va.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the cursor moves to the end of the text, so typing appends;
                // after "1.0" it sits at position 3. The same pattern repeats for each of the nine
                // fields below.
                if (hasFocus) {
                    va.setSelection(va.getText().length());
                }
            }
        });
        vs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vs.setSelection(vs.getText().length());
                }
            }
        });
        ia.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ia.setSelection(ia.getText().length());
                }
            }
        });
        is.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    is.setSelection(is.getText().length());
                }
            }
        });
        vsupp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vsupp.setSelection(vsupp.getText().length());
                }
            }
        });
        vgrid40.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vgrid40.setSelection(vgrid40.getText().length());
                }
            }
        });
        vsat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vsat.setSelection(vsat.getText().length());
                }
            }
        });
        vgrid4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vgrid4.setSelection(vgrid4.getText().length());
                }
            }
        });
        vgridsat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vgridsat.setSelection(vgridsat.getText().length());
                }
            }
        });

    }


    // get the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared menu; returning true makes it show.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    // this is to set the onclick events
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each entry opens its activity with FLAG_ACTIVITY_SINGLE_TOP, so an activity already at
        // the top of the stack is reused instead of stacked again.
        switch (menuItem.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return true;
            case R.id.menu_calibration:
                // Picked from this screen, the flag reuses this instance, so onCreate does not run
                // again and the fields keep their current text.
                startActivity(new Intent(this, CalibrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
