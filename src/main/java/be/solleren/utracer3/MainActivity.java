/*
 * Binds BluetoothService on creation and sends the user to IntroActivity while the saved
 * calibrationDone flag is false or absent. When the adapter is off, it asks for Bluetooth to be
 * switched on. The paired devices fill a list whose rows match pairedDevices position for
 * position. A tap opens an RFCOMM socket to that device and stores it in the bound service for the
 * later screens. InitializeActivity starts only after that connect succeeds. The options menu
 * opens the help, about and calibration screens.
 */
package be.solleren.utracer3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The launcher: sends a first start through the intro, asks for Bluetooth, lists the paired
 * devices and connects the BluetoothService's socket to the one that is tapped.
 */
public class MainActivity extends AppCompatActivity {

    // The serial port profile, which the uTracer's Bluetooth module offers.
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int REQUEST_ENABLE_BT = 1;

    /**
     * Null until onServiceConnected runs; binding is asynchronous, so this is set only some time
     * after onCreate returns.
     */
    BluetoothService btService;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept in the same order as pairedDevicesAdapter's rows, so a tapped list position picks the
     * matching device.
     */
    List<BluetoothDevice> pairedDevices = new ArrayList<>();
    ArrayAdapter<String> pairedDevicesAdapter;
    /**
     * Name of the preferences file that holds the calibrationDone flag.
     */
    String FILENAME = "savedData";

    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            btService = ((BluetoothService.MyLocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindService(new Intent(this, BluetoothService.class), myConnection, BIND_AUTO_CREATE);

        if (!getSharedPreferences(FILENAME, MODE_PRIVATE).getBoolean("calibrationDone", false)) {
            startActivity(new Intent(this, IntroActivity.class));
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the list stays empty below; showPairedBtn fills it once the user
        // has switched Bluetooth on.
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }

        ListView pairedDevicesList = findViewById(R.id.pairedDevicesList);
        pairedDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        pairedDevicesList.setAdapter(pairedDevicesAdapter);

        if (mBluetoothAdapter.isEnabled()) {
            showPairedDevices();
        }
        findViewById(R.id.showPairedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPairedDevices();
            }
        });

        pairedDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // connect() blocks until the link is up or fails; on failure a toast is shown,
                    // and the launcher stays with no new screen started.
                    btService.mBtSocket = pairedDevices.get(position).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    btService.mBtSocket.connect();
                    startActivity(new Intent(getApplicationContext(), InitializeActivity.class));
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Connection failed. Is the uTracer switched on and paired?", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    void showPairedDevices() {
        // Both lists are cleared first, so pressing the button again does not add duplicate rows.
        pairedDevices.clear();
        pairedDevicesAdapter.clear();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            pairedDevices.add(device);
            pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(myConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                // FLAG_ACTIVITY_SINGLE_TOP reuses the screen when it is already on top instead of
                // stacking a second copy.
                startActivity(new Intent(this, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return true;
            case R.id.menu_calibration:
                startActivity(new Intent(this, CalibrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
