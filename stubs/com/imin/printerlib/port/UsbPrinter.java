package com.imin.printerlib.port;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the iMin USB ticket printer (a device). What it is sent is appended to the file
 * usb_printer.out in the app's files folder, so a print can be read back.
 */
public class UsbPrinter {

    private final File out;

    public UsbPrinter(Context context) {
        out = new File(context.getFilesDir(), "usb_printer.out");
    }

    public void initPrinter() {
    }

    /** 0: the printer is there and ready. */
    public int getPrinterStatus() {
        return 0;
    }

    public void writePort(byte[] data, int length) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(out, true)) {
            stream.write(data, 0, length);
        }
    }
}
