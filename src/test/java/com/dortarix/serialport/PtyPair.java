/*
 * Test helper that starts socat with two raw, non-echoing pty ends, takes their device paths from
 * socat's stderr log, and kills the process on close. Its read helper blocks until a fixed count
 * of bytes has arrived.
 */
package com.dortarix.serialport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Two linked pseudo-terminals from socat: what is written to one is read from the other. */
final class PtyPair implements Closeable {
    final String first;
    final String second;
    private final Process socat;

    PtyPair() throws IOException {
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        List<String> ptys = new ArrayList<>();
        // Reading stops at the line announcing data transfer, or at end of stream if socat exits
        // first.
        for (String line; (line = log.readLine()) != null && !line.contains("starting data transfer"); ) {
            if (line.contains("PTY is ")) {
                // Keeps the text after the 7-character marker "PTY is ", which is the device path.
                ptys.add(line.substring(line.indexOf("PTY is ") + 7));
            }
        }
        // Anything other than exactly two paths kills the socat process before the constructor
        // fails.
        if (ptys.size() != 2) {
            close();
            throw new IOException("socat gave no pty pair");
        }
        first = ptys.get(0);
        second = ptys.get(1);
    }

    /** Reads exactly {@code count} bytes (FileInputStream.readNBytes seeks, which a tty refuses). */
    static byte[] read(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
