// Stand-in for the recorder device and the phone radios that reach it (see the class comment).
package recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Stand-in for the voice recorder device. It answers the BLE commands of app.ble.audio (reached
 * through the shadows of this package) and, once the phone has joined its hotspot, speaks
 * OtaFileService's protocol as a WebSocket client (RecorderWsClient), all from the state below,
 * which whoever starts it sets. Usage: new Recorder(address), set fields, addRecording, start();
 * BleMaster(context, address) then connects to it; stop() takes it off the air.
 */
public class Recorder {
    static final UUID SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00001911-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00001912-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, Recorder> ON_AIR = new ConcurrentHashMap<>();
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "recorder");
        t.setDaemon(true);
        return t;
    };

    /** One recording: its session id (also its start time in seconds), scene and bytes. */
    public static class Recording {
        public final int session;
        public final int scene;
        private byte[] data;
        private int size;

        public Recording(int session, int scene, byte[] bytes) {
            this.session = session;
            this.scene = scene;
            this.data = bytes.clone();
            this.size = bytes.length;
        }

        public synchronized int size() {
            return size;
        }

        public synchronized byte[] bytes(int from, int to) {
            return Arrays.copyOfRange(data, from, to);
        }

        synchronized void record(int n) {
            data = Arrays.copyOf(data, Math.max(data.length, size + n) * 2);
            for (int i = 0; i < n; i++, size++) {
                data[size] = (byte) (size * 31 + session);
            }
        }
    }

    public final String address;
    public String name = "REC-0001";
    public String serial = "RP0000000001";
    public String ssid = "REC-0001";
    public String wifiMac = "A0B1C2D3E4F5";
    /** Whether the device streams files in the JL layout (2-byte block length, ranged requests). */
    public boolean jl;
    public boolean bound;
    public int charging = 0;
    public int volume = 80;
    public int totalKb = 4 * 1024 * 1024;
    public int bytesPerSecond = 2000;
    public char fwFlag = 'V';
    public int fwVersion = 0x000103;
    public int timeZone = 8;
    public int uDisk;
    public int micMode;
    /** rec_secret, rec_scene, rec_mode, mic_gain, adc_gain, auto_shutdown (little-endian short). */
    public byte[] settings = {0, 1, 0, 10, 0x20, 30, 0};
    /** The port of the app's WebSocket server the recorder connects to, on loopback, once joined. */
    public int wsPort = Integer.getInteger("recorder.ws.port", 0);
    /** Whether the phone may turn on the recorder's notifications (false: configuring fails). */
    public boolean notifiable = true;
    /** Whether GATT connections end at once in a connection error instead of connecting. */
    public boolean refusing;
    /** The GATT clients phones opened to it, oldest first. */
    public final List<BluetoothGatt> clients = new CopyOnWriteArrayList<>();
    /** A command code the recorder leaves unanswered (-1: none), for the error paths. */
    public volatile int unanswered = -1;
    /** A data block offset the recorder leaves out once, as if lost on the air (-1: none). */
    public volatile int lostBlock = -1;
    /** The most bytes a plain data block carries (JL blocks: 400). */
    public int plainBlock = 120;
    public final List<Recording> recordings = new CopyOnWriteArrayList<>();

    private Recording current;
    private boolean paused;
    private long clockOffset;
    private volatile int transferGen;
    private final ByteArrayOutputStream ota = new ByteArrayOutputStream();
    private int otaCrc = -1;
    private int ticks;
    final ExecutorService transfer = Executors.newSingleThreadExecutor(DAEMON);
    private final ExecutorService device = Executors.newSingleThreadExecutor(DAEMON);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private volatile RecorderWsClient ws;

    public Recorder(String address) {
        this.address = address;
    }

    public Recorder addRecording(int session, int scene, byte[] bytes) {
        recordings.add(new Recording(session, scene, bytes));
        return this;
    }

    /** Puts the recorder on the air: it advertises, takes GATT connections and records. */
    public Recorder start() {
        clock.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
        ON_AIR.put(address, this);
        return this;
    }

    public void stop() {
        ON_AIR.remove(address, this);
        transferGen++;
        device.shutdownNow();
        transfer.shutdownNow();
        clock.shutdownNow();
        if (ws != null) {
            ws.close();
        }
    }

    static Recorder at(String address) {
        return ON_AIR.get(address);
    }

    static Collection<Recorder> onAir() {
        return ON_AIR.values();
    }

    static Recorder withSsid(String ssid) {
        return ON_AIR.values().stream().filter(r -> r.ssid.equals(ssid)).findFirst().orElse(null);
    }

    /**
     * Connects to the app's WebSocket server at 127.0.0.1:port and waits for its handshake,
     * trying for up to 10 seconds (the server may still be starting).
     */
    public boolean connectWifi(int port) {
        try {
            for (int i = 0; i < 50; i++) {
                RecorderWsClient client = new RecorderWsClient(this, port);
                if (client.connectBlocking(200, TimeUnit.MILLISECONDS)) {
                    ws = client;
                    return client.handshake.await(5, TimeUnit.SECONDS);
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** The phone joined the hotspot: with a port set, the recorder connects to the app. */
    void joined() {
        if (wsPort > 0) {
            new Thread(() -> connectWifi(wsPort), "recorder-wifi").start();
        }
    }

    ScanResult advertisement() {
        byte[] n = name.getBytes();
        byte[] s = serial.getBytes();
        // Flags, the 16-bit service 0x1910, the complete name, manufacturer data (0xFFFF) = serial.
        ByteBuffer ad = le(ByteBuffer.allocate(15 + n.length + s.length))
                .put(new byte[]{2, 1, 6, 3, 3, 0x10, 0x19})
                .put((byte) (n.length + 1)).put((byte) 9).put(n)
                .put((byte) (s.length + 3)).put((byte) 0xFF).putShort((short) 0xFFFF).put(s);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(ad.array()), -50, System.nanoTime());
    }

    /** A phone opened a GATT client to this address: it finds the service and connects (or refuses). */
    synchronized void attach(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        if (notifiable) {
            shadow.allowCharacteristicNotification(notifyChar);
        }
        this.gatt = gatt;
        clients.add(gatt);
        device.execute(refusing ? () -> shadow.getGattCallback().onConnectionStateChange(gatt,
                BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED) : gatt::connect);
    }

    /** A write the phone made to the write characteristic. */
    void receive(byte[] value) {
        device.execute(() -> answer(value));
    }

    private synchronized void send(ByteBuffer frame) {
        ShadowBluetoothGatt shadow = gatt == null ? null : Shadow.extract(gatt);
        if (shadow != null && shadow.isConnected()) {
            notifyChar.setValue(frame.array());
            shadow.getGattCallback().onCharacteristicChanged(gatt, notifyChar, frame.array());
        }
    }

    private static ByteBuffer le(ByteBuffer b) {
        return b.order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer frame(int cmd, int size) {
        return le(ByteBuffer.allocate(size)).put((byte) 1).putShort((short) cmd);
    }

    private static ByteBuffer put3(ByteBuffer b, int v) {
        return b.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
    }

    private synchronized void answer(byte[] value) {
        ByteBuffer in = le(ByteBuffer.wrap(value));
        byte head = in.get();
        if (head == 0x03 && value.length > 6) {
            // OTA data: offset, a length byte, bytes
            otaData(in.getInt(), Arrays.copyOfRange(value, 6, 6 + (in.get() & 0xFF)));
            return;
        }
        if (head != 1 || value.length < 3) {
            return; // the 0x00 heartbeat
        }
        int cmd = in.getShort();
        if (cmd == unanswered) {
            return;
        }
        switch (cmd) {
            case 1: // requestBind (6 bytes, answered like getSSN) or bindConfirm (24 bytes)
                if (value.length < 24) {
                    send(ssnReply());
                } else {
                    boolean ok = new String(value, 22, 2).equals(pairCode());
                    bound |= ok;
                    send(frame(1, 10).put((byte) (ok ? 0 : 1)).putShort((short) fwVersion).put((byte) timeZone)
                            .put((byte) micMode).put(settings[3]).put(settings[4]));
                }
                break;
            case 2:
                send(ssnReply());
                break;
            case 3:
                int state = current == null ? 0 : paused ? 2 : 1;
                send(frame(3, 12).put((byte) 0).put((byte) state).putShort((short) 0).put((byte) uDisk)
                        .put((byte) 0).put((byte) 0).put((byte) micMode).put((byte) uDisk));
                break;
            case 4:
                clockOffset = (in.getInt() & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
                send(frame(4, 8).putInt((int) now()).put((byte) timeZone));
                break;
            case 5: // unbind, no reply
                bound = false;
                break;
            case 6:
                long used = recordings.stream().mapToLong(Recording::size).sum() / 1024;
                int free = (int) Math.max(0, totalKb - used);
                send(frame(6, 16).putInt(totalKb).putInt(free).putInt(bytesPerSecond).put((byte) (free == 0 ? 1 : 0)));
                break;
            case 8: // mode 1 reads, mode 2 writes the settings first
                if (in.get() == 2) {
                    in.get(settings);
                }
                send(frame(8, 10).put(settings));
                break;
            case 9:
                send(frame(9, 5).put((byte) charging).put((byte) volume));
                break;
            case 12:
                uDisk = in.get();
                send(frame(12, 6).put((byte) 0).put((byte) uDisk).put((byte) uDisk));
                break;
            case 13:
                byte[] mac = new byte[6];
                for (int i = 0; i < 6; i++) {
                    mac[i] = (byte) Integer.parseInt(wifiMac.substring(2 * i, 2 * i + 2), 16);
                }
                send(frame(13, 9).put(mac));
                break;
            case 16:
                send(frame(16, 4).put((byte) 0));
                break;
            case 20:
                in.get();
                byte scene = in.get();
                boolean start = current == null;
                if (start) {
                    int session = (int) Math.max(now(), recordings.stream().mapToInt(r -> r.session + 1).max().orElse(0));
                    recordings.add(current = new Recording(session, scene, new byte[0]));
                    paused = false;
                }
                send(recordReply(24, current, start));
                break;
            case 21: // pause
            case 22: // resume
                int session = in.getInt();
                boolean ok = current != null && current.session == session && paused == (cmd == 22);
                paused = ok ? cmd == 21 : paused;
                send(recordReply(cmd, current != null ? current : new Recording(session, 0, new byte[0]), ok));
                break;
            case 23:
                Recording stopped = current;
                current = null;
                send(stopped == null ? frame(23, 13) : sizeReply(stopped));
                break;
            case 26:
                files(in.getInt());
                break;
            case 28: // sync: id, start, then the size (plain) or the range end (JL)
                Recording r = find(in.getInt());
                int from = in.getInt();
                int end = jl ? in.getInt() : Integer.MAX_VALUE;
                int gen = transferGen;
                if (r != null) {
                    transfer.execute(() -> stream(r, from, end, gen));
                }
                break;
            case 0x1d:
                transferGen++;
                send(frame(0x1e, 3));
                break;
            case 30:
                int id = in.getInt();
                boolean gone = recordings.removeIf(f -> f.session == id && f != current);
                send(frame(31, 8).putInt(id).put((byte) (gone ? 0 : 1)));
                break;
            case 50: // requestOta: request id, type, offset, two ints, then the image's CRC
                int request = in.getInt();
                in.position(19);
                send(frame(52, 11).putInt(request).putInt(otaBegin(in.getShort() & 0xFFFF)));
                break;
            case 0x33: // the image is sent (flag 0) or not: verify, install and report
                int otaRequest = in.getInt();
                send(frame(0x33, 7).putInt(otaRequest));
                if (in.get() == 0) {
                    boolean installed = otaEnd();
                    send(put3(frame(50, 12).putInt(otaRequest).put((byte) (installed ? 0 : 1)).put((byte) fwFlag), fwVersion));
                }
                break;
            case 102: // factory reset, no reply
                recordings.clear();
                current = null;
                bound = false;
                break;
            default: // 10 (setWifiMode) has no reply either
                break;
        }
    }

    private ByteBuffer ssnReply() {
        return put3(frame(2, 64).put(Arrays.copyOf(serial.getBytes(), 56)).put((byte) fwFlag), fwVersion)
                .put((byte) (bound ? 1 : 0));
    }

    /** The two-character code the phone derives from the last two characters of the serial. */
    private String pairCode() {
        int n = serial.length();
        int pairValue = (('8' ^ (serial.charAt(n - 1) & 0xFF)) * 17 + ('1' ^ (serial.charAt(n - 2) & 0xFF)) * 7) & 0xFFFF;
        StringBuilder code = new StringBuilder();
        for (int b : new int[]{pairValue >>> 8, pairValue & 0xFF}) {
            int c = b % 62;
            code.append((char) (c < 10 ? '0' + c : c < 36 ? 'A' + c - 10 : 'a' + c - 36));
        }
        return code.toString();
    }

    private static ByteBuffer recordReply(int cmd, Recording r, boolean ok) {
        return frame(cmd, 13).putInt(r.session).put((byte) r.scene).putInt(r.session).put((byte) (ok ? 0 : 1));
    }

    /** Session, stop source (the app), file exists, size: the stop reply, also a sync's size. */
    private static ByteBuffer sizeReply(Recording r) {
        return frame(23, 13).putInt(r.session).put((byte) 0).put((byte) 1).putInt(r.size());
    }

    private void files(int query) {
        List<Recording> all = new ArrayList<>(recordings);
        if (all.isEmpty()) {
            send(frame(26, 9).putInt(query).putShort((short) 0));
        }
        for (int page = 0; page * 10 < all.size(); page++) {
            List<Recording> part = all.subList(page * 10, Math.min(all.size(), page * 10 + 10));
            ByteBuffer b = frame(26, 11 + 10 * part.size()).putInt(query).putShort((short) all.size()).putShort((short) page);
            for (Recording r : part) {
                byte[] bytes = r.bytes(0, r.size());
                b.putInt(r.session).putInt(bytes.length).putShort((short) crc16(bytes));
            }
            send(b);
        }
    }

    Recording find(int session) {
        return recordings.stream().filter(r -> r.session == session).findFirst().orElse(null);
    }

    /**
     * How much of r there is to send up to end, or -1 once r is complete and all of it is sent;
     * 0 while a running recording has nothing new yet.
     */
    private synchronized int available(Recording r, int from, int end) {
        int to = Math.min(end, r.size());
        return from < to ? to - from : r == current && from < end ? 0 : -1;
    }

    /** Stops every transfer that runs or waits: their generation is gone. */
    void stopTransfers() {
        transferGen++;
    }

    int transferGen() {
        return transferGen;
    }

    private void stream(Recording r, int from, int end, int gen) {
        send(frame(28, 7).putInt(r.session));
        synchronized (this) {
            if (r != current) {
                send(sizeReply(r));
            }
        }
        if (pump(r, from, end, gen, jl ? 400 : plainBlock, (offset, b) -> {
            if (offset == lostBlock) {
                lostBlock = -1;
            } else {
                send(block(r.session, offset, b));
            }
        })) {
            send(jl ? block(r.session, -1, new byte[0]) : frame(29, 7).putInt(r.session));
        }
    }

    /**
     * Hands r's bytes from `from` up to end to sink, at most max at a time, waiting while a running
     * recording has nothing new; true when all were sent, false when the transfer was stopped or
     * its thread interrupted.
     */
    boolean pump(Recording r, int from, int end, int gen, int max, BiConsumer<Integer, byte[]> sink) {
        for (int n; gen == transferGen && (n = available(r, from, end)) >= 0; ) {
            if (n == 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
                continue;
            }
            byte[] b = r.bytes(from, from + Math.min(n, max));
            sink.accept(from, b);
            from += b.length;
        }
        return gen == transferGen;
    }

    /** A data frame: 2, file id, offset, the length (1 byte plain, 2 bytes JL), the bytes. */
    private ByteBuffer block(int id, int offset, byte[] b) {
        ByteBuffer f = le(ByteBuffer.allocate(b.length + (jl ? 11 : 10))).put((byte) 2).putInt(id).putInt(offset);
        return (jl ? f.putShort((short) b.length) : f.put((byte) b.length)).put(b);
    }

    /** Takes a firmware image with this CRC; gives the offset to go on from (same image: resumed). */
    synchronized int otaBegin(int crc) {
        if (crc != otaCrc) {
            ota.reset();
            otaCrc = crc;
        }
        return ota.size();
    }

    synchronized int otaData(int offset, byte[] bytes) {
        if (offset == ota.size()) {
            ota.write(bytes, 0, bytes.length);
        }
        return ota.size();
    }

    /** Whether the image taken has its CRC; if so it is installed and the version goes up. */
    synchronized boolean otaEnd() {
        boolean ok = crc16(ota.toByteArray()) == otaCrc;
        if (ok) {
            fwVersion++;
            ota.reset();
            otaCrc = -1;
        }
        return ok;
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc << 8) & 0xFF00 | (crc >> 8) & 0xFF) ^ (b & 0xFF);
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc & 0xFFFF;
    }

    synchronized void setClock(long stamp) {
        clockOffset = stamp - System.currentTimeMillis() / 1000;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private synchronized void tick() {
        if (current != null && !paused) {
            current.record(bytesPerSecond / 10);
        }
        if (++ticks % 50 == 0 && ws != null && ws.isOpen()) {
            ws.heartbeat();
        }
    }
}
