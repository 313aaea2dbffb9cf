/*
 * Holds one scanned pen's address, name, signal strength, type, firmware version, pairing state
 * and paired key, and carries them across a Parcel. writeToParcel and the Parcel constructor must
 * handle the seven fields in the same order. The type travels as its int value and the pair type
 * as its enum name.
 */
package cn.renrador.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import cn.renrador.model.symbol.DevicePairType;
import cn.renrador.model.symbol.DeviceType;

/**
 * 扫描到的设备, filled by the scanner and handed to connectDeviceEntity.
 */
public class DeviceEntity implements Parcelable {
    private String address;
    private String name;
    private int rssi;
    private DeviceType deviceType = DeviceType.UNKNOW;
    private int firmwareVer;
    private DevicePairType pairType = DevicePairType.NO_PAIR;
    private int pairedKey;

    public DeviceEntity() {
    }

    protected DeviceEntity(Parcel in) {
        address = in.readString();
        name = in.readString();
        rssi = in.readInt();
        // Any code that is not a DeviceType value comes back as UNKNOW, because toDeviceType falls
        // back to it.
        deviceType = DeviceType.toDeviceType(in.readInt());
        firmwareVer = in.readInt();
        // valueOf needs the exact constant name that writeToParcel wrote; any other string throws.
        pairType = DevicePairType.valueOf(in.readString());
        pairedKey = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeInt(rssi);
        // Both deviceType and pairType are dereferenced here, so neither may be null when writing.
        // Their defaults are UNKNOW and NO_PAIR.
        dest.writeInt(deviceType.getValue());
        dest.writeInt(firmwareVer);
        dest.writeString(pairType.name());
        dest.writeInt(pairedKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this CREATOR field to rebuild entities and arrays of them from a Parcel.
     */
    public static final Creator<DeviceEntity> CREATOR = new Creator<DeviceEntity>() {
        @Override
        public DeviceEntity createFromParcel(Parcel in) {
            return new DeviceEntity(in);
        }

        @Override
        public DeviceEntity[] newArray(int size) {
            return new DeviceEntity[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public DevicePairType getPairType() {
        return pairType;
    }

    public void setPairType(DevicePairType pairType) {
        this.pairType = pairType;
    }

    /**
     * pairedKey has no setter, so outside the Parcel constructor it keeps its default of 0.
     */
    public int getPairedKey() {
        return pairedKey;
    }
}
