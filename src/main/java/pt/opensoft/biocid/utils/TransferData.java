/*
 * Passes byte arrays around through named files in the app's private files directory. transfer
 * writes the file, or removes it when the data is null, and get reads it back, deleting it
 * afterwards when asked.
 */
package pt.opensoft.biocid.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TransferData {

    public static void transfer(Context ctx, String fileName, byte[] data) throws IOException {
        File file = new File(ctx.getFilesDir(), fileName);
        // An item never made is stored as no file, so get gives null for it again.
        if (data == null) {
            file.delete();
            return;
        }
        FileUtils.writeBytesToFile(file, data);
    }

    public static byte[] get(Context ctx, String fileName) throws IOException {
        return get(ctx, fileName, false);
    }

    public static byte[] get(Context ctx, String fileName, boolean delete) throws IOException {
        File file = new File(ctx.getFilesDir(), fileName);

        try {
            byte[] bytes = FileUtils.readFileToBytes(file);
            // Deleting only after the read has succeeded keeps the file in place if reading
            // throws.
            if (delete) {
                file.delete();
            }
            return bytes;
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
