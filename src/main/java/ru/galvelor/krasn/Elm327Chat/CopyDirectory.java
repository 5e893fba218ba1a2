/*
 * Copies a file or a whole folder tree from one path to another. The constructor does all the
 * work: copy recurses through each folder's entries, creating the target folder before copying
 * into it, and streams plain files in 8 KB chunks.
 */
package ru.galvelor.krasn.Elm327Chat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files and folders under one path into another, creating the folders it needs.
 */
public class CopyDirectory {

    public CopyDirectory(String from, String to) throws IOException {
        copy(new File(from), new File(to));
    }

    private void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // An existing target folder is reused, so files already in it stay unless a copied
            // name overwrites them.
            if (!to.exists() && !to.mkdirs()) throw new IOException("Can't create " + to);
            String[] names = from.list();
            // File.list returns null when the folder cannot be read.
            if (names == null) throw new IOException("Can't read " + from);
            for (String name : names) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                } finally {
                    out.close();
                }
            } finally {
                // The nested finally blocks close the output first, and still close the input when
                // opening the output fails.
                in.close();
            }
        }
    }
}
