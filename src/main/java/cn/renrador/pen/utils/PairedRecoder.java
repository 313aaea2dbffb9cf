/*
 * Keeps paired pen records as one JSON array string under a single SharedPreferences key and
 * builds DeviceDescriptor objects from it on every read. save puts the new record first, then
 * appends the stored records whose mac differs, so the list runs newest first with each address
 * once. Each read parses the stored string afresh; nothing is cached.
 */
package cn.renrador.pen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.renrador.pen.model.DeviceDescriptor;

/**
 * Keeps the paired pens in SharedPreferences: one JSON array, newest first, each pen saved once.
 */
public class PairedRecoder {
    private static final String PREFS_NAME = "paired_devices";
    private static final String KEY_HISTORY = "history";

    private final SharedPreferences preferences;

    public PairedRecoder(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the pen as the newest; an older record of the same address is replaced.
     */
    public void save(String address, String name, int deviceVersion, String hardwareVer, int pairedKey) {
        // The new record goes in first so it lands at index 0, which getLastPairedDevice returns.
        // If building it throws, only the older records are written back.
        JSONArray history = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("mac", address);
            item.put("name", name);
            item.put("deviceVersion", deviceVersion);
            item.put("hardwareVer", hardwareVer);
            item.put("pairedKey", pairedKey);
            history.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray others = without(address);
        for (int i = 0; i < others.length(); i++) {
            history.put(others.optJSONObject(i));
        }
        store(history);
    }

    public DeviceDescriptor getPairedDevice(String address) {
        for (DeviceDescriptor descriptor : getPairedHistory()) {
            // address must not be null. The first match is returned, which is the newest record of
            // that mac.
            if (address.equals(descriptor.getMac())) {
                return descriptor;
            }
        }
        return null;
    }

    public DeviceDescriptor getLastPairedDevice() {
        List<DeviceDescriptor> history = getPairedHistory();
        return history.isEmpty() ? null : history.get(0);
    }

    /**
     * The paired pens, newest first.
     */
    public List<DeviceDescriptor> getPairedHistory() {
        List<DeviceDescriptor> list = new ArrayList<>();
        JSONArray history = load();
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            // A missing name or hardwareVer becomes null, a missing mac an empty string, and
            // missing numbers 0.
            list.add(new DeviceDescriptor(item.optString("mac"), item.optString("name", null),
                    item.optInt("deviceVersion"), item.optString("hardwareVer", null), item.optInt("pairedKey")));
        }
        return list;
    }

    public void remove(String address) {
        store(without(address));
    }

    public void clear() {
        // apply updates the in-memory preferences at once and writes to disk later, so reads right
        // after already see the removal.
        preferences.edit().remove(KEY_HISTORY).apply();
    }

    private JSONArray load() {
        try {
            // A missing key reads as "[]", and a string that fails to parse also yields an empty
            // array; the next save or remove then overwrites it.
            return new JSONArray(preferences.getString(KEY_HISTORY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // The saved records, less the one of this address.
    private JSONArray without(String address) {
        JSONArray old = load();
        JSONArray rest = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            // Macs are compared as exact strings, so addresses that differ only in letter case
            // count as different pens.
            if (!address.equals(old.optJSONObject(i).optString("mac"))) {
                rest.put(old.optJSONObject(i));
            }
        }
        return rest;
    }

    private void store(JSONArray history) {
        preferences.edit().putString(KEY_HISTORY, history.toString()).apply();
    }
}
