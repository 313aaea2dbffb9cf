package cn.renrador.pen.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Utils {

    /**
     * Appends one line to fileName in the app's external files folder; tag names a sub folder
     * (null for the folder itself).
     */
    public static void writeToTextFile(String line, String tag, String fileName, Context context) {
        File file = new File(context.getExternalFilesDir(tag), fileName);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
