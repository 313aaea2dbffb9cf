// Stand-in for the smart pen device (a BLE peripheral), played under Robolectric; see the class comment.
package cn.renrador.pen.stand;

import static cn.renrador.pen.service.RobotGattCallback.CCC_UUID;
import static cn.renrador.pen.service.RobotGattCallback.NOTIFY_UUID;
import static cn.renrador.pen.service.RobotGattCallback.SERVICE_UUID;
import static cn.renrador.pen.service.RobotGattCallback.WRITE_UUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.model.dmpen.DMpenPaper;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.scan.RobotScannerCompat;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the smart pen device (a BLE peripheral), under Robolectric. It advertises the pen
 * service to running LE scans, accepts the GATT connection of RobotGattCallback, answers the app's
 * commands (the protocol documented in RobotGattCallback) from its own state below, and sends what
 * a test tells it to. Its address is "C0:11:22:33:TT:01", TT the type in hex; its advertisement
 * holds the 16-bit service UUID 0xFF00 and manufacturer data 0x5244: [type, bleVer main, sub].
 */
public class PenStandIn extends BluetoothGattCallback {
    public final DeviceType type;
    public final String name;
    public final String address;
    private final BluetoothDevice device;
    public byte[] bleVersion = {1, 2};
    public byte[] mcuVersion = {3, 4};
    public byte[] hardwareVersion = {1, 0};
    /** Raw battery byte; the app maps 20..120 to 0..100 %. */
    public int battery = 100;
    public int noteCount = 0;
    public int state = 0;
    public int sleepTime = 30;
    public int memory = 2048;
    /** 0x94 answer: isFishEye, aiVer, decodeType, method, resolution. */
    public byte[] cameraInfo = {0, 1, 2, 0, 1};
    /** 0x90 answer: hardware x, y, offset x, y, angle. */
    public int[] hardwareOffset = {100, 200, 3, -4, 5};
    /** Answer to a clean data command (0xC2). */
    public int cleanResult = 0;
    /** Whether the pen sends the points written on it: set by 0xC0, cleared by 0xC1. */
    public boolean reporting = true;
    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    /** Offline notes held (0xA0 to 0xA6), oldest first: each its 5-byte records. */
    public final List<byte[]> notes = new ArrayList<>();
    /** Matrix blocks held (0x93, 0xB7 to 0xBA), first block first. */
    public final List<MatrixBlock> blocks = new ArrayList<>();
    /** Matrix storage in use, as 0x93 reports it. */
    public int matrixDataUse = 0;

    /** A matrix block: its number, the length of one record, its time, the checksum it announces, its records. */
    public record MatrixBlock(int number, int recordLen, Date date, int checksum, byte[] data) {
    }

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean syncingNotes = false;

