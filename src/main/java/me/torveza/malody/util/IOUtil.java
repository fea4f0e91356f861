package me.torveza.malody.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    /**
     * Returns the whole text of the file.
     */
    public static String getStringFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Copies the asset into dir under its own name; false when the asset is missing or the file
     * cannot be written.
     */
    public static boolean copyAssets(Context ctx, String asset, String dir) {
        try (InputStream in = ctx.getAssets().open(asset);
             OutputStream out = new FileOutputStream(new File(dir, asset))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e("IOUtil", "Failed to copy " + asset + " to " + dir, e);
            return false;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
