package android.hardware;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the X81 firmware's own {@code android.hardware.SerialManager}, which has
 * {@link #setSerialMode} and {@link SERIAL_MODE} (the platform's class lacks them): keeps the mode
 * each port was set to. Under Robolectric android-all's class wins unless the test runner leaves
 * this class and its enum to the app's class loader (doNotAcquireClass).
 */
public class SerialManager {
    public enum SERIAL_MODE {
        MODE_RS232,
        MODE_POWER_OFF
    }

    private final Map<String, SERIAL_MODE> modes = new HashMap<>();

    public synchronized void setSerialMode(String port, SERIAL_MODE mode) {
        modes.put(port, mode);
    }

    /** The mode {@code port} was last set to, or null. */
    public synchronized SERIAL_MODE getSerialMode(String port) {
        return modes.get(port);
    }
}