    public PenStandIn(DeviceType type) {
        this.type = type;
        this.name = "RenraDor_" + type.name();
        this.address = String.format("C0:11:22:33:%02X:01", type.getValue());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** How many packets of this command the app wrote. */
    public int count(int cmd) {
        synchronized (received) {
            return (int) received.stream().filter(p -> (p[1] & 0xFF) == cmd).count();
        }
    }

    /**
     * Sends one advertisement to every running LE scan (none while Bluetooth is off).
     */
    public void advertise() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = join(2, 0x01, 0x06,
                3, 0x03, le(SERVICE_UUID.getMostSignificantBits() >>> 32, 2),
                n.length + 1, 0x09, n,
                6, 0xFF, le(RobotScannerCompat.MANUFACTURER_ID, 2), type.getValue(), bleVersion);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The app's connectGatt: the pen offers its service, says it is connecting, and connects on
     * the main looper (after connectGatt has returned).
     */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
        new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(address);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    /**
     * A packet from the app: recorded, answered, then its write completes.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] p = c.getValue().clone();
        received.add(p);
        answer(p);
        app.onCharacteristicWrite(g, c, status);
    }

    private void answer(byte[] p) {
        int cmd = p[1] & 0xFF;
        switch (cmd) {
            case 0x84:
                sendDeviceInfo();
                break;
            case 0x8C:
                if (p[3] == 1) {
                    sleepTime = BytesHelper.bytesToInteger(p[5], p[4]);
                } else {
                    send(0x8C, le(sleepTime, 2));
                }
                break;
            case 0x8F:
                send(0x8F, le(memory, 2));
                break;
            case 0x90:
                sendHardwareOffset();
                break;
            case 0x93:
            case 0xB7:
            case 0xB8:
            case 0xBA:
                answerMatrix(cmd, p);
                break;
            case 0xA0:
            case 0xA2:
            case 0xA3:
            case 0xA6:
                answerNotes(cmd);
                break;
            case 0x94:
                send(0x94, cameraInfo);
                break;
            case 0xC0:
            case 0xC1:
                reporting = cmd == 0xC0;
                send(cmd, 0);
                break;
            case 0xC2:
                send(0xC2, cleanResult);
                break;
            default:
                // 0x89 camera page, 0x8D heartbeat, 0xC6 speed test data: recorded only.
                break;
        }
    }

    /**
     * 0x84: type, bleVer(2), mcuVer(2), hwVer(2), battery, noteCount(2), state.
     */
    public void sendDeviceInfo() {
        send(0x84, join(type.getValue(), bleVersion, mcuVersion, hardwareVersion, battery, le(noteCount, 2), state));
    }

    /**
     * A new battery level, reported with the device info (0x84), the only packet that carries it.
     */
    public void sendBattery(int raw) {
        battery = raw;
        sendDeviceInfo();
    }

    /** 0x3F: the key mode at index 4 (0, 1, 2). */
    public void pressKey(int mode) {
        send(0x3F, 0, mode);
    }

    /** 0x87: page(4), category. */
    public void sendPage(long page, int category) {
        send(0x87, join(le(page, 4), category));
    }

    /** 0x85: a new state. */
    public void sendState(int state) {
        this.state = state;
        send(0x85, state);
    }

    /** 0x8E: offline ratio, writing area height and width (DevicePoint's, for this type), lpi, page digits. */
    public void sendDeviceParameters() {
        int width = (int) DevicePoint.getWidth(type, false);
        int height = (int) DevicePoint.getHeight(type, false);
        send(0x8E, join(1, le(height, 2), le(width, 2), le(600, 2), 4));
    }

    /** 0x90: the hardwareOffset above. */
    public void sendHardwareOffset() {
        int[] o = hardwareOffset;
        send(0x90, join(le(o[0], 2), le(o[1], 2), le(o[2], 2), le(o[3], 2), le(o[4], 2), 0));
    }

    /**
     * 0x88: the positions the two cameras read inside a page, as 24-bit values whose top byte is
     * the page (X) and the paper's code (Y; MatrixPaperType A4, A5, DCAMERA or SCAMERA): left X,
     * left Y, two unused bytes, right X, right Y.
     */
    public void sendCameraPosition(int page, MatrixPaperType paper, int leftX, int leftY, int rightX, int rightY) {
        int code = paper.getValue();
        send(0x88, join(le(page << 16 | leftX, 3), le(code << 16 | leftY, 3), 0, 0,
                le(page << 16 | rightX, 3), le(code << 16 | rightY, 3)));
    }

    /** 0xC5: speed test mode; 2 makes the app send 0xC6 packets, any other than 1 or 2 stops. */
    public void startSpeedTest(int mode) {
        send(0xC5, mode);
    }

    /** 0x8A: one reading-pen record: state, value(8), pressure(2). */
    public void sendReadingPoint(int state, long value, int pressure) {
        send(0x8A, join(state, le(value, 8), le(pressure, 2)));
    }

    /**
     * Writes a stroke of points {x, y, pressure 0..1023} as 0x81 records (x(2), y(2), then
     * pressure / 32 in the high five bits and 2, pen down, in the low three), up to 51 a packet,
     * and lifts the pen at the last point (state 1, pressure 0).
     */
    public void writeStroke(int[]... points) {
        if (!reporting) return;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int i = 0; i <= points.length; i++) {
            int[] p = points[Math.min(i, points.length - 1)];
            boolean down = i < points.length;
            records.writeBytes(join(le(p[0], 2), le(p[1], 2), down ? p[2] / 32 << 3 | 2 : 1));
        }
        sendRecords(0x81, records.toByteArray(), 5);
    }

