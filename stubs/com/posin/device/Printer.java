package com.posin.device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Posin built-in printer (a device). Its output stream appends to the file
 * posin_printer.out in the system property printer.dir (default: java.io.tmpdir).
 */
public class Printer {

    private OutputStream stream;

    public static Printer newInstance() {
        return new Printer();
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        if (stream == null) {
            String dir = System.getProperty("printer.dir", System.getProperty("java.io.tmpdir"));
            stream = new FileOutputStream(new File(dir, "posin_printer.out"), true);
        }
        return stream;
    }

    public void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
