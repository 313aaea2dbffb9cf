/*
 * Holds one paired device record and carries it across a Parcel. writeToParcel and the Parcel
 * constructor must list the five fields in the same order, since a Parcel keeps no field names.
 */
package cn.renrador.pen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 已配对设备记录（PairedRecoder 保存）
 */
public class DeviceDescriptor implements Parcelable {
    private String mac;
    private String deviceName;
    private int deviceVersion;
    private String hardwareVer;
    private int pairedKey;

    public DeviceDescriptor(String mac, String deviceName, int deviceVersion, String hardwareVer, int pairedKey) {
        this.mac = mac;
        this.deviceName = deviceName;
        this.deviceVersion = deviceVersion;
        this.hardwareVer = hardwareVer;
        this.pairedKey = pairedKey;
    }

    protected DeviceDescriptor(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the write order: mac, name,
        // version, hardware version, key. A new field has to be added at the same place in both
        // lists.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readInt());
    }

    public static final Creator<DeviceDescriptor> CREATOR = new Creator<DeviceDescriptor>() {
        @Override
        public DeviceDescriptor createFromParcel(Parcel in) {
            return new DeviceDescriptor(in);
        }

        @Override
        public DeviceDescriptor[] newArray(int size) {
            return new DeviceDescriptor[size];
        }
    };

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(deviceName);
        dest.writeInt(deviceVersion);
        dest.writeString(hardwareVer);
        dest.writeInt(pairedKey);
    }
}
