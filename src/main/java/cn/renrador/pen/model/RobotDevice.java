/*
 * Holds what the app knows about the connected pen. Name, address and link type are fixed at
 * construction; device version, paging, offline note count, version bytes, page and battery are
 * set later through setters. The object moves between processes as a Parcelable whose write and
 * read must keep one field order, and its version arrays are shown as dotted strings through
 * versionStr.
 */
package cn.renrador.pen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 已连接设备信息
 */
public class RobotDevice implements Parcelable {
    private String name;
    private String address;
    /** 连接方式：1 USB，其它 蓝牙 */
    private int connectType;
    private int deviceVersion;
    private int offlineRatio;
    private int originalX;
    private int originalY;
    private int lpi;
    private int pageDigit;
    private int offlineNoteNum;
    /** Version bytes, main version first: {2, 5} is "2.5". */
    private byte[] hardwareVer;
    /**
     * Uses the same dotted layout as hardwareVer; getFirmwareVer returns this array, not the MCU
     * one.
     */
    private byte[] bleFirmwareVer;
    private byte[] mcuFirmwareVer;
    private int matrixDecodeType;
    private long currentPage;
    private long totalPage;
    private int pairedKey;
    private byte battery;

    /**
     * Every field not named here starts at 0 or null until a setter runs; a connectType of 1 means
     * USB.
     */
    public RobotDevice(String name, String address, int connectType) {
        this.name = name;
        this.address = address;
        this.connectType = connectType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field moved or added in
     * one list but not the other shifts every later read. createByteArray returns null for an
     * array written as null, so unset version arrays come back as null.
     */
    protected RobotDevice(Parcel in) {
        name = in.readString();
        address = in.readString();
        connectType = in.readInt();
        deviceVersion = in.readInt();
        offlineRatio = in.readInt();
        originalX = in.readInt();
        originalY = in.readInt();
        lpi = in.readInt();
        pageDigit = in.readInt();
        offlineNoteNum = in.readInt();
        hardwareVer = in.createByteArray();
        bleFirmwareVer = in.createByteArray();
        mcuFirmwareVer = in.createByteArray();
        matrixDecodeType = in.readInt();
        currentPage = in.readLong();
        totalPage = in.readLong();
        pairedKey = in.readInt();
        battery = in.readByte();
    }

    /**
     * CREATOR is the field Android looks up to rebuild the object from a Parcel; it delegates to
     * the Parcel constructor.
     */
    public static final Creator<RobotDevice> CREATOR = new Creator<RobotDevice>() {
        @Override
        public RobotDevice createFromParcel(Parcel in) {
            return new RobotDevice(in);
        }

        @Override
        public RobotDevice[] newArray(int size) {
            return new RobotDevice[size];
        }
    };

    /**
     * Joins the version bytes with dots, e.g. {0, 22} gives "0.22".
     */
    private static String versionStr(byte[] ver) {
        // A null array gives an empty string; an empty array does too, because the loop does not
        // run.
        if (ver == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ver.length; i++) {
            if (i > 0) builder.append('.');
            // The mask prints each byte as 0 to 255, so 0xC8 shows as 200 rather than -56.
            builder.append(ver[i] & 0xff);
        }
        return builder.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public int getConnectType() {
        return connectType;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setOfflineRatio(int offlineRatio) {
        this.offlineRatio = offlineRatio;
    }

    public void setOriginalX(int originalX) {
        this.originalX = originalX;
    }

    public void setOriginalY(int originalY) {
        this.originalY = originalY;
    }

    public void setLpi(int lpi) {
        this.lpi = lpi;
    }

    public void setPageDigit(int pageDigit) {
        this.pageDigit = pageDigit;
    }

    public int getOfflineNoteNum() {
        return offlineNoteNum;
    }

    public void setOfflineNoteNum(int offlineNoteNum) {
        this.offlineNoteNum = offlineNoteNum;
    }

    /**
     * 固件版本（蓝牙固件）
     */
    public byte[] getFirmwareVer() {
        // Returns the stored array itself, so a caller that changes it changes this device's
        // value.
        return bleFirmwareVer;
    }

    public byte[] getHardwareVer() {
        return hardwareVer;
    }

    public void setHardwareVer(byte[] hardwareVer) {
        // Keeps the given array without copying; the other version setters do the same.
        this.hardwareVer = hardwareVer;
    }

    public String getHardwareVerStr() {
        return versionStr(hardwareVer);
    }

    public void setBleFirmwareVersion(byte[] bleFirmwareVer) {
        this.bleFirmwareVer = bleFirmwareVer;
    }

    public String getBleFirmwareVerStr() {
        return versionStr(bleFirmwareVer);
    }

    public void setMcuFirmwareVer(byte[] mcuFirmwareVer) {
        this.mcuFirmwareVer = mcuFirmwareVer;
    }

    public String getMcuFirmwareVerStr() {
        return versionStr(mcuFirmwareVer);
    }

    public int getMatrixDecodeType() {
        return matrixDecodeType;
    }

    public void setMatrixDecodeType(int matrixDecodeType) {
        this.matrixDecodeType = matrixDecodeType;
    }

    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    public void setTotalPage(long totalPage) {
        this.totalPage = totalPage;
    }

    public int getPairedKey() {
        return pairedKey;
    }

    public void setPairedKey(int pairedKey) {
        this.pairedKey = pairedKey;
    }

    public byte getBattery() {
        // This is a signed byte, so a level above 127 reads as negative unless it is masked with
        // 0xff.
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor mirrors this order; writeByteArray accepts null for unset version
        // arrays.
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(connectType);
        dest.writeInt(deviceVersion);
        dest.writeInt(offlineRatio);
        dest.writeInt(originalX);
        dest.writeInt(originalY);
        dest.writeInt(lpi);
        dest.writeInt(pageDigit);
        dest.writeInt(offlineNoteNum);
        dest.writeByteArray(hardwareVer);
        dest.writeByteArray(bleFirmwareVer);
        dest.writeByteArray(mcuFirmwareVer);
        dest.writeInt(matrixDecodeType);
        dest.writeLong(currentPage);
        dest.writeLong(totalPage);
        dest.writeInt(pairedKey);
        dest.writeByte(battery);
    }
}