    /**
     * Writes a matrix pen stroke of points {page, x, y, pressure} on pages of a preset paper, x
     * and y in the page in 0.01 mm, as 0x82 OID4 records: state (17 down, 16 up), x(4) and y(4)
     * in 1/128 code cells (TypeA, placed by DotMatrixPenCalcUtil.toPresetPoint), pressure(2),
     * angle(2) 0, time(2) 12 ms; up to 17 a packet. The pen lifts at the last point.
     */
    public void writeMatrixStroke(DMpenPaper paper, double[]... points) {
        if (!reporting) return;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int i = 0; i <= points.length; i++) {
            double[] p = points[Math.min(i, points.length - 1)];
            boolean down = i < points.length;
            Pair<Double, Double> at = DotMatrixPenCalcUtil.getInstance().toPresetPoint(p[1], p[2], (long) p[0], paper, MatrixDecodeType.TypeA);
            records.writeBytes(join(down ? 17 : 16, le(Math.round(at.first * 128), 4), le(Math.round(at.second * 128), 4),
                    le(down ? (long) p[3] : 0, 2), le(0, 2), le(12, 2)));
        }
        sendRecords(0x82, records.toByteArray(), 15);
    }

    /** Holds a note of points {x, y, pressure, state 17 down or 16 up}, as DevicePoint encodes them. */
    public void holdNote(int[]... points) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int[] p : points) {
            records.writeBytes(DevicePoint.toOfflineRecord(p[0], p[1], p[2], p[3]));
        }
        holdNote(records.toByteArray());
    }

    /** Holds a note of raw 5-byte records; the note count (0x84) follows. */
    public void holdNote(byte[] records) {
        notes.add(records);
        noteCount = notes.size();
    }

    /**
     * 0xA0 (0xA2 in state 10) starts: the first note's head (0xA0); 0xA3 ready: the note's data
     * (0xA4), its end (0xA5, notes left), then the next note's head; 0xA6 stops. The pen answers
     * on the main looper, after the write, as a pen reading its memory does.
     */
    private void answerNotes(int cmd) {
        if (cmd == 0xA6) {
            syncingNotes = false;
            return;
        }
        if (cmd != 0xA3) {
            syncingNotes = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!syncingNotes || notes.isEmpty()) {
                return;
            }
            if (cmd == 0xA3) {
                byte[] note = notes.remove(0);
                noteCount = notes.size();
                for (int i = 0; i < note.length; i += 200) {
                    send(0xA4, Arrays.copyOfRange(note, i, Math.min(note.length, i + 200)));
                }
                send(0xA5, le(noteCount, 2));
            }
            if (!notes.isEmpty()) {
                send(0xA0, noteHead(notes.get(0)));
            }
        });
    }

    /**
     * A note's head in the layout of this pen's family, as ServicePresenterImpl.parseNoteHead*
     * read it: the note number and the data length, the date left 0. The 18-byte layout reads
     * its indexes from the packet start, header included.
     */
    private byte[] noteHead(byte[] note) {
        // {payload length, note number at, its length, data length at}
        String number18 = "T9B_YD2 T9W_TY T9W_H T9W_H_TAL T9W_ZHL T9W_YJ W9_XF T9W_A_XF T9W_A_TY";
        boolean v24 = bleVersion[0] == 2 && (bleVersion[1] == 4 || bleVersion[1] == 5);
        int[] at = family(number18) && !v24 ? new int[]{15, 2, 3, 6}
                : family(number18 + " T7P T7P_NEW J0_A5 J0_A4 J0_A4_P T9_J0 J0_T9 T9B_YD T8A T8B T9E T9A T9W_WX T9A_EN") ? new int[]{17, 2, 2, 8}
                : family("T9W_B T9B_ZXB T9W_TAL X9_TAL L10") ? new int[]{17, 2, 3, 8}
                : type == DeviceType.T9W_B_KZ ? new int[]{17, 0, 0, 4} : new int[]{15, 0, 0, 6};
        byte[] head = new byte[at[0]];
        System.arraycopy(le(notes.size(), at[2]), 0, head, at[1], at[2]);
        System.arraycopy(le(note.length, 4), 0, head, at[3], 4);
        return head;
    }

    private boolean family(String types) {
        return Arrays.asList(types.split(" ")).contains(type.name());
    }

    /**
     * A matrix block record of a point {page, x, y, pressure} on a page of a preset paper, placed
     * as writeMatrixStroke places it: type A (0x01, x(3), y(3), TypeA cells) or OID4 (0x03, x(4),
     * y(4), cells of the pen's decode type), state 1 down, 2 up, 3 no point; then battery 0 and
     * pressure in 12 bits each, and time(2) 0.
     */
    public byte[] matrixRecord(boolean oid4, int state, DMpenPaper paper, double... p) {
        MatrixDecodeType decodeType = oid4 ? MatrixDecodeType.fromValue(cameraInfo[2]) : MatrixDecodeType.TypeA;
        Pair<Double, Double> at = DotMatrixPenCalcUtil.getInstance().toPresetPoint(p[1], p[2], (long) p[0], paper, decodeType);
        int n = oid4 ? 4 : 3;
        return join(oid4 ? 3 : 1, state, le(Math.round(at.first * 128), n), le(Math.round(at.second * 128), n),
                le((long) p[3] << 12, 3), le(0, 2));
    }

    /**
     * Holds a block of records of one length, written at date (whole seconds); it announces as
     * checksum the sum of its unsigned bytes, as the presenter sums them, plus checksumError.
     */
    public void holdMatrixBlock(int number, Date date, int checksumError, byte[]... records) {
        byte[] data = join((Object[]) records);
        int sum = checksumError;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        blocks.add(new MatrixBlock(number, records[0].length, date, sum, data));
    }

    /** 0x93 info, 0xB7 first block, 0xB8 its data then 0xB9, 0xBA delete, as HandleCMD_93 to BA read them. */
    private void answerMatrix(int cmd, byte[] p) {
        MatrixBlock first = blocks.isEmpty() ? null : blocks.get(0);
        if (cmd == 0x93) {
            int length = 0;
            for (MatrixBlock block : blocks) {
                length += block.data().length;
            }
            send(0x93, join(le(blocks.size(), 4), le(length, 4), le(first == null ? 0 : first.number(), 4), matrixDataUse));
        } else if (cmd == 0xB7 && first == null) {
            send(0xB7, new byte[17]); // block length 0: nothing to sync
        } else if (cmd == 0xB7) {
            // number, record length, block length(3), checksum, date (UTC) in 2 bytes: year - 2000
            // (7 bits), month (4), day (5); then hour, minute, second
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(first.date());
            int month = c.get(Calendar.MONTH) + 1;
            send(0xB7, join(le(first.number(), 4), first.recordLen(), le(first.data().length, 3), le(first.checksum(), 4),
                    (month & 7) << 5 | c.get(Calendar.DAY_OF_MONTH), (c.get(Calendar.YEAR) - 2000) << 1 | month >> 3,
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        } else if (cmd == 0xB8) {
            // [packet index, up to 120 bytes], then the end with the block number
            for (int i = 0; i < first.data().length; i += 120) {
                send(0xB8, join(i / 120, Arrays.copyOfRange(first.data(), i, Math.min(first.data().length, i + 120))));
            }
            send(0xB9, le(first.number(), 4));
        } else {
            int number = BytesHelper.bytesToInteger(p[6], p[5], p[4], p[3]);
            send(0xBA, blocks.removeIf(block -> block.number() == number) ? 0 : 1);
        }
    }

    /** Records of one size, as many to a packet as its one-byte length allows. */
    private void sendRecords(int cmd, byte[] records, int size) {
        int most = 255 / size * size;
        for (int from = 0; from < records.length; from += most) {
            send(cmd, Arrays.copyOfRange(records, from, Math.min(records.length, from + most)));
        }
    }

    /**
     * One notification: [0xAA, cmd, len, payload].
     */
    public void send(int cmd, byte... payload) {
        byte[] packet = join(0xAA, cmd, payload.length, payload);
        // As Android 13 on: the value-carrying callback, whose default hands on to the older one.
        notify.setValue(packet);
        app.onCharacteristicChanged(gatt, notify, packet);
    }

    public void send(int cmd, int... payload) {
        send(cmd, join(Arrays.stream(payload).boxed().toArray()));
    }

    /** The low n bytes of value, little-endian (BytesHelper's order). */
    private static byte[] le(long value, int n) {
        return Arrays.copyOf(new BytesHelper().longToBytes(value), n);
    }

    /** Integers as single bytes and byte arrays, joined. */
    private static byte[] join(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }
}
