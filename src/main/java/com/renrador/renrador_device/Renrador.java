/*
 * Declares the message contract between the Flutter side and the Android side of the plug-in. The
 * data classes carry fields across the codec: toMap where a class travels to Flutter and fromMap
 * where it comes from Flutter, with RBTFSize and RBTFDevice going both ways. FlutterRenrador.setup
 * registers one BasicMessageChannel handler per host method through handle or handleAsync. Those
 * helpers cast the incoming message to an argument list, run the api and answer through wrapResult
 * or wrapError. FlutterRenradorCallback goes the other way: it packs each event's arguments into a
 * list and sends it on a channel named after the event.
 */
package com.renrador.renrador_device;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The Flutter API of the plug-in, in the style of Pigeon's Java output. Every message goes through
 * StandardMessageCodec. Host calls arrive on "dev.flutter.pigeon.FlutterRenrador.<method>" as a
 * list of arguments and are answered with {"result": value} or {"error": {"message", "code",
 * "details"}}. Calls into Flutter go on "dev.flutter.pigeon.FlutterRenradorCallback.<method>" as
 * a list of arguments. Data classes travel as maps (toMap / fromMap); Dart ints arrive as Integer
 * or Long and are read as Long.
 */
public class Renrador {

    /** Completes an asynchronous host call. */
    public interface Result<T> {
        /**
         * Called by the api implementation once the work has finished; for initSDK, setup turns it
         * into the reply {"result": null}.
         */
        void success(T result);

        /**
         * Turns the throwable into an error reply through wrapError, so Flutter sees the class's
         * simple name as code and its toString as message.
         */
        void error(Throwable error);
    }

    /**
     * Width and height as Double, either of which may be null; RBTFDevice nests it and
     * getDeviceSize returns it.
     */
    public static class RBTFSize {
        private Double width;
        private Double height;

        /**
         * Both keys are written every time, with null where a field is unset.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("width", width);
            map.put("height", height);
            return map;
        }

        /**
         * Each value must be a Double or null; any other type throws ClassCastException, which
         * handleAsync turns into an error reply when this runs inside a host call.
         */
        public static RBTFSize fromMap(Map<String, Object> map) {
            RBTFSize size = new RBTFSize();
            size.width = (Double) map.get("width");
            size.height = (Double) map.get("height");
            return size;
        }
    }

    /**
     * Device description that goes to Flutter through discovery, state events and connectedDevice,
     * and comes back from Flutter as the argument of connectDevice.
     */
    public static class RBTFDevice {
        private String uuid;
        private Long type;
        private String name;
        private String mac;
        private String version;
        private Long battery;
        private Long noteCount;
        private RBTFSize size;
        private Long coordinateSystem;
        private Long matrixDecodeType;
        private Long rssi;
        private Long pairType;

        public void setUuid(String uuid) { this.uuid = uuid; }
        public void setType(Long type) { this.type = type; }
        public void setName(String name) { this.name = name; }
        public String getMac() { return mac; }
        public void setMac(String mac) { this.mac = mac; }
        public void setVersion(String version) { this.version = version; }
        public void setBattery(Long battery) { this.battery = battery; }
        public void setNoteCount(Long noteCount) { this.noteCount = noteCount; }
        public void setSize(RBTFSize size) { this.size = size; }
        public void setCoordinateSystem(Long coordinateSystem) { this.coordinateSystem = coordinateSystem; }
        public void setMatrixDecodeType(Long matrixDecodeType) { this.matrixDecodeType = matrixDecodeType; }
        public void setRssi(Long rssi) { this.rssi = rssi; }
        public void setPairType(Long pairType) { this.pairType = pairType; }

