package com.welvavex.empower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;

import com.welvavex.empower.ModuleStatus.DetailedState;
import com.welvavex.empower.ModuleStatus.ErrorCode;
import com.welvavex.empower.ScioConfiguration.ScioPinType;
import com.welvavex.empower.internal.HashMapWrapper;
import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.IScioConfigurationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ModuleStatus and ScioConfiguration through a parcel, and through a binder's Proxy and onTransact.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    /**
     * Records what the targets were called with, in call order.
     */
    private final List<Object> received = new ArrayList<>();

    @Test
    public void busyStatusCrossesTheBinderReportingThePreviousError() throws Exception {
        IModuleListener.Stub target = new IModuleListener.Stub() {
            @Override
            public void statusChanged(int bayIndex, ModuleStatus status) {
                received.add(status);
            }

            @Override
            public void propertiesChanged(int bayIndex, HashMapWrapper properties) {
                received.add(properties.getHashMap());
            }
        };
        // Remote has no local interface, so this is a Proxy, and both arguments are written to and
        // read from parcels.
        IModuleListener remote = IModuleListener.Stub.asInterface(new EmpowerHost.Remote(target));
        // This is BUSY carrying NO_ERROR beside AUTHORIZATION_FAILED; after the trip the getters
        // report AUTHORIZATION_FAILED and an error state.
        ModuleStatus busy = new ModuleStatus(1, new UsbDevice[]{EmpowerHost.usbDevice("/dev/bus/usb/002/003")},
                DetailedState.BUSY, DetailedState.OFF_ERROR, ErrorCode.NO_ERROR, ErrorCode.AUTHORIZATION_FAILED,
                null, "refused", "agent", false, false);
        remote.statusChanged(1, busy);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("model", "scanner");
        // The map crosses wrapped and comes out as an equal HashMap.
        remote.propertiesChanged(1, new HashMapWrapper(properties));

        ModuleStatus got = (ModuleStatus) received.get(0);
        assertEquals(1, got.getBayIndex());
        assertEquals("/dev/bus/usb/002/003", got.getUsbDevices()[0].getDeviceName());
        assertTrue(got.isInErrorState());
        assertFalse(got.isReady());
        assertEquals(ErrorCode.AUTHORIZATION_FAILED, got.getErrorCode());
        assertEquals("refused", got.getErrorMessage());
        assertEquals("agent", got.getOwner());
        assertEquals(properties, received.get(1));
    }

    @Test
    public void scioConfigurationCrossesTheBinder() throws Exception {
        IScioConfigurationListener.Stub target = new IScioConfigurationListener.Stub() {
            @Override
            public void configurationRegistered(ScioConfiguration config) {
                received.add(config);
            }

            @Override
            public void configurationDeregistered(ScioConfiguration config) {
            }
        };
        ScioConfiguration config = new ScioConfiguration(3, "trigger", "master", ScioPinType.OUTPUT,
                "slave", ScioPinType.INPUT, 1);
        IScioConfigurationListener.Stub.asInterface(new EmpowerHost.Remote(target)).configurationRegistered(config);
        assertEquals(config, received.get(0));
    }

    @Test
    public void anotherClassVersionIsLeftUnread() {
        Parcel p = Parcel.obtain();
        // The creators read this first int and nothing more, as position 4 shows, leaving the
        // object's fields null.
        p.writeInt(0x1002);
        p.writeInt(1);
        p.setDataPosition(0);
        ModuleStatus status = ModuleStatus.CREATOR.createFromParcel(p);
        assertNull(status.getDetailedState());
        assertEquals(4, p.dataPosition());

        // The same bytes are read from the start again, this time by the other creator.
        p.setDataPosition(0);
        ScioConfiguration config = ScioConfiguration.CREATOR.createFromParcel(p);
        assertNull(config.getScenarioName());
        assertNull(config.getHostPinType());
        assertEquals(4, p.dataPosition());
        // Returns the parcel to the platform's pool; it must not be used after this.
        p.recycle();
    }
}
