package com.dortarix.serialport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner for everything that touches SerialPort. libserial_port loads into one class loader only,
 * so all of it runs with this one runner and configuration, in one sandbox. The X81's
 * SerialManager (the stand-in in stubs/) is left to the app's class loader, so that it wins over
 * android-all's own class.
 */
public class SerialPortRunner extends RobolectricTestRunner {
    public SerialPortRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The default configuration stays in force. Only the two SerialManager classes are left
        // uninstrumented, the nested enum by its binary name.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.hardware.SerialManager")
                .doNotAcquireClass("android.hardware.SerialManager$SERIAL_MODE")
                .build();
    }
}