        /**
         * Writes all twelve keys, nulls included, and nests size as its own map; for example, a
         * 210.0 by 297.0 size becomes {"width":210.0,"height":297.0} under "size".
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("uuid", uuid);
            map.put("type", type);
            map.put("name", name);
            map.put("mac", mac);
            map.put("version", version);
            map.put("battery", battery);
            map.put("noteCount", noteCount);
            map.put("size", size == null ? null : size.toMap());
            map.put("coordinateSystem", coordinateSystem);
            map.put("matrixDecodeType", matrixDecodeType);
            map.put("rssi", rssi);
            map.put("pairType", pairType);
            return map;
        }

        /**
         * Keys missing from the map leave their field null. Numeric fields go through asLong, so
         * battery sent as Integer 80 is stored as Long 80. Strings are cast directly, and size is
         * rebuilt through RBTFSize.fromMap only when it is present.
         */
        @SuppressWarnings("unchecked")
        static RBTFDevice fromMap(Map<String, Object> map) {
            RBTFDevice device = new RBTFDevice();
            device.uuid = (String) map.get("uuid");
            device.type = asLong(map.get("type"));
            device.name = (String) map.get("name");
            device.mac = (String) map.get("mac");
            device.version = (String) map.get("version");
            device.battery = asLong(map.get("battery"));
            device.noteCount = asLong(map.get("noteCount"));
            Object size = map.get("size");
            device.size = size == null ? null : RBTFSize.fromMap((Map<String, Object>) size);
            device.coordinateSystem = asLong(map.get("coordinateSystem"));
            device.matrixDecodeType = asLong(map.get("matrixDecodeType"));
            device.rssi = asLong(map.get("rssi"));
            device.pairType = asLong(map.get("pairType"));
            return device;
        }
    }

    /**
     * Sent by getDeviceState: a status code together with the device it concerns; status values
     * are not interpreted here.
     */
    public static class RBTFDeviceState {
        private Long status;
        private RBTFDevice device;

        public Long getStatus() { return status; }
        public void setStatus(Long status) { this.status = status; }
        public RBTFDevice getDevice() { return device; }
        public void setDevice(RBTFDevice device) { this.device = device; }

        /**
         * A null device is sent as null, not as an empty map.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("status", status);
            map.put("device", device == null ? null : device.toMap());
            return map;
        }
    }

    /**
     * One pen point as sent by getDevicePoint and getDeviceOptimizedPoint; it only travels to
     * Flutter, so it has setters and toMap but no fromMap.
     */
    public static class RBTFDevicePoint {
        private Double x;
        private Double y;
        private Long p;
        private Long s;
        private Double w;
        private Long deviceType;
        private Long page;
        private Long latticeType;

        public void setX(Double x) { this.x = x; }
        public void setY(Double y) { this.y = y; }
        public void setP(Long p) { this.p = p; }
        public void setS(Long s) { this.s = s; }
        public void setW(Double w) { this.w = w; }
        public void setDeviceType(Long deviceType) { this.deviceType = deviceType; }
        public void setPage(Long page) { this.page = page; }
        public void setLatticeType(Long latticeType) { this.latticeType = latticeType; }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("x", x);
            map.put("y", y);
            map.put("p", p);
            map.put("s", s);
            map.put("w", w);
            map.put("deviceType", deviceType);
            map.put("page", page);
            map.put("latticeType", latticeType);
            return map;
        }
    }

    /**
     * Progress report sent through offsetAdjustSampling.
     */
    public static class RBTFOffsetAdjustSampling {
        private Long index;
        private Double progress;

