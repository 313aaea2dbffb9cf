package cn.renrador.pen.service;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the raw data of large offline note syncs in files under external storage.
 */
public class LogToFile {
    private static final String SYC_DIRECTORY = "RenraDor/syc";

    public static boolean isExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The folder the sync files go to, made if it is missing.
     */
    public static File getSycDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), SYC_DIRECTORY);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Appends data to the file with this name in the sync folder.
     */
    public static void writeToFile(byte[] data, String name) {
        try (FileOutputStream out = new FileOutputStream(new File(getSycDirectory(), name), true)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
