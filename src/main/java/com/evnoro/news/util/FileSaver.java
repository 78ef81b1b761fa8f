/*
 * Writes a stream to a file and reports the outcome as a string instead of throwing.
 */
package com.evnoro.news.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSaver {

    /** Copies the stream into the file, creating its folder; "success" or the failure's message. */
    public static String saveStream(InputStream inputStream, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the folder cannot be made, opening the file below throws, and its message is
            // returned.
            parent.mkdirs();
        }
        try {
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            return "success";
        } catch (IOException e) {
            // valueOf turns a null message into the text "null".
            return String.valueOf(e.getMessage());
        }
    }
}
