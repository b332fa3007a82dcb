package com.veldetra.hearing.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the hearing aid that AWHAControl talks to over Bluetooth classic SPP: a bonded,
 * connected device on Robolectric's Bluetooth shadows that serves the RFCOMM socket DevObjSPP opens.
 *
 * It reads the app's frames, 'P' 'A' 0x0B seq len | opcode resource_id length data, where bit 7 of
 * the opcode marks a set command and its low bits the group (0 device, 1 DSP, 2 HA). Each frame is
 * answered with an ack, 'P' 'I' 1 seq 0 0 0 0 len(2) | 0x0B opcode status, and an event,
 * 'P' 'I' 0x0B seq 0 0 0 0 len(2) | opcode resource_id length [status] data, where the HA group
 * carries a status byte before its data. A get reads the value kept under (group, resource id), a
 * set replaces it; a resource it does not keep is answered "Not Support" (status 1). When the
 * program (HA 0x05) or the volume indexes (HA 0x1D) change it sends the notify events 0x42 0x06
 * and 0x42 0x1D, and on a read of the system keys (HA 0x1B) it sends a 0x42 0x1B notify for each
 * ear. drop() ends the link the way an aid that goes away does: the app's next read fails;
 * hangUp() closes it, and the app reads the end of the stream.
 */
public class SppHearingAid implements Runnable {
    public static final String NAME = "AWT-HA100";
    public static final String ADDRESS = "20:19:AB:00:00:01";
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    static final int DEVICE = 0, DSP = 1, HA = 2;

    public final BluetoothDevice device;
    private final Map<Integer, byte[]> state = new HashMap<>();
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Thread thread = new Thread(this, "spp-hearing-aid");
    private volatile boolean linked = true;
    private int seq;

    /** Makes the aid a bonded, connected device of an enabled adapter and starts serving its socket. */
    public SppHearingAid(Application app) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setConnected(true);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setState(BluetoothAdapter.STATE_ON);
        adapter.setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();

        put(DEVICE, 0x07, 1, 0);                  // channel settings: GRS, left
        put(DEVICE, 0x04, 0x40);                  // connection status: GRS, the left ear serves
        put(DEVICE, 0x01, 0, 9, 130, 0, 9, 130);  // firmware version of each ear, a build above 127
        put(DEVICE, 0x05, 80, 70);                // battery level of each ear
        put(HA, 0x15, 0);                         // HA switch
        put(HA, 0x16, 'C', 'U', 'S', 'T');        // customer info
        byte[] userEq = new byte[36];             // user EQ: 18 gains of each ear
        for (int i = 0; i < 18; i++) {
            userEq[i] = (byte) i;
            userEq[18 + i] = (byte) -i;
        }
        state.put(key(HA, 0x0D), userEq);
        put(HA, 0x0C, 1);                         // user EQ switch: left on
        put(HA, 0x17, 1, 2, 3, 4);                // 250/750 Hz EQ: left 250, left 750, right 250, right 750
        put(HA, 0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0); // mix mode
        put(HA, 0x08, 5, 4, 10);                  // level count, mode count, volume count
        put(HA, 0x05, 0);                         // mode index
        put(HA, 0x1D, 3, 4);                      // volume index of each ear
        put(HA, 0x09, 0x55);                      // NR/MFA/low-cut table: MFA left, low cut left, NR on, NR level 2
        put(HA, 0x0A, 0x05);                      // AFC config: AFC left, GR left
        put(HA, 0x21, 1);                         // ear detection
        state.put(key(HA, 0x1B), new byte[52]);   // system function keys, 26 bytes of each ear
        put(HA, 0x0F, 0, 0, 0, 0, 0, 0, 0);       // pure tone generator
        put(DSP, 0x06, 1);                        // music EQ standalone switch
        put(DSP, 0x09, 1);                        // DSP EQ switch
        put(DSP, 0x08, 2, 3);                     // music EQ global gain of each ear
        state.put(key(DSP, 0x07), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10});
        thread.start();
    }

    private static int key(int group, int resource) {
        return group << 8 | resource;
    }

    private void put(int group, int resource, int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        state.put(key(group, resource), b);
    }

    /** The value the aid keeps under this group (0 device, 1 DSP, 2 HA) and resource id. */
    public synchronized byte[] get(int group, int resource) {
        return state.get(key(group, resource)).clone();
    }

    /** Every frame the app has written, in order. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The aid goes away: it stops serving, and the app's read of the link fails. */
    public void drop() throws InterruptedException {
        linked = false;
        thread.join();
    }

    /** The aid closes its end of the link, so the app's read comes to the end of the stream. */
    public void hangUp() throws InterruptedException, IOException {
        drop();
        toApp.close();
    }

    // One long-lived thread writes everything the app reads; the app's writes are drained by polling,
    // so a pipe never waits on a thread of the app that has ended.
    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (linked) {
                int n = Math.min(fromApp.available(), buf.length);
                if (n == 0) {
                    Thread.sleep(5);
                    continue;
                }
                pending.write(buf, 0, fromApp.read(buf, 0, n));
                byte[] bytes = pending.toByteArray();
                int at = 0;
                while (bytes.length - at >= 5) {
                    if (bytes[at] != 'P' || bytes[at + 1] != 'A') {
                        at++;
                        continue;
                    }
                    int len = 5 + (bytes[at + 4] & 0xFF);
                    if (bytes.length - at < len) {
                        break;
                    }
                    byte[] frame = new byte[len];
                    System.arraycopy(bytes, at, frame, 0, len);
                    at += len;
                    received.add(frame);
                    if (frame[2] == 0x0B && len >= 8) {
                        answer(frame);
                    }
                }
                pending.reset();
                pending.write(bytes, at, bytes.length - at);
            }
        } catch (IOException | InterruptedException e) {
            linked = false;
        }
    }

    private synchronized void answer(byte[] frame) throws IOException {
        int opcode = frame[5] & 0xFF, resource = frame[6] & 0xFF, group = opcode & 0x0F;
        boolean set = (opcode & 0x80) != 0;
        byte[] data = new byte[Math.min(frame[7] & 0xFF, frame.length - 8)];
        System.arraycopy(frame, 8, data, 0, data.length);
        byte[] kept = state.get(key(group, resource));
        send(1, new byte[] {0x0B, (byte) opcode, 0});
        if (kept == null) {
            event(opcode, resource, group == HA ? new byte[] {1} : new byte[0]);
            return;
        }
        byte[] reply = set ? new byte[0] : kept;
        event(opcode, resource, group == HA ? concat(new byte[] {0}, reply) : reply);
        if (set) {
            state.put(key(group, resource), data);
            boolean changed = !Arrays.equals(kept, data);
            if (group == HA && resource == 0x05 && changed) {
                event(0x42, 0x06, data);
            } else if (group == HA && resource == 0x1D && changed) {
                event(0x42, 0x1D, data);
            }
        } else if (group == HA && resource == 0x1B) {
            for (int ear = 0; ear < 2; ear++) {
                byte[] keys = new byte[27];
                keys[0] = (byte) ear;
                System.arraycopy(kept, 26 * ear, keys, 1, 26);
                event(0x42, 0x1B, keys);
            }
        }
    }

    private void event(int opcode, int resource, byte[] data) throws IOException {
        send(0x0B, concat(new byte[] {(byte) opcode, (byte) resource, (byte) data.length}, data));
    }

    private void send(int type, byte[] body) throws IOException {
        byte[] header = {'P', 'I', (byte) type, (byte) ++seq, 0, 0, 0, 0, (byte) body.length, (byte) (body.length >> 8)};
        toApp.write(concat(header, body));
        toApp.flush();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
