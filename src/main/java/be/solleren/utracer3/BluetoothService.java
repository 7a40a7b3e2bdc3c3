package be.solleren.utracer3;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the serial link to the uTracer for every screen that binds it: the launcher opens
 * mBtSocket, the other screens write commands and listen for the echo and reply.
 */
public class BluetoothService extends Service {

    private final IBinder myBinder = new MyLocalBinder();

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothSocket mBtSocket;

    /**
     * Empty from the start of each listen until the whole echo and reply are in, so a reply that
     * never comes reads as "".
     */
    volatile String ResultString = "";
    Thread workerThread;
    volatile boolean stopWorker;

    public class MyLocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    // Sends one command frame to the uTracer.
    public void writeData(String data) {
        try {
            // A failed write is only logged, so a caller notices it only through a reply that
            // never arrives.
            mBtSocket.getOutputStream().write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The uTracer echoes every character and then replies, so a listen waits for length + 1
    // characters in all; it also ends when stopWorker is set or the thread is interrupted.
    public void beginListenForData(final int length) {
        // Reset here, or a stop left over from the previous listen would end this one at once.
        stopWorker = false;
        ResultString = "";
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder received = new StringBuilder();
                try {
                    InputStream input = mBtSocket.getInputStream();
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        // Polling available() with a short sleep, not a blocking read(), lets the
                        // loop see stopWorker and interrupts between characters.
                        if (input.available() > 0) {
                            received.append((char) input.read());
                            // With length 36 the thread returns after the 37th character; anything
                            // sent later stays unread in the stream for the next listen.
                            if (received.length() > length) {
                                ResultString = received.toString();
                                return;
                            }
                        } else {
                            Thread.sleep(10);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the socket was closed or the listen was stopped
                }
            }
        });
        workerThread.start();
    }
}
