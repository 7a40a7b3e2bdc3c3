package be.solleren.utracer3;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;

public class InitializeActivity extends AppCompatActivity {

    //bluetooth object (service)
    BluetoothService btService;

    // Get's instances for the savedData and SaveValues method
    SharedPreferences.Editor editor;
    SharedPreferences savedData;

    //Create dialog
    ProgressDialog dialog;

    Calculations calc =new Calculations(this);

    String FILENAME = "savedData";

    boolean isBound = false;

    // Every delay of this screen is posted here, so that onDestroy can drop the ones still pending.
    final Handler handler = new Handler();

    //This is a special receiver
    //Receivers are normally used to take some action when a certain event happens.
    //Here we use it just to check if bluetooth is disabled and then take some action
    //The event we specify here is when the bluetooth state is changed
    //actions are always a string (IntentFilter must specify an action)
    //Since we turn of the app when Bluetooth is turned of, this moet just be placed in the activities using bluetooth and not globally (like in our button class)
    private final BroadcastReceiver mReceiverInitializeActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only ACTION_STATE_CHANGED is registered for, but the action is checked again before
            // its extra is read.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // ERROR is the default if the extra is missing; it matches no case, so the app
                // stays open.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(getApplicationContext(), "Bluetooth turned off... App closing", Toast.LENGTH_LONG).show();
                        // finishAffinity closes this activity and every activity below it in the
                        // task, not just this screen.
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

    private ServiceConnection myConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            BluetoothService.MyLocalBinder b = (BluetoothService.MyLocalBinder) binder;
            btService = b.getService();
            // isBound only records the connection state; the delayed code waits for btService
            // itself.
            isBound= true;
        }

        public void onServiceDisconnected(ComponentName className) {
            //If the service is abruptly closed, unbinding occurs.
            isBound= false;  //The service is closed
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize);

        //We bind the service to this activity
        Intent startBtService = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, so binding alone is enough to
        // create it here.
        this.bindService(startBtService, myConnection, Context.BIND_AUTO_CREATE);

        //register the receiver
        IntentFilter filterInitializeActivity = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiverInitializeActivity, filterInitializeActivity);

        // Start saving values
        savedData = getSharedPreferences(FILENAME, MODE_PRIVATE);
        editor = savedData.edit();
        // Each put is followed by apply so the reset values are in the shared file before the
        // delayed reads below use savedData.
        editor.apply();
        // The supply-voltage keys are reset on every start so that a value from an earlier run
        // cannot pass the check before TestActivity.
        editor.putString("supVString", "");
        editor.apply();
        editor.putFloat("supVfloat", 0);
        editor.apply();


        // The 200 ms delay gives bindService time to connect; if onServiceConnected has not run
        // yet, btService is still null and the check waits another 200 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (btService == null) {
                    handler.postDelayed(this, 200);
                    return;
                }

                //We have to do a fault check not only for the BT connection but also for the BT adapter soo that at initialize we check if bluetooth is enabled.
                //If we don't do this -> bluetooth will be disabled and the socket is closed. Then calculations is done on supVm.ResultString (from the previous activity) but the socket is closed
                //That's why here we check if both the adapter as well as the socket is enabled/connected
                //In other activities we can just check for socket.
                if (btService.mBluetoothAdapter.isEnabled() && btService.mBtSocket.isConnected()) {
                    //beginListenForData -> we are going to continuously check if a response is returned from the arduino
                    btService.beginListenForData(73);
                    // Both commands are written straight after the listener starts, so the reply
                    // to these writes is what ResultString holds when the 1500 ms step reads it.
                    btService.writeData("00000000008F080808");
                    btService.writeData("500000000000000000");


                    dialog = new ProgressDialog(InitializeActivity.this);
                    dialog.setTitle("Initializing");
                    dialog.setMessage("Please wait while the uTracer is initializing...");
                    dialog.setCancelable(false);
                    dialog.show();

                    //We want to put SplitReceivedPing(ResultString) to the variable supplyV
                    // After we get the value (from SplitReceivedPing), we put the value to supplyV.
                    // Then we parse it and put it in supplyVfloat, so we can again use it maths
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // SplitReceivedPing runs on whatever ResultString holds 1500 ms after
                            // the commands are sent; the float parse below throws if that text is
                            // not a number.
                            editor.putString("supVString", calc.SplitReceivedPing(btService.ResultString));
                            editor.apply();
                            // The string is read back from savedData, so this relies on the apply
                            // just above having updated the in-memory preferences first.
                            editor.putFloat("supVfloat", Float.parseFloat(savedData.getString("supVString", null)));
                            editor.apply();

                            //We need to interrupt the thread.
                            //Otherwise, the received bytes will also be put into data received at a DataFlow command
                            btService.workerThread.interrupt();
                            //stopWorker is set true so that when the master service is destroyed (onDestroy), we don't start processing the message that is still being send (since we intterupt or stop execution)
                            btService.stopWorker =true;

                            // This second delay runs 2000 ms after the value was stored, so the
                            // switch to TestActivity comes about 3.7 s after onCreate in total.
                            handler.postDelayed(new Runnable() {  //Wait a bit longer before checking the saved value
                                public void run() {
                                    //Only continue when SupVString not default 0
                                    if (savedData.getString("supVString", "0").equals("0") == false){
                                        dialog.dismiss();
                                        Intent initialize_to_test= new Intent(getApplicationContext(), TestActivity.class);
                                        startActivity(initialize_to_test);
                                    }
                                }
                            }, 2000);
                        }
                    }, 1500);

                }
                else {
                    Toast.makeText(getApplicationContext(), "Make sure Bluetooth is enabled! The connection is corrupted.\nPlease restart the app.", Toast.LENGTH_LONG).show();
                    finishAffinity();
                }
            }
        }, 200);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Intent menuIntent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_help:
                //We need the HELP activity
                menuIntent = new Intent(this, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(menuIntent);
                break;
            case R.id.menu_about:
                //We need the ABOUT activity
                menuIntent = new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(menuIntent);
                break;
            case R.id.menu_calibration:
                menuIntent = new Intent(this, CalibrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(menuIntent);
                break;
            default:
                // Items not listed here go to the superclass so that its default handling, such as
                // home/up, still works.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();

        //Unregister the receiver so that we don't have problems after closing this activity
        try {
            unregisterReceiver(mReceiverInitializeActivity);

            //close the connection
            if (btService.mBluetoothAdapter != null) {
                btService.mBluetoothAdapter.cancelDiscovery();
                if (btService.mBtSocket != null) btService.mBtSocket.close();
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        }
        //We unbind the service so the services can start/stop itself
        this.unbindService(myConnection);

        //Stop the bluetooth service
        stopService(new Intent(this, BluetoothService.class ));

    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(InitializeActivity.this);
        builder.setMessage("Are you sure you want to exit the app?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        //Close the activity and all subsequent activities in the same affinity
                        finishAffinity();
                    }
                })
                .setNegativeButton("Cancel", null);
        // The Cancel button has no listener, so it only closes the dialog and the activity stays
        // open.
        builder.create().show();
    }




}
