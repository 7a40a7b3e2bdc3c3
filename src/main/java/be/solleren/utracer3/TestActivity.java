/*
 * Runs a quick vacuum-tube test through a bound BluetoothService. The user first switches the
 * heater on, then enters anode, screen (or second anode) and grid voltages with the nominal
 * currents. Calculations turns the entered values into command strings, which are sent to the
 * device, and turns each reply into currents and derived figures for a results dialog. All timing
 * uses delayed runnables on one Handler: the screen starts listening, writes a command, waits a
 * fixed time and then reads btService.ResultString. In this code only the end of the heater-on
 * wait enables the test button, and aborting disables it again; Bluetooth turning off, or the
 * screen closing, tears down the socket, the binding and every pending delay.
 */
package be.solleren.utracer3;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The entered values, command parts and replies are kept in fields rather than locals because one
 * test is split over many nested runnables posted to handler, and each later step reads what an
 * earlier step stored there.
 */
@SuppressWarnings({"ConstantConditions"})
public class TestActivity extends AppCompatActivity {

    // Null until myConnection.onServiceConnected runs after the asynchronous bindService in
    // onCreate; every listen, write, worker stop and reply read on this screen goes through this
    // one reference.
    BluetoothService btService;
    // Mirrors the binding state that myConnection reports.
    boolean isBound = false;
    // Every delay of this screen is posted here, so that onDestroy can drop the ones still pending.
    final Handler handler = new Handler();
    // Decides what a heater button click does: false validates the voltage and starts heating,
    // true runs the abort path. It becomes true only inside the runnable at the end of the 10
    // second heating wait, and false at once when abort is clicked.
    boolean heaterOn = false;
    Button heaterBtn, testBtn;
    // The voltage, nominal-current and name fields are enabled at the end of the heating wait and
    // disabled again by abort, so test input follows the heater state; heaterVoltage works the
    // other way round and is locked while the heater is on.
    EditText vatext, vstext, vgtext, heaterVoltage, iaNomEditText, isNomEditText, tubeName;
    Calculations calc;
    SharedPreferences savedData;
    SharedPreferences.Editor editor;
    // Name of the private preferences file; this screen reads the keys is300, supVString and
    // supVfloat from it.
    String FILENAME = "savedData";
    TextView va, vs, ianomtxtview, isnomtxtview;
    LinearLayout tubenameLinearSpacer, tubenameLinearName;
    // Text copies of the three voltage fields, taken once a test click passes validation;
    // Calculations receives these strings rather than the live fields.
    String vatmp = "";
    String vstmp = "";
    String vgtmp = "";
    // Command body returned by calc.testNormal for the normal test; it is sent between the prefix
    // "10" and heaterFinal.
    String sendString = "";
    // The heater field text as it was accepted, passed to calc.heaterVoltage together with the
    // stored supVString value.
    String heaterVoltageRaw = "";
    // Single reference to the current progress dialog; each flow overwrites it with a new one, and
    // the delayed runnables dismiss whatever it points to when they run, as does onDestroy.
    ProgressDialog PRdialog;
    RadioGroup radioGroup1;
    RadioButton radioPentode, radioTriode;
    TextView tubeNametxtViewResult;

    //triodePentode
    boolean triodeChecked = false;

    //tubeData
    float ianom, isnom;
    // Measured current as a whole percentage of the nominal current; the float is cast to int,
    // which truncates toward zero, so 89.9 is shown as 89.
    int iaPercent, isPercent;
    // Unrounded percentages; they are reset to 0 together with the int values before each
    // computation.
    float iaPercentTmp, isPercentTmp;
    // Heater part returned by calc.heaterVoltage; it is appended to the end of every test command,
    // and abort sets it to the empty string.
    String heaterFinal;

    //fullMeasurement
    String vaNul = "";
    // The Nul parts encode the working point the user entered, as calc.testFullMeasure produces
    // them, and form the base of all seven full-measurement commands.
    String vsNul = "";
    String vgNul = "";

    // In each of the six commands after the first, exactly one of va, vs or vg in the Nul set is
    // replaced by its Plus or Min part, as the writes in the test button handler show.
    String vaPlus = "";
    String vsPlus = "";
    String vgPlus = "";

    String vaMin = "";
    String vsMin = "";
    String vgMin = "";

    // Numeric grid values from calc, handed back unchanged to calc.resultsFullMeasurement together
    // with the seven replies.
    float vgPlusFloat = 0;
    float vgMinFloat = 0;

    // Reply for the unchanged working point; this field and the six below each take
    // btService.ResultString at the end of their own step, and the final step passes all seven to
    // calc.resultsFullMeasurement.
    String vaVsVgNulResult = "";

    String vaplusVsVgResult = "";
    String vaminVsVgResult = "";

    String vaVsplusVgResult = "";
    String vaVsminVgResult = "";

    String vaVsVgplusResult = "";
    String vaVsVgminResult = "";

    // True selects the seven-step full measurement and false the single normal test; it is
    // recomputed on each valid test click from maxVoltageFullMeas and the grid voltage.
    boolean fullMeasureNeeded = false;

    //refs to textViews in resultDialog (dialog_results.xml)
    TextView IacurrentResult, IscurrentResult;
    // These result-dialog views are looked up again from each newly inflated dialog_results layout
    // before use, so they refer to the latest dialog.
    TextView IacurrentPercent, IscurrentPercent;
    TextView VaInfoResult, VsInfoResult;
    TextView iaresultTXTv, isresultTXTv;
    TextView IaPerVs, IsPerVa;
    TextView fullMeasurementInfo;
    //full measurement only
    TextView sectionIa1, sectionIs2;
    // The Ra, gm and mu rows are filled only by the full-measurement path.
    TextView Ra1, Ra2;
    TextView gm1, gm2;
    TextView mu1, mu2;

