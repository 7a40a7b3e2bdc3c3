package be.solleren.utracer3.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the uTracer valve tester (a device, not rebuilt here) at the far end of the app's
 * Bluetooth serial socket, so that the app's own BluetoothService, Calculations and screens run
 * unchanged under Robolectric. It takes 18-character commands and echoes every character; after a
 * "10" (measure) or "50" (ping) command it adds a 38-character reply: status, the currents of a
 * plain linear tube worked out from the Va, Vs and Vg codes it was sent, those Va and Vs codes, its
 * own supply and negative-supply readings and the gain ranges it used.
 * The two shadows below join it to Robolectric's Bluetooth: robolectric.properties registers them.
 */
public class UTracer {

    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Map<String, UTracer> AT_ADDRESS = new ConcurrentHashMap<>();

    /** Its ADC counts of the 19.5 V supply (42.82 a volt) and of the negative grid supply. */
    static final int SUPPLY = 835, NEGATIVE_SUPPLY = 640;
    /** Current ranges, by gain code: the highest gain that keeps a count within the 10-bit ADC is used. */
    private static final int[] GAINS = {1, 2, 5, 10, 20, 50, 100, 200};

    /** False for a tracer whose Bluetooth link connects but that never answers. */
    public volatile boolean answering = true;

    private final ArrayDeque<Character> toApp = new ArrayDeque<>();
    private final StringBuilder command = new StringBuilder();

    /** The uTracer that answers at this Bluetooth address. */
    public static UTracer at(String address) {
        UTracer uTracer = new UTracer();
        AT_ADDRESS.put(address, uTracer);
        return uTracer;
    }

    private synchronized void receive(char c) {
        if (!answering) {
            return;
        }
        toApp.add(c);
        command.append(c);
        if (command.length() == 18) {
            String cmd = command.toString();
            command.setLength(0);
            if (cmd.startsWith("10") || cmd.startsWith("50")) {
                for (char r : reply(cmd).toCharArray()) {
                    toApp.add(r);
                }
            }
        }
        notifyAll();
    }

    private static String reply(String cmd) {
        int vaCode = Integer.parseInt(cmd.substring(2, 6), 16);
        int vsCode = Integer.parseInt(cmd.substring(6, 10), 16);
        int vgCode = Integer.parseInt(cmd.substring(10, 14), 16);
        // The tube, in mA: both currents rise with the anode and screen codes and fall as the grid
        // code (the negative bias) grows.
        double ia = Math.max(0, vaCode / 100.0 + vsCode / 400.0 - vgCode / 50.0);
        double is = Math.max(0, vsCode / 200.0 + vaCode / 800.0 - vgCode / 100.0);
        int iaRange = range(ia), isRange = range(is);
        // Status 11 (compliance) when a current is past the lowest gain's full scale.
        String status = iaRange < 0 || isRange < 0 ? "11" : "10";
        return status + hex4(count(ia, iaRange)) + "0000" + hex4(count(is, isRange)) + "0000"
                + hex4(vaCode) + hex4(vsCode) + hex4(SUPPLY) + hex4(NEGATIVE_SUPPLY)
                + String.format("%02X%02X", Math.max(iaRange, 0), Math.max(isRange, 0));
    }

    /** ADC count of a current at a gain: the app reads mA as 0.2715 * count / (gain * 8). */
    private static int count(double mA, int range) {
        return range < 0 ? 1023 : (int) Math.round(mA * GAINS[range] * 8 / 0.2715);
    }

    private static int range(double mA) {
        for (int code = GAINS.length - 1; code >= 0; code--) {
            if (count(mA, code) <= 1023) {
                return code;
            }
        }
        return -1;
    }

    private static String hex4(int value) {
        return String.format("%04X", value);
    }

    private synchronized int available() {
        return toApp.size();
    }

    private synchronized int read() throws IOException {
        try {
            while (toApp.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return toApp.poll();
    }

    /** Robolectric's BluetoothDevice, whose RFCOMM socket reaches the uTracer at its address. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Socket shadow = Shadow.extract(socket);
            shadow.uTracer = SERIAL_PORT.equals(uuid) ? AT_ADDRESS.get(device.getAddress()) : null;
            return socket;
        }
    }

    /**
     * Robolectric's BluetoothSocket with streams that, unlike its piped ones, any thread may read,
     * since the app reads each reply on a new worker thread.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        UTracer uTracer;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (uTracer == null) {
                throw new IOException("No uTracer answers at this address");
            }
            super.connect();
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    // Closing the socket does not end this read: it blocks until data or an
                    // interrupt, where Android's stream throws IOException once the socket is
                    // closed.
                    return uTracer.read();
                }

                @Override
                public int available() {
                    return uTracer.available();
                }
            };
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) {
                    // OutputStream.write should keep only the low 8 bits; this cast keeps 16, so a
                    // negative byte arrives as a char above 0xFF.
                    uTracer.receive((char) b);
                }
            };
        }
    }
}
