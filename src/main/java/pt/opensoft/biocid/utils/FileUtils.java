package pt.opensoft.biocid.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class to handle files.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Read byte array from file.
     * @param file File object
     * @return File's bytes
     */
    public static byte[] readFileToBytes(File file) throws IOException {
        // A missing file reports length 0 here and then throws FileNotFoundException on open.
        // TransferData.get relies on that exception type.
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
        reader.read(bytes, 0, length);
        reader.close();
        return bytes;
    }

    /**
     * Write byte array to file.
     * @param file File object
     * @param data File data
     */
    public static void writeBytesToFile(File file, byte[] data) throws IOException {
        // false truncates any existing file instead of appending.
        FileOutputStream out = new FileOutputStream(file, false);
        out.write(data);
        out.flush();
        out.close();
    }
}