    //max A/300V, max A/400V
    int maxVoltage;
    // Active limits, picked from the 300 or 400 pairs by the is300 preference in onCreate and
    // again on every test click.
    int maxVoltageFullMeas;
    // maxVoltage caps va and vs for any test, and maxVoltageFullMeas is the lower cap under which
    // the full measurement runs. With is300 true, a va of 280 V is accepted (280 ≤ 300) but gets
    // the normal test (280 > 272).
    int maxVoltage300 = 300;
    int maxVoltage400 = 400;
    int maxVoltageFullMeas300 = 272;
    int maxVoltageFullMeas400 = 363;

    //checking if bluetooth is off
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing; it matches no case, so nothing
                // happens, and the turning-on and on states are ignored the same way.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Both the off and the turning-off states close every activity in this task
                    // with finishAffinity, and this screen's onDestroy then tears down the socket
                    // and the service.
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(getApplicationContext(), "Bluetooth turned off... App closing", Toast.LENGTH_LONG).show();
                        finishAffinity();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Toast.makeText(getApplicationContext(), "Bluetooth is turning off... App closing", Toast.LENGTH_LONG).show();
                        finishAffinity();
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Teardown order: pending delays and the progress dialog go first, then the receiver and
        // the socket, then the service binding, and last the service itself is stopped.
        super.onDestroy();
        // The delays still pending are dropped with their progress dialog, so none of them writes
        // to the closed socket or shows a dialog on this destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (PRdialog != null) {
            PRdialog.dismiss();
        }
        // Only an IOException from closing the socket is caught here; it is printed and the
        // teardown continues with unbinding and stopping the service.
        try {
            unregisterReceiver(mReceiver);
            if (btService.mBluetoothAdapter != null) {
                btService.mBluetoothAdapter.cancelDiscovery();
                if (btService.mBtSocket != null) {
                    btService.mBtSocket.close();
                }
            }
        } catch (IOException s) {
            s.printStackTrace();
        }
        // The binding made in onCreate is released, and then the service is stopped.
        unbindService(myConnection);
        stopService(new Intent(this, BluetoothService.class));
    }

    //onBackPressed -> exiting
    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly; it asks for confirmation, and Exit finishes
        // every activity of the task with finishAffinity, not only this one.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Are you sure you want to exit the app?");

        alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finishAffinity();
            }
        });

        // A null listener makes Cancel just close the dialog and keep the screen open.
        alertDialog.setNegativeButton("Cancel", null);

        AlertDialog exitingAlertDialog = alertDialog.create();
        exitingAlertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The binding, views, preferences, Bluetooth state receiver and voltage limits are set up
        // here; the click handlers are attached last and only touch btService once they are
        // clicked.
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.quick_test));
        setContentView(R.layout.activity_test);
        Intent startBtService = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // through myConnection, so btService is still null when onCreate returns.
        bindService(startBtService, myConnection, BIND_AUTO_CREATE);

        // One Calculations instance holds the parsed results between calls, and the result dialogs
        // read its fields, such as IaRaw, IsRaw and Vatmp, right after each parse.
        calc = new Calculations(this);

        heaterBtn = findViewById(R.id.heaterBtn);
        heaterVoltage = findViewById(R.id.vfEditText);
        testBtn = findViewById(R.id.TestBtn);

        vatext = findViewById(R.id.vaText);
        vstext = findViewById(R.id.vsText);
        vgtext = findViewById(R.id.vgText);

        iaNomEditText = findViewById(R.id.IaNominalEditText);
        isNomEditText = findViewById(R.id.IsNominalEditText);

        tubeName = findViewById(R.id.tubeNameEditText);

        va = findViewById(R.id.va);
        vs = findViewById(R.id.vs);
        ianomtxtview = findViewById(R.id.IaNominalTxtView);
        isnomtxtview = findViewById(R.id.IsNominalTxtView);

        radioGroup1 = findViewById(R.id.RadioGroup1);
        radioTriode = findViewById(R.id.radioBtnTriode);
        radioPentode = findViewById(R.id.radioBtnPentode);


        savedData = getSharedPreferences(FILENAME, MODE_PRIVATE);
        editor = savedData.edit();
        editor.apply();

        //checking if bluetooth is off
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // screen.
        registerReceiver(mReceiver, filter);

        //If mains = 300V -> max 300 || if mains = 400V -> max 400
        if (savedData.getBoolean("is300", true)) {
            // getBoolean defaults to true, so a missing is300 key gives the 300 V pair: 300 for
            // any test and 272 for the full measurement.
            maxVoltage = maxVoltage300;
            maxVoltageFullMeas = maxVoltageFullMeas300;
        } else {
            maxVoltage = maxVoltage400;
            maxVoltageFullMeas = maxVoltageFullMeas400;
        }

        // The chosen radio button sets triodeChecked and relabels the input fields; the result
        // dialogs read triodeChecked later to pick their own labels. Until a button is chosen,
        // triodeChecked stays false and the result dialogs use pentode labels.
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            @SuppressLint({"SetTextI18n"})
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioBtnTriode) {
                    triodeChecked = true;
                    va.setText("Va1 (V):");
                    vs.setText("Va2 (V):");
                    ianomtxtview.setText("Ia1 (mA):");
                    isnomtxtview.setText("Ia2 (mA):");
                } else if (checkedId == R.id.radioBtnPentode) {
                    triodeChecked = false;
                    va.setText("Va (V):");
                    vs.setText("Vs (V):");
                    ianomtxtview.setText("Ia (mA):");
                    isnomtxtview.setText("Is (mA):");
                }
            }
        });

        // One button toggles the heater: the first branch aborts a heated state, and the second
        // validates the voltage and starts the 10 second heating wait.
        heaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint({"SetTextI18n"})
            public void onClick(View v) {
                // The soft keyboard is closed from whichever view holds focus; with no focused
                // view there is no window token to pass, so the step is skipped.
                View view = TestActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) TestActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Abort clears the heater part and locks the test inputs before any command goes
                // out, so no test can be started while the two delayed commands below are still
                // pending.
                if (heaterOn) {
                    heaterFinal = "";
                    heaterVoltage.setEnabled(true);
                    vatext.setEnabled(false);
                    vstext.setEnabled(false);
                    vgtext.setEnabled(false);
                    testBtn.setEnabled(false);
                    heaterBtn.getBackground().clearColorFilter();
                    iaNomEditText.setEnabled(false);
                    isNomEditText.setEnabled(false);
                    tubeName.setEnabled(false);

                    // Two commands follow one second apart, each written after a new
                    // beginListenForData(17) call, and one second after the second command the
                    // listener worker is stopped. The delays run on handler, so onDestroy drops
                    // them if the screen closes first.
                    btService.beginListenForData(17);
                    btService.writeData("300000000000000000");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btService.beginListenForData(17);
                            btService.writeData("400000000000000000");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btService.stopWorker = true;
                                    btService.workerThread.interrupt();
                                }
                            }, 1000);
                        }
                    }, 1000);
                    // heaterOn and the button label change at once, about two seconds before both
                    // delayed commands have been sent.
                    heaterOn = false;
                    heaterBtn.setText("Heater on");
                } else {
                    // The heater voltage is accepted only when it is non-empty, not exactly "0" or
                    // ".", and at most 19.5 V. The checks are evaluated left to right, so an empty
                    // field or a lone "." is caught before parseFloat runs.
                    if (!heaterVoltage.getText().toString().equals("0") && heaterVoltage.getText().length() > 0 && !heaterVoltage.getText().toString().equals(".") && (Float.parseFloat(heaterVoltage.getText().toString()) > 19.5) == false) {
                        // Accepted voltage: a progress dialog that cannot be cancelled covers the
                        // screen for the whole heating wait.
                        heaterVoltage.setError(null);
                        heaterVoltageRaw = heaterVoltage.getText().toString();
                        PRdialog = new ProgressDialog(TestActivity.this);
                        PRdialog.setTitle("Heating");
                        PRdialog.setMessage("Please wait while tube is heating. It's recommended to wait +/- 1 min. until the tube is completely heated.");
                        PRdialog.setCancelable(false);
                        PRdialog.show();

                        // calc.heaterVoltage builds the heater part from the entered text and the
                        // stored supVString parsed as a float; the result stays in heaterFinal for
                        // every later test command.
                        heaterFinal = calc.heaterVoltage(heaterVoltageRaw, Float.parseFloat(savedData.getString("supVString", null)));
                        btService.beginListenForData(17);
                        // The heater command is the fixed prefix followed by heaterFinal; its
                        // reply is not read, and the worker is only stopped after the wait.
                        btService.writeData("40000000000000" + heaterFinal + "");

                        // After 10 seconds the listener stops, the dialog closes and the screen
                        // switches to the heated state: the button is tinted and relabelled Abort,
                        // the heater field is locked, and the test inputs and test button are
                        // unlocked.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btService.workerThread.interrupt();
                                btService.stopWorker = true;
                                PRdialog.dismiss();
                                //setting heater ON
                                heaterBtn.getBackground().setColorFilter(Color.parseColor("#ffd740"), PorterDuff.Mode.MULTIPLY);
                                heaterOn = true;
                                heaterVoltage.setEnabled(false);
                                heaterBtn.setText("Abort");
                                vatext.setEnabled(true);
                                vstext.setEnabled(true);
                                vgtext.setEnabled(true);
                                testBtn.setEnabled(true);
                                iaNomEditText.setEnabled(true);
                                isNomEditText.setEnabled(true);
                                tubeName.setEnabled(true);
                            }
                        }, 10000);
                        //invalid heater voltage
                    } else if (heaterVoltage.getText().toString().equals("0")) {
                        heaterVoltage.setError("Heater voltage can't be 0.");
                    } else if (heaterVoltage.getText().length() < 1 || heaterVoltage.getText().toString().equals(".")) {
                        heaterVoltage.setError("Please provide a heater voltage.");
                    } else if (Float.parseFloat(heaterVoltage.getText().toString()) > 19.5) {
                        heaterVoltage.setError("The requested heater voltage is too high.");
                    }
                }
            }
        });


        // Validates every field, chooses between the normal and the full measurement, sends the
        // command or command sequence, and after the wait fills a result dialog.
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View view = TestActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) TestActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The nominal currents are cleared, so a rejected click keeps no value from the
                // last accepted one.
                ianom = 0;
                isnom = 0;

                // is300 is read again on each click, so a value stored while this screen stayed
                // open applies to the next test.
                if (savedData.getBoolean("is300", true)) {
                    maxVoltage = maxVoltage300;
                    maxVoltageFullMeas = maxVoltageFullMeas300;
                } else {
                    maxVoltage = maxVoltage400;
                    maxVoltageFullMeas = maxVoltageFullMeas400;
                }

                // These checks run before any parseFloat call on the fields. They reject empty
                // fields and the partial entries "-", "." and "-.", which cannot be parsed, and
                // they reject nominal currents of exactly "0", because those are the divisors of
                // the percentages.
                if (vatext.getText().length() > 0 && !vatext.getText().toString().equals(".") && vstext.getText().length() > 0 && !vstext.getText().toString().equals(".") && vgtext.getText().length() > 0 && !vgtext.getText().toString().equals("-") && !vgtext.getText().toString().equals(".") && !vgtext.getText().toString().equals("-.") && iaNomEditText.getText().length() > 0 && !iaNomEditText.getText().toString().equals(".") && isNomEditText.getText().length() > 0 && !isNomEditText.getText().toString().equals(".") && !iaNomEditText.getText().toString().equals("0") && !isNomEditText.getText().toString().equals("0")) {

                    // Ranges: va and vs from 5 to maxVoltage, and |vg| at most 50. With is300
                    // true, va 250, vs 250 and vg -12 pass, while va 320 or vg -55 fall through to
                    // the error branch below.
                    if ((
                            Float.parseFloat(vatext.getText().toString()) > maxVoltage
                            || Float.parseFloat(vstext.getText().toString()) > maxVoltage
                            || Math.abs(Float.parseFloat(vgtext.getText().toString())) > 50
                            || Float.parseFloat(vatext.getText().toString()) < 5
                            || Float.parseFloat(vstext.getText().toString()) < 5
                    ) == false) {
                        // Old error marks are cleared on every field once all values pass.
                        vatext.setError(null);
                        vstext.setError(null);
                        vgtext.setError(null);
                        iaNomEditText.setError(null);
                        isNomEditText.setError(null);


                        // Snapshots of the accepted field texts; these strings, not the fields,
                        // feed Calculations and the full-measurement decision.
                        vatmp = vatext.getText().toString();
                        vstmp = vstext.getText().toString();
                        vgtmp = vgtext.getText().toString();

                        // The nominal currents are parsed only here, after the checks, for the
                        // percentage lines run later by the delayed result step.
                        ianom = Float.parseFloat(iaNomEditText.getText().toString());
                        isnom = Float.parseFloat(isNomEditText.getText().toString());

                        // The full measurement runs only when va and vs are at most
                        // maxVoltageFullMeas, |vg| is at most 45 and vg is not 0. With is300 true,
                        // va 250, vs 250 and vg -12 give the full measurement, while vg 0 or vg
                        // -48 give the normal test.
                        fullMeasureNeeded = (
                                Float.parseFloat(vatmp) > maxVoltageFullMeas
                                        || Float.parseFloat(vstmp) > maxVoltageFullMeas
                                        || Math.abs(Float.parseFloat(vgtmp)) > 45
                                        || Math.abs(Float.parseFloat(vgtmp)) == 0
                        ) == false;

                        // The normal test uses one command, one 4 second wait and one reply.
                        if (fullMeasureNeeded == false) {

                            // calc.testNormal turns the three voltage texts into the command body
                            // sent after the "10" prefix.
                            sendString = calc.testNormal(vatmp, vstmp, vgtmp);

                            // A body that contains the text "null", or a stored supVfloat of 0
                            // (which is also the default when the key is missing), counts as a
                            // failure: only a toast is shown and nothing is written.
                            if (sendString.contains("null") == true || savedData.getFloat("supVfloat", 0) == 0) {
                                Toast.makeText(getApplicationContext(), "Something went wrong, please try again", Toast.LENGTH_LONG).show();
                            } else {
                                // The listener is started with 55, the value used for every test
                                // exchange, before the command is written; the reply is read from
                                // btService.ResultString once the delay below has passed.
                                btService.beginListenForData(55);
                                btService.writeData("10" + sendString + heaterFinal);
                                PRdialog = new ProgressDialog(TestActivity.this);
                                PRdialog.setTitle("Testing");
                                PRdialog.setMessage("Please wait while the tube is being tested...");
                                PRdialog.setCancelable(false);
                                PRdialog.show();

                                // After 4 seconds, whatever btService.ResultString then holds is
                                // parsed, and the result dialog is built.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    @SuppressLint({"InflateParams", "SetTextI18n"})
                                    public void run() {
                                        iaPercentTmp = 0;
                                        isPercentTmp = 0;
                                        iaPercent = 0;
                                        isPercent = 0;

                                        // testResultsNormal fills calc.IaRaw, IsRaw, Vatmp and
                                        // Vstmp from the reply, and the lines below read them
                                        // straight away.
                                        calc.testResultsNormal(btService.ResultString);

                                        // Percent of nominal: with IaRaw 45 mA and ianom 50 mA, 45
                                        // / 50 * 100 = 90.0, shown as 90.
                                        iaPercentTmp = ((calc.IaRaw / ianom) * 100);
                                        isPercentTmp = ((calc.IsRaw / isnom) * 100);

                                        iaPercent = (int) iaPercentTmp;
                                        isPercent = (int) isPercentTmp;

                                        // After the reply is taken, the same command string that
                                        // the abort path writes first is sent with a 17 listener.
                                        btService.beginListenForData(17);
                                        btService.writeData("300000000000000000");

                                        // The progress dialog closes before the result dialog is
                                        // built.
                                        PRdialog.dismiss();

                                        // A new dialog_results layout is inflated for each test
                                        // and the shared TextView fields are pointed at its views;
                                        // the null root is why InflateParams is suppressed.
                                        AlertDialog.Builder resultbuilder = new AlertDialog.Builder(TestActivity.this);
                                        View ResultDialogView = getLayoutInflater().inflate(R.layout.dialog_results, null);
                                        resultbuilder.setView(ResultDialogView);

                                        IacurrentResult = ResultDialogView.findViewById(R.id.Ia_current_result);
                                        IscurrentResult = ResultDialogView.findViewById(R.id.Is_current_result);
                                        IacurrentPercent = ResultDialogView.findViewById(R.id.IaResultResultPercent);
                                        IscurrentPercent = ResultDialogView.findViewById(R.id.IsResultResultPercent);
                                        VaInfoResult = ResultDialogView.findViewById(R.id.vaMeasTxtViewResult);
                                        VsInfoResult = ResultDialogView.findViewById(R.id.vsMeasTxtViewResult);
                                        iaresultTXTv = ResultDialogView.findViewById(R.id.IaMAtextview_result);
                                        isresultTXTv = ResultDialogView.findViewById(R.id.IsMAtextview_result);
                                        IaPerVs = ResultDialogView.findViewById(R.id.unnamed1_result);
                                        IsPerVa = ResultDialogView.findViewById(R.id.unnamed2_result);
                                        fullMeasurementInfo = ResultDialogView.findViewById(R.id.fullmeasurementinfo);
                                        tubeNametxtViewResult = ResultDialogView.findViewById(R.id.tubeName_result);
                                        tubenameLinearSpacer = ResultDialogView.findViewById(R.id.whitespaceInResult10);
                                        tubenameLinearName = ResultDialogView.findViewById(R.id.linearLayout7_Result);

                                        // Not cancelable, so only the Ok button closes the result.
                                        resultbuilder.setCancelable(false);
                                        resultbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog alertDialogResult = resultbuilder.create();
                                        // The dialog is shown before its texts are set; the views
                                        // already exist after inflation, so setting them
                                        // afterwards updates the visible dialog.
                                        alertDialogResult.show();


                                        // The labels follow triodeChecked as it stands when the
                                        // delay ends, not as it was when the test was clicked.
                                        if (triodeChecked == true) {
                                            VaInfoResult.setText("Va1: " + String.valueOf(calc.Vatmp) + " V");
                                            VsInfoResult.setText("Va2: " + String.valueOf(calc.Vstmp) + " V");
                                            iaresultTXTv.setText("Ia1 (mA):");
                                            isresultTXTv.setText("Ia2 (mA):");
                                            // For a triode, both sections are anodes, so the
                                            // pentode-only IaPerVs and IsPerVa rows are hidden.
                                            IaPerVs.setVisibility(View.GONE);
                                            IsPerVa.setVisibility(View.GONE);
                                        } else { // radioPentode.isChecked() == true
                                            VaInfoResult.setText("Va: " + String.valueOf(calc.Vatmp) + " V");
                                            VsInfoResult.setText("Vs: " + String.valueOf(calc.Vstmp) + " V");
                                            iaresultTXTv.setText("Ia (mA):");
                                            isresultTXTv.setText("Is (mA):");
                                            IaPerVs.setVisibility(View.VISIBLE);
                                            IsPerVa.setVisibility(View.VISIBLE);
                                        }
                                        // String.valueOf prints the floats as Java formats them,
                                        // for example 45.0 mA, while the percentages are the
                                        // truncated ints.
                                        IacurrentResult.setText(String.valueOf(calc.IaRaw) + " mA");
                                        IscurrentResult.setText(String.valueOf(calc.IsRaw) + " mA");
                                        IacurrentPercent.setText(String.valueOf(iaPercent));
                                        IscurrentPercent.setText(String.valueOf(isPercent));
                                        fullMeasurementInfo.setText("Not a full measurement");

                                        // The tube name rows are shown only when the name field
                                        // has text; an empty name hides both rows.
                                        if (tubeName.getText().length() < 1) {
                                            tubenameLinearSpacer.setVisibility(View.GONE);
                                            tubenameLinearName.setVisibility(View.GONE);
                                        } else {
                                            if (tubenameLinearSpacer.getVisibility() == View.GONE) {
                                                tubenameLinearSpacer.setVisibility(View.VISIBLE);
                                            }
                                            if (tubenameLinearName.getVisibility() == View.GONE) {
                                                tubenameLinearName.setVisibility(View.VISIBLE);
                                            }
                                            // The name is copied only when both rows end up
                                            // visible; a row left in a state other than GONE or
                                            // VISIBLE leaves the name unset.
                                            if (tubenameLinearSpacer.getVisibility() == View.VISIBLE && tubenameLinearName.getVisibility() == View.VISIBLE) {
                                                tubeNametxtViewResult.setText(tubeName.getText().toString());
                                            }
                                        }
                                    }
                                }, 4000);
                            }
                        } else {
                            // Full measurement: calc.testFullMeasure fills nine command parts, the
                            // three working-point parts and a plus and a minus part for each
                            // voltage, and they are copied to fields so the nested runnables can
                            // use them.
                            calc.testFullMeasure(vatmp, vstmp, vgtmp);

                            vaNul = calc.vahex0Full;
                            vsNul = calc.vshex0Full;
                            vgNul = calc.vghex0Full;

                            vaPlus = calc.vahexPlusFull;
                            vsPlus = calc.vshexPlusFull;
                            vgPlus = calc.vghexPlusFull;

                            vaMin = calc.vahexMinFull;
                            vsMin = calc.vshexMinFull;
                            vgMin = calc.vghexMinFull;

                            // The numeric grid values are kept for the final calculation.
                            vgPlusFloat = calc.vgPlusfordelta;
                            vgMinFloat = calc.vgMinfordelta;


                            //waiting dialog
                            PRdialog = new ProgressDialog(TestActivity.this);
                            // The progress dialog stays up through the whole sequence, about 17.5
                            // seconds: 500 + 3200 ms for the first step and 500 + 1800 ms for each
                            // of the other six, so 3700 + 6 × 2300 = 17500 ms.
                            PRdialog.setTitle("Testing");
                            PRdialog.setMessage("Please wait while the tube is being tested... (a full measurement can take up to 20 seconds. (Bluetooth limitations))");
                            PRdialog.setCancelable(false);
                            PRdialog.show();

                            //sending & receiving data
                            btService.beginListenForData(55);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Step 1 sends the working point unchanged.
                                    btService.writeData("10" + vaNul + vsNul + vgNul + heaterFinal);

                                    // The first reply gets 3200 ms, and each of the six later
                                    // replies gets 1800 ms.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The worker is interrupted and flagged to stop, and
                                            // then this step's reply is copied before the next
                                            // listener starts.
                                            btService.workerThread.interrupt();
                                            btService.stopWorker = true;
                                            vaVsVgNulResult = btService.ResultString;

                                            btService.beginListenForData(55);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Step 2 replaces va with its plus part and keeps vs
                                                    // and vg at the working point.
                                                    btService.writeData("10" + vaPlus + vsNul + vgNul + heaterFinal);

                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            btService.workerThread.interrupt();
                                                            btService.stopWorker = true;
                                                            vaplusVsVgResult = btService.ResultString;

                                                            btService.beginListenForData(55);
                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Step 3 replaces va with its minus part.
                                                                    btService.writeData("10" + vaMin + vsNul + vgNul + heaterFinal);

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            btService.workerThread.interrupt();
                                                                            btService.stopWorker = true;
                                                                            vaminVsVgResult = btService.ResultString;

                                                                            btService.beginListenForData(55);
                                                                            handler.postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Step 4 replaces vs with its plus part.
                                                                                    btService.writeData("10" + vaNul + vsPlus + vgNul + heaterFinal);

                                                                                    handler.postDelayed(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            btService.workerThread.interrupt();
                                                                                            btService.stopWorker = true;
                                                                                            vaVsplusVgResult = btService.ResultString;

                                                                                            btService.beginListenForData(55);
                                                                                            handler.postDelayed(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    // Step 5 replaces vs with its minus part.
                                                                                                    btService.writeData("10" + vaNul + vsMin + vgNul + heaterFinal);

                                                                                                    handler.postDelayed(new Runnable() {
                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                            btService.workerThread.interrupt();
                                                                                                            btService.stopWorker = true;
                                                                                                            vaVsminVgResult = btService.ResultString;

                                                                                                            btService.beginListenForData(55);
                                                                                                            handler.postDelayed(new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                    // Step 6 replaces vg with its plus part.
                                                                                                                    btService.writeData("10" + vaNul + vsNul + vgPlus + heaterFinal);

                                                                                                                    handler.postDelayed(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            btService.workerThread.interrupt();
                                                                                                                            btService.stopWorker = true;
                                                                                                                            vaVsVgplusResult = btService.ResultString;

                                                                                                                            btService.beginListenForData(55);
                                                                                                                            handler.postDelayed(new Runnable() {
                                                                                                                                @Override
                                                                                                                                public void run() {
                                                                                                                                    // Step 7 replaces vg with its minus part; its reply
                                                                                                                                    // is the last one collected.
                                                                                                                                    btService.writeData("10" + vaNul + vsNul + vgMin + heaterFinal);

                                                                                                                                    handler.postDelayed(new Runnable() {
                                                                                                                                        @SuppressLint({"SetTextI18n", "InflateParams"})
                                                                                                                                        @Override
                                                                                                                                        public void run() {
                                                                                                                                            // The final step stops the worker, stores the
                                                                                                                                            // seventh reply, and then computes and shows every
                                                                                                                                            // result.
                                                                                                                                            btService.workerThread.interrupt();
                                                                                                                                            btService.stopWorker = true;
                                                                                                                                            vaVsVgminResult = btService.ResultString;

                                                                                                                                            //Calculating original quiescent point + percentages
                                                                                                                                            iaPercentTmp = 0;
                                                                                                                                            isPercentTmp = 0;
                                                                                                                                            iaPercent = 0;
                                                                                                                                            isPercent = 0;

                                                                                                                                            // resultsFullMeasurement gets the seven replies in
                                                                                                                                            // the order they were collected, plus the grid
                                                                                                                                            // values and triodeChecked, and fills the calc
                                                                                                                                            // fields read below: IaRawNul, IsRawNul, VatmpNul,
                                                                                                                                            // VstmpNul, Ra1, Ra2, gm1, gm2, mu1, mu2, IaPerVs
                                                                                                                                            // and IsPerVa.
                                                                                                                                            calc.resultsFullMeasurement(vaVsVgNulResult,
                                                                                                                                                    vaplusVsVgResult, vaminVsVgResult,
                                                                                                                                                    vaVsplusVgResult, vaVsminVgResult,
                                                                                                                                                    vaVsVgplusResult, vaVsVgminResult,
                                                                                                                                                    vgPlusFloat, vgMinFloat, triodeChecked);

                                                                                                                                            // The percentages use the working-point currents;
                                                                                                                                            // with IsRawNul 6 mA and isnom 8 mA, 6 / 8 * 100 =
                                                                                                                                            // 75.
                                                                                                                                            iaPercentTmp = ((calc.IaRawNul / ianom) * 100);
                                                                                                                                            isPercentTmp = ((calc.IsRawNul / isnom) * 100);

                                                                                                                                            iaPercent = (int) iaPercentTmp;
                                                                                                                                            isPercent = (int) isPercentTmp;

                                                                                                                                            // The same follow-up command as after the normal
                                                                                                                                            // test is sent once all replies are in.
                                                                                                                                            btService.beginListenForData(17);
                                                                                                                                            btService.writeData("300000000000000000");

                                                                                                                                            PRdialog.dismiss();

                                                                                                                                            //showing results dialog
                                                                                                                                            AlertDialog.Builder resultbuilderFull = new AlertDialog.Builder(TestActivity.this);
                                                                                                                                            // Another new result dialog; besides the normal
                                                                                                                                            // views, the section titles and the Ra, gm and mu
                                                                                                                                            // rows are looked up.
                                                                                                                                            View ResultDialogViewFull = getLayoutInflater().inflate(R.layout.dialog_results, null);
                                                                                                                                            resultbuilderFull.setView(ResultDialogViewFull);

                                                                                                                                            IacurrentResult = ResultDialogViewFull.findViewById(R.id.Ia_current_result);
                                                                                                                                            IscurrentResult = ResultDialogViewFull.findViewById(R.id.Is_current_result);
                                                                                                                                            IacurrentPercent = ResultDialogViewFull.findViewById(R.id.IaResultResultPercent);
                                                                                                                                            IscurrentPercent = ResultDialogViewFull.findViewById(R.id.IsResultResultPercent);
                                                                                                                                            VaInfoResult = ResultDialogViewFull.findViewById(R.id.vaMeasTxtViewResult);
                                                                                                                                            VsInfoResult = ResultDialogViewFull.findViewById(R.id.vsMeasTxtViewResult);
                                                                                                                                            iaresultTXTv = ResultDialogViewFull.findViewById(R.id.IaMAtextview_result);
                                                                                                                                            isresultTXTv = ResultDialogViewFull.findViewById(R.id.IsMAtextview_result);
                                                                                                                                            fullMeasurementInfo = ResultDialogViewFull.findViewById(R.id.fullmeasurementinfo);
                                                                                                                                            sectionIa1 = ResultDialogViewFull.findViewById(R.id.section1);
                                                                                                                                            sectionIs2 = ResultDialogViewFull.findViewById(R.id.section2);
                                                                                                                                            Ra1 = ResultDialogViewFull.findViewById(R.id.RaKOhm1_result);
                                                                                                                                            Ra2 = ResultDialogViewFull.findViewById(R.id.RaKOhm2_result);
                                                                                                                                            gm1 = ResultDialogViewFull.findViewById(R.id.gmMaperV1_result);
                                                                                                                                            gm2 = ResultDialogViewFull.findViewById(R.id.gmMaperV2_result);
                                                                                                                                            mu1 = ResultDialogViewFull.findViewById(R.id.mu1_result);
                                                                                                                                            mu2 = ResultDialogViewFull.findViewById(R.id.mu2_result);
                                                                                                                                            IaPerVs = ResultDialogViewFull.findViewById(R.id.unnamed1_result);
                                                                                                                                            IsPerVa = ResultDialogViewFull.findViewById(R.id.unnamed2_result);

                                                                                                                                            tubeNametxtViewResult = ResultDialogViewFull.findViewById(R.id.tubeName_result);
                                                                                                                                            tubenameLinearSpacer = ResultDialogViewFull.findViewById(R.id.whitespaceInResult10);
                                                                                                                                            tubenameLinearName = ResultDialogViewFull.findViewById(R.id.linearLayout7_Result);

                                                                                                                                            resultbuilderFull.setCancelable(false);
                                                                                                                                            resultbuilderFull.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                    dialog.dismiss();
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                            AlertDialog alertDialogResultFull = resultbuilderFull.create();
                                                                                                                                            alertDialogResultFull.show();


                                                                                                                                            // For a triode, both sections are anodes, so the two
                                                                                                                                            // columns are titled Section 1 and Section 2; for a
                                                                                                                                            // pentode they are titled Ia and Is.
                                                                                                                                            if (triodeChecked == true) {
                                                                                                                                                VaInfoResult.setText("Va1: " + String.valueOf(calc.VatmpNul) + " V");
                                                                                                                                                VsInfoResult.setText("Va2: " + String.valueOf(calc.VstmpNul) + " V");
                                                                                                                                                iaresultTXTv.setText("Ia1 (mA):");
                                                                                                                                                isresultTXTv.setText("Ia2 (mA):");
                                                                                                                                                sectionIa1.setText("Section 1");
                                                                                                                                                sectionIs2.setText("Section 2");
                                                                                                                                                IaPerVs.setVisibility(View.GONE);
                                                                                                                                                IsPerVa.setVisibility(View.GONE);
                                                                                                                                            } else { // radioPentode.isChecked() == true
                                                                                                                                                VaInfoResult.setText("Va: " + String.valueOf(calc.VatmpNul) + " V");
                                                                                                                                                VsInfoResult.setText("Vs: " + String.valueOf(calc.VstmpNul) + " V");
                                                                                                                                                iaresultTXTv.setText("Ia (mA):");
                                                                                                                                                isresultTXTv.setText("Is (mA):");
                                                                                                                                                sectionIa1.setText("Ia");
                                                                                                                                                sectionIs2.setText("Is");
                                                                                                                                                IaPerVs.setVisibility(View.VISIBLE);
                                                                                                                                                IsPerVa.setVisibility(View.VISIBLE);
                                                                                                                                            }
                                                                                                                                            // The header marks the dialog as a full measurement,
                                                                                                                                            // where the normal test writes Not a full
                                                                                                                                            // measurement.
                                                                                                                                            fullMeasurementInfo.setText("Full measurement:");
                                                                                                                                            IacurrentResult.setText(String.valueOf(calc.IaRawNul) + " mA");
                                                                                                                                            IscurrentResult.setText(String.valueOf(calc.IsRawNul) + " mA");
                                                                                                                                            IacurrentPercent.setText(String.valueOf(iaPercent));
                                                                                                                                            IscurrentPercent.setText(String.valueOf(isPercent));

                                                                                                                                            // The unit suffixes are escape codes, an ohm sign
                                                                                                                                            // for Ra and a micro sign for the IaPerVs and IsPerVa values, so
                                                                                                                                            // the source file stays plain ASCII.
                                                                                                                                            Ra1.setText(String.valueOf(calc.Ra1) + " k\u2126");
                                                                                                                                            Ra2.setText(String.valueOf(calc.Ra2) + " k\u2126");
                                                                                                                                            // IaPerVs and IsPerVa are filled only for
                                                                                                                                            // pentodes, because their rows are hidden for
                                                                                                                                            // triodes.
                                                                                                                                            if (triodeChecked == false) {
                                                                                                                                                IaPerVs.setText(String.valueOf(calc.IaPerVs) + " \u00b5A/V");
                                                                                                                                                IsPerVa.setText(String.valueOf(calc.IsPerVa) + " \u00b5A/V");
                                                                                                                                            }
                                                                                                                                            // gm and mu are filled for both tube types.
                                                                                                                                            gm1.setText(String.valueOf(calc.gm1) + " mA/V");
                                                                                                                                            gm2.setText(String.valueOf(calc.gm2) + " mA/V");
                                                                                                                                            mu1.setText(String.valueOf(calc.mu1));
                                                                                                                                            mu2.setText(String.valueOf(calc.mu2));

                                                                                                                                            // Same tube-name handling as in the normal result
                                                                                                                                            // dialog.
                                                                                                                                            if (tubeName.getText().length() < 1) {
                                                                                                                                                tubenameLinearSpacer.setVisibility(View.GONE);
                                                                                                                                                tubenameLinearName.setVisibility(View.GONE);
                                                                                                                                            } else {
                                                                                                                                                if (tubenameLinearSpacer.getVisibility() == View.GONE) {
                                                                                                                                                    tubenameLinearSpacer.setVisibility(View.VISIBLE);
                                                                                                                                                }
                                                                                                                                                if (tubenameLinearName.getVisibility() == View.GONE) {
                                                                                                                                                    tubenameLinearName.setVisibility(View.VISIBLE);
                                                                                                                                                }
                                                                                                                                                if (tubenameLinearSpacer.getVisibility() == View.VISIBLE && tubenameLinearName.getVisibility() == View.VISIBLE) {
                                                                                                                                                    tubeNametxtViewResult.setText(tubeName.getText().toString());
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }, 1800);
                                                                                                                                }
                                                                                                                            }, 500);
                                                                                                                        }
                                                                                                                    }, 1800);
                                                                                                                }
                                                                                                            }, 500);
                                                                                                        }
                                                                                                    }, 1800);
                                                                                                }
                                                                                            }, 500);
                                                                                        }
                                                                                    }, 1800);
                                                                                }
                                                                            }, 500);
                                                                        }
                                                                    }, 1800);
                                                                }
                                                            }, 500);
                                                        }
                                                    }, 1800);
                                                }
                                            }, 500);
                                        }
                                    }, 3200);
                                }
                            }, 500);

                        }
                    } else {
                        // Each failing rule sets its own error, so several fields can be marked at
                        // once; for vs 500 and vg 60, both vstext and vgtext get the too-high
                        // message.
                        if (Float.parseFloat(vatext.getText().toString()) > maxVoltage) {
                            vatext.setError("The requested voltage is too high.");
                        }
                        if (Float.parseFloat(vstext.getText().toString()) > maxVoltage) {
                            vstext.setError("The requested voltage is too high.");
                        }
                        if (Math.abs(Float.parseFloat(vgtext.getText().toString())) > 50) {
                            vgtext.setError("The requested voltage is too high.");
                        }
                        // A value under 5 cannot also be above maxVoltage, so for one field at
                        // most one of the two range messages is set.
                        if (Float.parseFloat(vatext.getText().toString()) < 5) {
                            vatext.setError("The minimum value is 5.");
                        }
                        if (Float.parseFloat(vstext.getText().toString()) < 5) {
                            vstext.setError("The minimum value is 5.");
                        }
                    }
                } else {//if the user didn't set voltages
                    // Missing input: every empty or unparsable field is marked, and the parsable
                    // voltages are still checked against their limits, so one click reports all
                    // problems together.
                    if (vatext.getText().length() <= 0 || vatext.getText().toString().equals(".")) {
                        vatext.setError("Please provide the voltage.");
                    }
                    if (vstext.getText().length() <= 0 || vstext.getText().toString().equals(".")) {
                        vstext.setError("Please provide the voltage.");
                    }
                    // A lone "-" in the grid field asks for the grid voltage, while "-." and "."
                    // get the general message.
                    if (vgtext.getText().length() <= 0 || vgtext.getText().toString().equals("-")) {
                        vgtext.setError("Please provide the grid voltage.");
                    }
                    if (vgtext.getText().toString().equals("-.") || vgtext.getText().toString().equals(".")) {
                        vgtext.setError("Please provide the voltage.");
                    }
                    if (iaNomEditText.getText().length() <= 0 || iaNomEditText.getText().toString().equals(".")) {
                        iaNomEditText.setError("Please provide the nominal current.");
                    }
                    if (isNomEditText.getText().length() <= 0 || isNomEditText.getText().toString().equals(".")) {
                        isNomEditText.setError("Please provide the nominal current.");
                    }
                    // A nominal current of exactly "0" gets its own message.
                    if (iaNomEditText.getText().toString().equals("0")) {
                        iaNomEditText.setError("The value can't be 0.");
                    }
                    if (isNomEditText.getText().toString().equals("0")) {
                        isNomEditText.setError("The value can't be 0.");
                    }
                    // The same emptiness and "." checks come before the parse, so only filled va
                    // and vs texts are compared with maxVoltage.
                    if (vatext.getText().length() > 0 && !vatext.getText().toString().equals(".") && Float.parseFloat(vatext.getText().toString()) > maxVoltage) {
                        vatext.setError("The requested voltage is too high.");
                    }
                    if (vstext.getText().length() > 0 && !vstext.getText().toString().equals(".") && Float.parseFloat(vstext.getText().toString()) > maxVoltage) {
                        vstext.setError("The requested voltage is too high.");
                    }
                    // An empty field and the lone "-", "." and "-." entries are excluded before
                    // parsing so that this check does not throw.
                    if (vgtext.getText().length() > 0 && !vgtext.getText().toString().equals("-") && !vgtext.getText().toString().equals(".") && !vgtext.getText().toString().equals("-.") && Math.abs(Float.parseFloat(vgtext.getText().toString())) > 50) {
                        vgtext.setError("The requested voltage is too high.");
                    }
                }
            }
        });

        // When the grid field gains focus, the cursor moves to the end of its text, so typing
        // continues after an existing sign or value.
        vgtext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vgtext.setSelection(vgtext.getText().length());
                }
            }
        });
    }

    //Bluetooth stuff
    //btService
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        //bound
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own MyLocalBinder, which works for a binding
            // within the same process; getService hands back the service instance stored in
            // btService.
            BluetoothService.MyLocalBinder binder = (BluetoothService.MyLocalBinder) service;
            btService = binder.getService();
            isBound = true;
        }

        @Override
        //unbound
        public void onServiceDisconnected(ComponentName name) {
            // Only isBound changes; btService keeps the last reference.
            isBound = false;
        }
    };
    //onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    //onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help, About and Calibration open with FLAG_ACTIVITY_SINGLE_TOP, so a screen already on
        // top is reused instead of stacked; any other item goes to the superclass, and its result
        // is returned.
        boolean returning = true;
        switch (item.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case R.id.menu_calibration:
                startActivity(new Intent(this, CalibrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            default:
                returning = super.onOptionsItemSelected(item);
        }
        return returning;
    }
}
