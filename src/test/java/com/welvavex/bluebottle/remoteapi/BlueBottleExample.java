/*
 * The output goes to standard out instead of assertions, so a run shows each result as it comes
 * back through the client. The service keeps its files in a new temporary folder, and the listing
 * step reads back whatever the logging step left there. Each call passes through the generated
 * interface and is marshalled, as it would be for a client in another process.
 */
package com.welvavex.bluebottle.remoteapi;

import com.welvavex.bluebottle.remoteapi.BlueBottleService.Capability;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.AdvancedConfigurationParameter;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.ConfigurationParameter;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.InputLoggingOptions;
import com.welvavex.empower.EmpowerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The receiver service client against the stand-in service, handed over as a remote binder:
 * starts the GNSS, sets and reads back a mask, logs and reads the receiver's files, tries RTX via
 * L-band, and stops. Run it with {@code mvn -q test -Dtest=BlueBottleExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueBottleExample {
    @Test
    public void run() throws Exception {
        File folder = Files.createTempDirectory("receiver").toFile();
        // Only SBAS, RTX via L-band and data logging are granted, which is why the capability
        // query below reports L-band support.
        BlueBottleServiceMethod client = new BlueBottleServiceMethod(IBlueBottleService.Stub.asInterface(new EmpowerHost.Remote(
                new BlueBottleService(folder, Capability.SBAS, Capability.RTX_VIA_LBAND, Capability.DATA_LOGGING))));

        System.out.println("default advanced configuration fetched: " + (client.GetDefaultAdvancedConfigParameter() != null));
        System.out.println("GNSS started: " + client.startGnss(ConfigurationParameter.newBuilder(),
                AdvancedConfigurationParameter.newBuilder()));
        client.setMinElevation(10.0);
        System.out.println("elevation mask set to 10.0, read back: " + client.getMinElevation());

        // Logging starts only after GNSS is running, since the service gives no path before that;
        // the file it creates later appears in listFiles.
        String log = client.startT0xLogging();
        System.out.println("T0x logging to " + log + ", stopped: " + client.stopT0xLogging());
        for (String name : client.listFiles()) {
            int handle = client.openFile(name);
            // Asking for the file's full size from offset 0 reads the whole file in one call.
            byte[] data = client.readFile(handle, 0, client.getFileSize(name));
            System.out.println("file " + name + " (" + client.getFileSize(name) + " bytes, created "
                    + client.getFileCreatedTime(name) + "): " + new String(data, StandardCharsets.UTF_8).trim());
            client.closeFile(handle);
        }

        System.out.println("RTX via L-band supported: " + client.supportsRtxViaLband());
        System.out.println("RTX via L-band at 45N 7E: " + client.startRtxViaLband(45.0, 7.0,
                InputLoggingOptions.newBuilder().setIsAtlLoggingEnabled(true).build()));
        // No licence was ever checked, so the printed expiry is what the service reports without
        // one.
        System.out.println("service expiry (no licence): " + client.getServiceExpiryTime());
        client.stopRtxViaLband();
        client.stopGnss();
        // With GNSS stopped, starting T0x logging again is expected to print null.
        System.out.println("GNSS stopped; T0x logging now: " + client.startT0xLogging());
    }
}
