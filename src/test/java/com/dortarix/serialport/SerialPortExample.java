package com.dortarix.serialport;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The serial port library's example: opens one end of a socat pty pair as the serial device at
 * 115200 baud, writes and reads through it, and closes it. Run it with
 * {@code mvn -q test -Dtest=SerialPortExample}.
 */
@RunWith(SerialPortRunner.class)
public class SerialPortExample {
    @Test
    public void run() throws Exception {
        // Both streams open the second pty. They close before the pair, so socat is destroyed
        // last.
        try (PtyPair pty = new PtyPair();
             FileInputStream otherIn = new FileInputStream(pty.second);
             FileOutputStream otherOut = new FileOutputStream(pty.second)) {
            System.out.println("socat pty pair: " + pty.first + " <-> " + pty.second);
            // The port is outside try-with-resources and is closed explicitly below.
            SerialPort port = new SerialPort(new File(pty.first), 115200, 0);
            System.out.println("opened " + pty.first + " at 115200 baud");

            port.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
            System.out.println("port wrote \"hello\", the other end read \""
                    + new String(PtyPair.read(otherIn, 5), StandardCharsets.US_ASCII) + "\"");
            otherOut.write("world".getBytes(StandardCharsets.US_ASCII));
            System.out.println("the other end wrote \"world\", port read \""
                    + new String(PtyPair.read(port.getInputStream(), 5), StandardCharsets.US_ASCII) + "\"");

            port.close();
            System.out.println("closed " + pty.first);
        }
    }
}