        public void setIndex(Long index) { this.index = index; }
        public void setProgress(Double progress) { this.progress = progress; }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("index", index);
            map.put("progress", progress);
            return map;
        }
    }

    /**
     * Argument of startOffsetAdjust; it is only read from Flutter, so it has fromMap and getters
     * but no setters.
     */
    public static class RBTFOffsetAdjustParam {
        private Double point1X;
        private Double point1Y;
        private Double point2X;
        private Double point2Y;
        private Long samplesCount;

        public Double getPoint1X() { return point1X; }
        public Double getPoint1Y() { return point1Y; }
        public Double getPoint2X() { return point2X; }
        public Double getPoint2Y() { return point2Y; }
        public Long getSamplesCount() { return samplesCount; }

        /**
         * The coordinates must arrive as Double or null, and samplesCount goes through asLong, so
         * Integer 5 becomes 5L.
         */
        static RBTFOffsetAdjustParam fromMap(Map<String, Object> map) {
            RBTFOffsetAdjustParam param = new RBTFOffsetAdjustParam();
            param.point1X = (Double) map.get("point1X");
            param.point1Y = (Double) map.get("point1Y");
            param.point2X = (Double) map.get("point2X");
            param.point2Y = (Double) map.get("point2Y");
            param.samplesCount = asLong(map.get("samplesCount"));
            return param;
        }
    }

    /**
     * Summary sent through renraDorMatrixOfflineTrailInfo.
     */
    public static class RBTFMatrixOfflineTrailInfo {
        private Long blockId;
        private Long count;
        private Long length;
        private Long occupiedDisk;

        public void setBlockId(Long blockId) { this.blockId = blockId; }
        public void setCount(Long count) { this.count = count; }
        public void setLength(Long length) { this.length = length; }
        public void setOccupiedDisk(Long occupiedDisk) { this.occupiedDisk = occupiedDisk; }

        Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("blockId", blockId);
            map.put("count", count);
            map.put("length", length);
            map.put("occupiedDisk", occupiedDisk);
            return map;
        }
    }

    /** Host API: what Flutter calls on the platform side. */
    public interface FlutterRenrador {
        /**
         * This is the only host method that answers later. setup replies only when the
         * implementation calls result.success or result.error, or when it throws, so an
         * implementation that does none of these leaves Flutter's call unanswered.
         */
        void initSDK(Result<Void> result);
        /**
         * Answered synchronously with this value inside {"result": ...}; every other method below
         * is also synchronous, and the void ones reply with a null result.
         */
        Boolean getBLEIsOpen();
        void scanDevices();
        void scanAllDevices();
        void stopScan();
        /**
         * Receives null when Flutter sends null; otherwise the device is rebuilt with
         * RBTFDevice.fromMap.
         */
        void connectDevice(RBTFDevice device);
        void autoConnectPairedDevice(Boolean isServer);
        void disconnectDevice();
        /**
         * Returning null gives {"result": null}; otherwise the result is the device's map.
         */
        RBTFDevice connectedDevice();
        void reportOriginalPoint(Boolean isEnabled);
        void reportOptimizePoint(Boolean isEnabled);
        void setStrokeWidth(Double width);
        void setSyncNoteStrokeWidth(Double strokeWidth);
        void openReportData();
        void closeReportData();
        void cleanDeviceData(Long deviceCleanDataType);
        void startSyncNote();
        void stopSyncNote();
        RBTFSize getDeviceSize(Long deviceType);
        Long getDeviceCoordinateSystem(Long deviceType);
        void startOffsetAdjust(RBTFOffsetAdjustParam offsetAdjustParam);
        void cancelOffsetAdjust();
        void sampleNextOffsetAdjustPointData();
        void removeOffsetAdjustInfo();
        void queryMatrixOfflineTrailInfo();
        void startSyncMatrixOfflineTrail();
        void deleteMatrixOfflineTrail();
        void allowDeviceHeartbeatSend(Boolean isAllow);
        void setMatrixPointToPaged(Boolean isPage);
        void setSleepTime(Long autoSleepTime);
        void getSleepTime();
        void queryMatrixCameraInfo();
        void setPointOptimizeSetting(String jsonString);
        void setCalcPageLogic(Long pageLogic);

        /** Registers one channel handler per method, each calling the api. */
        @SuppressWarnings("unchecked")
        static void setup(BinaryMessenger binaryMessenger, FlutterRenrador api) {
            // initSDK is registered with handleAsync and passes the channel reply into the Result,
            // so the reply goes out whenever the implementation completes it. An exception thrown
            // before that point still becomes an error reply in handleAsync.
            handleAsync(binaryMessenger, "initSDK", (args, reply) -> api.initSDK(new Result<Void>() {
                @Override
                public void success(Void result) {
                    reply.reply(wrapResult(null));
                }

                @Override
                public void error(Throwable error) {
                    reply.reply(wrapError(error));
                }
            }));
            // Every other method uses handle: the lambda's return value becomes the result, and
            // void methods return null so Flutter receives {"result": null}.
            handle(binaryMessenger, "getBLEIsOpen", args -> api.getBLEIsOpen());
            handle(binaryMessenger, "scanDevices", args -> { api.scanDevices(); return null; });
            handle(binaryMessenger, "scanAllDevices", args -> { api.scanAllDevices(); return null; });
            handle(binaryMessenger, "stopScan", args -> { api.stopScan(); return null; });
            handle(binaryMessenger, "connectDevice", args -> {
                // The first argument is the device as a map; a null map passes null to the api
                // without calling fromMap.
                api.connectDevice(args.get(0) == null ? null : RBTFDevice.fromMap((Map<String, Object>) args.get(0)));
                return null;
            });
            handle(binaryMessenger, "autoConnectPairedDevice", args -> { api.autoConnectPairedDevice((Boolean) args.get(0)); return null; });
            handle(binaryMessenger, "disconnectDevice", args -> { api.disconnectDevice(); return null; });
            handle(binaryMessenger, "connectedDevice", args -> {
                RBTFDevice output = api.connectedDevice();
                return output == null ? null : output.toMap();
            });
            handle(binaryMessenger, "reportOriginalPoint", args -> { api.reportOriginalPoint((Boolean) args.get(0)); return null; });
            handle(binaryMessenger, "reportOptimizePoint", args -> { api.reportOptimizePoint((Boolean) args.get(0)); return null; });
            handle(binaryMessenger, "setStrokeWidth", args -> { api.setStrokeWidth((Double) args.get(0)); return null; });
            handle(binaryMessenger, "setSyncNoteStrokeWidth", args -> { api.setSyncNoteStrokeWidth((Double) args.get(0)); return null; });
            handle(binaryMessenger, "openReportData", args -> { api.openReportData(); return null; });
            handle(binaryMessenger, "closeReportData", args -> { api.closeReportData(); return null; });
            // Numeric arguments pass through asLong, so an Integer or a Long from the codec
            // reaches the api as Long.
            handle(binaryMessenger, "cleanDeviceData", args -> { api.cleanDeviceData(asLong(args.get(0))); return null; });
            handle(binaryMessenger, "startSyncNote", args -> { api.startSyncNote(); return null; });
            handle(binaryMessenger, "stopSyncNote", args -> { api.stopSyncNote(); return null; });
            handle(binaryMessenger, "getDeviceSize", args -> {
                RBTFSize output = api.getDeviceSize(asLong(args.get(0)));
                return output == null ? null : output.toMap();
            });
            // The Long returned by the api goes back unchanged as the result.
            handle(binaryMessenger, "getDeviceCoordinateSystem", args -> api.getDeviceCoordinateSystem(asLong(args.get(0))));
            handle(binaryMessenger, "startOffsetAdjust", args -> {
                api.startOffsetAdjust(args.get(0) == null ? null : RBTFOffsetAdjustParam.fromMap((Map<String, Object>) args.get(0)));
                return null;
            });
            handle(binaryMessenger, "cancelOffsetAdjust", args -> { api.cancelOffsetAdjust(); return null; });
            handle(binaryMessenger, "sampleNextOffsetAdjustPointData", args -> { api.sampleNextOffsetAdjustPointData(); return null; });
            handle(binaryMessenger, "removeOffsetAdjustInfo", args -> { api.removeOffsetAdjustInfo(); return null; });
            handle(binaryMessenger, "queryMatrixOfflineTrailInfo", args -> { api.queryMatrixOfflineTrailInfo(); return null; });
            handle(binaryMessenger, "startSyncMatrixOfflineTrail", args -> { api.startSyncMatrixOfflineTrail(); return null; });
            handle(binaryMessenger, "deleteMatrixOfflineTrail", args -> { api.deleteMatrixOfflineTrail(); return null; });
            handle(binaryMessenger, "allowDeviceHeartbeatSend", args -> { api.allowDeviceHeartbeatSend((Boolean) args.get(0)); return null; });
            handle(binaryMessenger, "setMatrixPointToPaged", args -> { api.setMatrixPointToPaged((Boolean) args.get(0)); return null; });
            handle(binaryMessenger, "setSleepTime", args -> { api.setSleepTime(asLong(args.get(0))); return null; });
            handle(binaryMessenger, "getSleepTime", args -> { api.getSleepTime(); return null; });
            handle(binaryMessenger, "queryMatrixCameraInfo", args -> { api.queryMatrixCameraInfo(); return null; });
            // The settings come as one JSON string and are passed on without being parsed here.
            handle(binaryMessenger, "setPointOptimizeSetting", args -> { api.setPointOptimizeSetting((String) args.get(0)); return null; });
            handle(binaryMessenger, "setCalcPageLogic", args -> { api.setCalcPageLogic(asLong(args.get(0))); return null; });
        }
    }

    /** Flutter API: what the platform side calls in Flutter. Each call sends a list of its arguments. */
    public static class FlutterRenradorCallback {
        /**
         * Messenger used by every send; a new channel is built on it for each call.
         */
        private final BinaryMessenger binaryMessenger;

        public FlutterRenradorCallback(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /** Called when Flutter has answered. */
        public interface Reply<T> {
            void reply(T reply);
        }

        public void getBLEOpen(Boolean isOpen, Reply<Void> callback) { send("getBLEOpen", callback, isOpen); }
        public void getDeviceBattery(Long battery, Reply<Void> callback) { send("getDeviceBattery", callback, battery); }
        public void getDevicePageNumber(Long page, Reply<Void> callback) { send("getDevicePageNumber", callback, page); }
        public void getDeviceCleanDataState(Long state, Reply<Void> callback) { send("getDeviceCleanDataState", callback, state); }
        public void onGetBookId(Long bookId, Reply<Void> callback) { send("onGetBookId", callback, bookId); }
        public void offsetAdjustStateChanged(Long state, Reply<Void> callback) { send("offsetAdjustStateChanged", callback, state); }
        /**
         * state must be non-null: toMap runs here on the caller's thread, so null throws
         * NullPointerException before anything is sent; the same holds for the other map-valued
         * events below.
         */
        public void getDeviceState(RBTFDeviceState state, Reply<Void> callback) { send("getDeviceState", callback, state.toMap()); }
        public void onGetSleepTime(Long sleepTime, Reply<Void> callback) { send("onGetSleepTime", callback, sleepTime); }
        public void getSyncNoteState(Long state, Reply<Void> callback) { send("getSyncNoteState", callback, state); }
        public void offsetAdjustSampling(RBTFOffsetAdjustSampling sampling, Reply<Void> callback) { send("offsetAdjustSampling", callback, sampling.toMap()); }
        public void offsetAdjustDidSampled(Long index, Reply<Void> callback) { send("offsetAdjustDidSampled", callback, index); }
        public void getDevicePoint(RBTFDevicePoint point, Reply<Void> callback) { send("getDevicePoint", callback, point.toMap()); }
        public void getDeviceOptimizedPoint(RBTFDevicePoint point, Reply<Void> callback) { send("getDeviceOptimizedPoint", callback, point.toMap()); }
        public void getDeviceEvent(Long event, Reply<Void> callback) { send("getDeviceEvent", callback, event); }
        public void getDevicePenState(Long state, Reply<Void> callback) { send("getDevicePenState", callback, state); }
        public void getSyncNoteTrail(String json, Reply<Void> callback) { send("getSyncNoteTrail", callback, json); }
        public void getNoteCount(Long count, Reply<Void> callback) { send("getNoteCount", callback, count); }
        public void renraDorMatrixOfflineTrailInfo(RBTFMatrixOfflineTrailInfo info, Reply<Void> callback) { send("renraDorMatrixOfflineTrailInfo", callback, info.toMap()); }
        /**
         * The five values are sent as one list in this order: blockId, isOptimized, timeMs,
         * isError, json.
         */
        public void renraDorMatrixOfflineTrail(Long blockId, Boolean isOptimized, Long timeMs, Boolean isError, String json, Reply<Void> callback) {
            send("renraDorMatrixOfflineTrail", callback, blockId, isOptimized, timeMs, isError, json);
        }
        public void renraDorMatrixOfflineTrailDelete(Long blockId, Boolean isSuccess, Reply<Void> callback) { send("renraDorMatrixOfflineTrailDelete", callback, blockId, isSuccess); }
        /**
         * The four camera values are sent as one list in this order: maxDpi, minDpi,
         * maxOffsetAngle, newHogDataHead.
         */
        public void onGetMatrixCameraInfo(Long maxDpi, Long minDpi, Long maxOffsetAngle, Long newHogDataHead, Reply<Void> callback) {
            send("onGetMatrixCameraInfo", callback, maxDpi, minDpi, maxOffsetAngle, newHogDataHead);
        }
        public void onGetDeviceHardwareState(Long state, Reply<Void> callback) { send("onGetDeviceHardwareState", callback, state); }
        public void discoverDevice(RBTFDevice device, Reply<Void> callback) { send("discoverDevice", callback, device.toMap()); }
        public void disappearDevice(RBTFDevice device, Reply<Void> callback) { send("disappearDevice", callback, device.toMap()); }

        /**
         * The channel name is the prefix plus the method, so getNoteCount goes on
         * dev.flutter.pigeon.FlutterRenradorCallback.getNoteCount. The varargs are copied in order
         * into an ArrayList. Flutter's answer is ignored, and callback receives null once it
         * arrives, so callback must be non-null.
         */
        private void send(String method, Reply<Void> callback, Object... args) {
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterRenradorCallback." + method, StandardMessageCodec.INSTANCE)
                    .send(new ArrayList<>(Arrays.asList(args)), channelReply -> callback.reply(null));
        }
    }

    /**
     * Body of a synchronous host method: it takes the decoded argument list and returns the value
     * to send back.
     */
    private interface Call {
        Object call(List<Object> args);
    }

    /** A synchronous host method: its return value, or the exception it throws, is the reply. */
    private static void handle(BinaryMessenger messenger, String method, Call call) {
        // An exception from call propagates out of this lambda and is caught in handleAsync, so
        // Flutter gets wrapError's map instead of a result.
        handleAsync(messenger, method, (args, reply) -> reply.reply(wrapResult(call.call(args))));
    }

    /**
     * Registers handler on "dev.flutter.pigeon.FlutterRenrador." plus method, so the method names
     * used in setup must match the Flutter side exactly.
     */
    @SuppressWarnings("unchecked")
    private static void handleAsync(BinaryMessenger messenger, String method,
                                    BiConsumer<List<Object>, BasicMessageChannel.Reply<Object>> handler) {
        new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.FlutterRenrador." + method, StandardMessageCodec.INSTANCE)
                .setMessageHandler((message, reply) -> {
                    try {
                        // The argument list must arrive as a List; a message of any other type
                        // throws ClassCastException here and is answered as an error.
                        handler.accept((List<Object>) message, reply);
                    } catch (Error | RuntimeException exception) {
                        // Only unchecked throwables can leave the handler, because BiConsumer and
                        // Call declare no checked exceptions. Catching them here means a failing
                        // call still gets an answer instead of leaving Flutter waiting.
                        reply.reply(wrapError(exception));
                    }
                });
    }

    /**
     * Shape of a success reply; a null result still yields a map whose "result" key is mapped to
     * null.
     */
    private static Map<String, Object> wrapResult(Object result) {
        Map<String, Object> wrapped = new HashMap<>();
        wrapped.put("result", result);
        return wrapped;
    }

    /**
     * For example, new IllegalArgumentException("bad") gives {"error": {"message":
     * "java.lang.IllegalArgumentException: bad", "code": "IllegalArgumentException", "details":
     * null}}.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> error = new HashMap<>();
        error.put("message", exception.toString());
        error.put("code", exception.getClass().getSimpleName());
        error.put("details", null);
        Map<String, Object> wrapped = new HashMap<>();
        wrapped.put("error", error);
        return wrapped;
    }

    /**
     * null stays null, and any Number goes through longValue: Integer 7 gives 7L and Double 2.9
     * gives 2L. A non-Number throws ClassCastException.
     */
    private static Long asLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
