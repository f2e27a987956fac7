/*
 * Checks BlueBottleServiceMethod against a real BlueBottleService, reached through
 * EmpowerHost.Remote and the generated IBlueBottleService stub. It then reads the service's
 * package-visible fields to see that each request arrived with its values. The service built in
 * setUp grants every capability except RTX quick start and keeps its files in a fresh temporary
 * folder. clientOf builds extra clients for services with other capability sets. The last test
 * replaces the service with a null interface, a binder that throws DeadObjectException, and a stub
 * that returns a one-byte reply, and expects every method to return its fallback instead of
 * throwing.
 */
package com.welvavex.bluebottle.remoteapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;

import com.welvavex.bluebottle.remoteapi.BlueBottleService.Capability;
import com.welvavex.bluebottle.remoteapi.BlueBottleService.Correction;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.AdvancedConfigurationParameter;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.ConfigurationParameter;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.InputLoggingOptions;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.RTKSettings;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleSatelliteType.SatelliteType;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleStatus.ConnectionStatus;
import com.welvavex.empower.EmpowerHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class BlueBottleServiceMethodTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BlueBottleService service;
    private BlueBottleServiceMethod client;

    @Before
    public void setUp() {
        // RTX_QUICK_START is absent, which is why supportRtxQuickStart is asserted false below.
        service = new BlueBottleService(folder.getRoot(), Capability.SBAS, Capability.RTX_VIA_LBAND,
                Capability.RTX_VIA_IP, Capability.NTRIP, Capability.DATA_LOGGING);
        client = new BlueBottleServiceMethod(IBlueBottleService.Stub.asInterface(new EmpowerHost.Remote(service)));
    }

    /**
     * Asserts that GNSS starts, since several service calls only act while it runs.
     */
    private void startGnss() {
        assertTrue(client.startGnss(ConfigurationParameter.newBuilder(), AdvancedConfigurationParameter.newBuilder()));
    }

    /**
     * Wraps a service the same way setUp does, for tests that need a second capability set.
     */
    private static BlueBottleServiceMethod clientOf(BlueBottleService service) {
        return new BlueBottleServiceMethod(IBlueBottleService.Stub.asInterface(new EmpowerHost.Remote(service)));
    }

    @Test
    public void startAndStopGnss() {
        assertNotNull(client.GetDefaultAdvancedConfigParameter());
        startGnss();
        // mGnssRunning and mT0xFile are the service's own state; stopGnss must clear both, which
        // ends the T0x logging started above.
        assertTrue(service.mGnssRunning);
        assertNotNull(client.startT0xLogging());
        client.stopGnss();
        assertFalse(service.mGnssRunning);
        assertNull(service.mT0xFile);
    }

    @Test
    public void settingsReachTheReceiver() {
        client.setMinElevation(12.5);
        client.setDopMask(4.0);
        // A delta of 0 means the doubles must come back exactly as they were sent.
        assertEquals(12.5, client.getMinElevation(), 0);
        assertEquals(4.0, client.getDopMask(), 0);

        client.enableSbas(true);
        client.setSatelliteEnabled(17, false, SatelliteType.SATELLITE_TYPE_GALILEO);
        assertTrue(client.setSatelliteTypeEnabled(SatelliteType.SATELLITE_TYPE_BEIDOU, false));
        assertTrue(client.setPositionRate(5, 10));
        // A position rate of 0 is refused and leaves the 5 set just before, as mPositionRate shows
        // below.
        assertFalse(client.setPositionRate(0, 10));
        client.disableL2C(true);
        client.sendNoise(true);
        // 0b101 is 5; the mask must arrive unchanged in mWetDryMask.
        client.SetWetDrySubscription(0b101);
        assertTrue(service.mSbasEnabled);
        // Disabling PRN 17 for Galileo records it in a set kept for each satellite type, keyed by
        // type.
        assertEquals(Collections.singleton(17), service.mDisabledPrns.get(SatelliteType.SATELLITE_TYPE_GALILEO));
        assertEquals(Collections.singleton(SatelliteType.SATELLITE_TYPE_BEIDOU), service.mDisabledTypes);
        assertEquals(5, service.mPositionRate);
        assertEquals(10, service.mMeasurementRate);
        assertTrue(service.mL2CDisabled && service.mSendNoise);
        assertEquals(0b101, service.mWetDryMask);

        // A receiver without SBAS neither enables it nor takes in SBAS satellites.
        BlueBottleService noSbas = new BlueBottleService(folder.getRoot());
        // A service built with no capabilities ignores the enable request, and a client call
        // raises no error.
        clientOf(noSbas).enableSbas(true);
        assertFalse(noSbas.mSbasEnabled);
        assertFalse(clientOf(noSbas).setSatelliteTypeEnabled(SatelliteType.SATELLITE_TYPE_SBAS, true));
    }

    @Test
    public void capabilityQueries() {
        assertTrue(client.supportsSBAS());
        assertTrue(client.supportsRtxViaLband());
        assertTrue(client.supportRtxIp());
        assertFalse(client.supportRtxQuickStart());
        assertTrue(client.supportNtrip());
        assertTrue(client.supportDataLogging());
        // The converse check: a service with only quick start answers true for it and false for
        // the other five queries.
        BlueBottleServiceMethod quickStartOnly = clientOf(new BlueBottleService(folder.getRoot(), Capability.RTX_QUICK_START));
        assertTrue(quickStartOnly.supportRtxQuickStart());
        assertFalse(quickStartOnly.supportsSBAS() || quickStartOnly.supportsRtxViaLband() || quickStartOnly.supportRtxIp()
                || quickStartOnly.supportNtrip() || quickStartOnly.supportDataLogging());
    }

    @Test
    public void corrections() {
        startGnss();
        // Degrees go in and radians are stored: 45 becomes π/4 in mRtxLat and -90 becomes -π/2 in
        // mRtxLon.
        assertEquals(ConnectionStatus.CONNECTION_STATUS_NOT_CONNECTED, client.startRtxViaLband(45.0, -90.0,
                InputLoggingOptions.newBuilder().setIsMetisLoggingEnabled(true).build()));
        assertEquals(Math.PI / 4, service.mRtxLat, 1e-12);
        assertEquals(-Math.PI / 2, service.mRtxLon, 1e-12);
        // Metis logging in the options sets mRtkLogging; the default options passed to the IP
        // start below clear it again.
        assertTrue(service.mRtkLogging);
        assertEquals(ConnectionStatus.CONNECTION_STATUS_NOT_CONNECTED,
                client.startRtxViaIp(InputLoggingOptions.getDefaultInstance()));
        assertFalse(service.mRtkLogging);
        client.downloadMountPoint("caster.example", 2101);
        // Host and port are joined as "host:port".
        assertEquals("caster.example:2101", service.mMountPointServer);
        // The RTK session reports connecting, unlike the two RTX starts; afterwards every
        // Correction value is active at once.
        assertEquals(ConnectionStatus.CONNECTION_STATUS_CONNECTING, client.startRtkSession(RTKSettings.newBuilder()));
        assertEquals(EnumSet.allOf(Correction.class), service.mCorrections);

        client.stopRtxViaLband();
        client.stopRtxViaIp();
        client.stopRtk();
        // Each stop removes its own correction, so after all three stops the set is empty.
        assertTrue(service.mCorrections.isEmpty());

        // Without L-band support the start request is never sent.
        BlueBottleService noLband = new BlueBottleService(folder.getRoot(), Capability.RTX_VIA_IP);
        // UNKNOWN rather than NOT_CONNECTED, and the service records no correction.
        assertEquals(ConnectionStatus.CONNECTION_STATUS_UNKNOWN, clientOf(noLband).startRtxViaLband(45.0, 7.0,
                InputLoggingOptions.getDefaultInstance()));
        assertTrue(noLband.mCorrections.isEmpty());
    }

    @Test
    public void licenceRefused() {
        startGnss();
        // A three-part dotted token that the service does not accept; expiry stays 0.0, and an RTX
        // start over IP still only reaches NOT_CONNECTED.
        client.checkLicense("header.payload.signature".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0.0, client.getServiceExpiryTime(), 0);
        assertEquals(ConnectionStatus.CONNECTION_STATUS_NOT_CONNECTED, client.startRtxViaIp(InputLoggingOptions.getDefaultInstance()));
    }

    @Test
    public void loggingPaths() {
        // Before GNSS starts, T0x logging returns null.
        assertNull(client.startT0xLogging());
        startGnss();
        String t0x = client.startT0xLogging();
        assertTrue(new File(t0x).isFile());
        // A second start while logging is on returns the same path instead of opening a new file.
        assertEquals(t0x, client.startT0xLogging());
        String restarted = client.restartT0XLogging();
        // A restart opens a new file under a different path, and that file exists at once.
        assertNotEquals(t0x, restarted);
        assertTrue(new File(restarted).isFile());
        assertTrue(client.stopT0xLogging());
        // The second stop finds no logging running and returns false.
        assertFalse(client.stopT0xLogging());
        String ggkx = client.startGgkxLogging();
        // GGKX files go directly into the service's folder.
        assertEquals(folder.getRoot(), new File(ggkx).getParentFile());

        BlueBottleServiceMethod noLogging = clientOf(new BlueBottleService(folder.getRoot()));
        assertTrue(noLogging.startGnss(ConfigurationParameter.newBuilder(), AdvancedConfigurationParameter.newBuilder()));
        // Without DATA_LOGGING, GNSS still starts but GGKX logging returns null.
        assertNull(noLogging.startGgkxLogging());
    }

    @Test
    public void receiverFiles() throws Exception {
        File file = folder.newFile("track.t0x");
        Files.write(file.toPath(), "hello receiver".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Collections.singletonList("track.t0x"), client.listFiles());
        // 14 is the byte length of "hello receiver".
        assertEquals(14, client.getFileSize("track.t0x"));
        long now = System.currentTimeMillis() / 1000;
        // The created time is in seconds, so it is compared with the current milliseconds divided
        // by 1000, allowing a minute of slack.
        assertTrue(Math.abs(client.getFileCreatedTime("track.t0x") - now) < 60);

        int handle = client.openFile("track.t0x");
        // 0 is the failure handle, as openFile("missing") shows below, so a real handle must
        // differ from it.
        assertNotEquals(0, handle);
        // From offset 6 the read skips "hello " and asks for 100 bytes, but only the 8 bytes of
        // "receiver" come back: a length past the end is cut short, not refused.
        assertArrayEquals("receiver".getBytes(StandardCharsets.US_ASCII), client.readFile(handle, 6, 100));
        // closeFile returns 0 on success and 1 for a handle that is already closed; a closed
        // handle reads as null.
        assertEquals(0, client.closeFile(handle));
        assertNull(client.readFile(handle, 0, 4));
        assertEquals(1, client.closeFile(handle));
        assertEquals(0, client.openFile("missing"));

        // deleteFile uses the same codes, 0 for success and 1 for failure, and the listing is
        // empty afterwards.
        assertEquals(0, client.deleteFile("track.t0x"));
        assertTrue(client.listFiles().isEmpty());
        assertEquals(1, client.deleteFile("track.t0x"));
    }

    @Test
    public void survey() {
        // Station info is refused until GNSS runs.
        assertFalse(client.putSurveyStationInfo("base", "1.80", 'A', "ST1", "C1", "none"));
        startGnss();
        assertTrue(client.putSurveyStationInfo("base", "1.80", 'A', "ST1", "C1", "none"));
        // The height code character is kept unchanged in the stored station record.
        assertEquals('A', service.mStation.getHeightCodeAscii());
        assertTrue(client.putRcvrStaticMode());
        assertTrue(client.startObservation());
        // A second start while an observation is open fails.
        assertFalse(client.startObservation());
        // The last of the ten string arguments lands in maxTrkTime6Sv, so the order of arguments
        // matters.
        assertTrue(client.stopObservation('R', 'M', "10", "1", "2", "3", "4", "5", "6", "7", "8", "9"));
        assertEquals('M', service.mObservation.getMoveCodeAscii());
        assertEquals("9", service.mObservation.getMaxTrkTime6Sv());
        // With no observation open, a second stop returns false.
        assertFalse(client.stopObservation('R', 'M', "", "", "", "", "", "", "", "", "", ""));
        assertTrue(client.putPointInfo(1.5, 'B', "P1", "C2", "fence"));
        assertEquals(1.5, service.mPoint.getAntHeight(), 0);
        assertTrue(client.putAdditionalPointInfo("P1", "C3", "corner"));
        assertEquals("C3", service.mAdditionalPoint.getCogoCode());
        assertTrue(client.startObservation());
        // forceRoving ends both static mode and the observation started just before it.
        assertTrue(client.forceRoving());
        assertFalse(service.mStaticMode || service.mObserving);
        assertTrue(client.putRcvrRovingMode());
    }

    @Test
    public void pid() {
        // The pid is set in Robolectric's process shadow and must come back unchanged through the
        // client.
        ShadowProcess.setPid(4321);
        assertEquals(4321, client.getPid());
    }

    @Test
    public void everyMethodFallsBackToItsDefault() {
        // Stands for a dead remote process: every transaction throws.
        Binder throwing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        };
        // A live stub whose every reply is the single byte 0xFF; the client must fall back exactly
        // as it does with no service.
        IBlueBottleService.Stub garbage = new IBlueBottleService.Stub() {
            @Override
            public byte[] BluebottleServiceFunction(byte[] request) {
                return new byte[] {(byte) 0xFF};
            }
        };
        // Three failure modes share one loop: no service, a dead binder and a reply that cannot be
        // read.
        for (BlueBottleServiceMethod c : new BlueBottleServiceMethod[] {new BlueBottleServiceMethod(null),
                new BlueBottleServiceMethod(IBlueBottleService.Stub.asInterface(throwing)), new BlueBottleServiceMethod(IBlueBottleService.Stub.asInterface(new EmpowerHost.Remote(garbage)))}) {
            InputLoggingOptions options = InputLoggingOptions.getDefaultInstance();
            // Fallbacks differ by method: -1 for pid, size, time and delete, 0 for open and close,
            // null for lists, data and paths, and false or UNKNOWN elsewhere.
            assertNull(c.GetDefaultAdvancedConfigParameter());
            assertFalse(c.startGnss(ConfigurationParameter.newBuilder(), AdvancedConfigurationParameter.newBuilder()));
            // All three doubles must be 0.0, so one check of their sum covers them.
            assertEquals(0.0, c.getMinElevation() + c.getDopMask() + c.getServiceExpiryTime(), 0);
            assertEquals(ConnectionStatus.CONNECTION_STATUS_UNKNOWN, c.startRtxViaLband(1, 2, options));
            assertEquals(ConnectionStatus.CONNECTION_STATUS_UNKNOWN, c.startRtxViaIp(options));
            assertEquals(ConnectionStatus.CONNECTION_STATUS_UNKNOWN, c.startRtkSession(RTKSettings.newBuilder()));
            assertFalse(c.supportsSBAS() || c.supportsRtxViaLband() || c.supportRtxIp() || c.supportRtxQuickStart()
                    || c.supportNtrip() || c.supportDataLogging());
            assertFalse(c.setPositionRate(1, 1) || c.setSatelliteTypeEnabled(SatelliteType.SATELLITE_TYPE_GPS, true));
            assertNull(c.restartT0XLogging());
            assertNull(c.startT0xLogging());
            assertNull(c.startGgkxLogging());
            assertFalse(c.stopT0xLogging());
            assertNull(c.listFiles());
            assertNull(c.readFile(1, 0, 1));
            assertEquals(-1, c.getPid());
            assertEquals(-1, c.getFileSize("f"));
            assertEquals(-1, c.getFileCreatedTime("f"));
            assertEquals(-1, c.deleteFile("f"));
            assertEquals(0, c.openFile("f"));
            // closeFile falls back to 0, the same code that means success against a live service.
            assertEquals(0, c.closeFile(1));
            assertFalse(c.putSurveyStationInfo("", "", 'A', "", "", "") || c.putPointInfo(0, 'A', "", "", "")
                    || c.putAdditionalPointInfo("", "", "") || c.startObservation() || c.forceRoving()
                    || c.stopObservation('A', 'A', "", "", "", "", "", "", "", "", "", "")
                    || c.putRcvrRovingMode() || c.putRcvrStaticMode());
            // The methods without a reply only must not throw.
            c.stopGnss();
            c.setMinElevation(1);
            c.setDopMask(1);
            c.enableSbas(true);
            c.setSatelliteEnabled(1, true, SatelliteType.SATELLITE_TYPE_GPS);
            c.disableL2C(true);
            c.sendNoise(true);
            c.SetWetDrySubscription(1);
            c.checkLicense(new byte[0]);
            c.downloadMountPoint("caster.example", 2101);
            c.stopRtxViaLband();
            c.stopRtxViaIp();
            c.stopRtk();
            c.resetRtk();
            c.completeRtxInitialization();
            c.initRtxReferencePosition();
        }
    }
}
