/*
 * Reads a whole file into memory and returns it as single-line Base64, or an empty string when the
 * path is empty or the file cannot be read.
 */
package image;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageEncoder {

    private ImageEncoder() {
    }

    /**
     * The file's bytes as Base64 (no line breaks); "" when the path is empty, the file missing or
     * unreadable.
     */
    public static String encode(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // A single read may return fewer bytes than asked for, so the loop continues until the
            // buffer is full or the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure gives the same empty string as a missing file.
            return "";
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
