/*
 * Opens a serial device as a native file descriptor wrapped in one input and one output stream,
 * and switches external port power on or off according to the device model string. The native
 * library loads when the class is initialized, so every native method below depends on it.
 * setDevicePower picks one power routine from Build.MODEL. Some routines write sysfs nodes through
 * a binder service reached by reflection, one uses SerialManager, and one mixes broadcasts, native
 * setPower and per-UART control codes. getSerialPath chooses the device path from the model and
 * SDK level, and the class never checks that power was switched on before opening.
 */
package com.dortarix.serialport;

import android.content.Context;
import android.content.Intent;
import android.hardware.SerialManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.lovdream.ILovdreamDevice;
import com.mmi.IMmiDevice;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

public class SerialPort {
	private static final int EMSH_REQUEST_DELAY = 600;
	private static final String TAG = "serial_port";

	/**
	 * Each DISABLE and PMU_OFF code is exactly one above its ENABLE or PMU_ON code (0x20 to 0x21,
	 * 0x32 to 0x33), and setPortPower relies on that spacing.
	 */
	static class IOCTL {
		public static final int IOCTL_EXT_UART2_ENABLE = 0x20;
		public static final int IOCTL_EXT_UART2_DISABLE = 0x21;
		public static final int IOCTL_EXT_UART2_PMU_ON = 0x22;
		public static final int IOCTL_EXT_UART2_PMU_OFF = 0x23;
		public static final int IOCTL_EXT_UART3_ENABLE = 0x30;
		public static final int IOCTL_EXT_UART3_DISABLE = 0x31;
		public static final int IOCTL_EXT_UART3_PMU_ON = 0x32;
		public static final int IOCTL_EXT_UART3_PMU_OFF = 0x33;

		/**
		 * Used only for log text; an unknown code gives null, which string concatenation prints as
		 * "null".
		 */
		static String getName(int code) {
			switch (code) {
				case IOCTL_EXT_UART2_ENABLE:
					return "IOCTL_EXT_UART2_ENABLE";
				case IOCTL_EXT_UART2_DISABLE:
					return "IOCTL_EXT_UART2_DISABLE";
				case IOCTL_EXT_UART2_PMU_ON:
					return "IOCTL_EXT_UART2_PMU_ON";
				case IOCTL_EXT_UART2_PMU_OFF:
					return "IOCTL_EXT_UART2_PMU_OFF";
				case IOCTL_EXT_UART3_ENABLE:
					return "IOCTL_EXT_UART3_ENABLE";
				case IOCTL_EXT_UART3_DISABLE:
					return "IOCTL_EXT_UART3_DISABLE";
				case IOCTL_EXT_UART3_PMU_ON:
					return "IOCTL_EXT_UART3_PMU_ON";
				case IOCTL_EXT_UART3_PMU_OFF:
					return "IOCTL_EXT_UART3_PMU_OFF";
			}
			return null;
		}
	}

	/**
	 * One descriptor is shared by both streams, so closing either stream or calling close()
	 * affects the other.
	 */
	private final FileDescriptor mFd;
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	// JNI
	static {
		// If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
		// before any method can run.
		System.loadLibrary("serial_port");
	}

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {

		/* Check access permission */
		if (!device.exists()) {
			throw new IOException(device + " not found");
		}

		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("Can't access " + device);
		}

		mFd = open(device.getAbsolutePath(), baudrate, flags);
		// A null from native open becomes an IOException with no message; the TAG log line is the
		// only detail kept.
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public static void setDevicePower(Context context, boolean powerOn) {
		setDevicePower(context, powerOn, true);
	}

	/**
	 * Only the two-spelling model branch reads updateNx2PowerState, and only two branches use
	 * context. An unlisted model throws RuntimeException, which callers on other hardware must
	 * catch.
	 */
	public static void setDevicePower(Context context, boolean powerOn, boolean updateNx2PowerState) {
		if ("NAUTIZ_X6".equals(Build.MODEL)) {
			setNx6PowerState(powerOn);
		} else if ("NAUTIZ_X6P".equals(Build.MODEL)) {
			setNx6pPowerState(powerOn);
		} else if ("NAUTIZ_X2".equals(Build.MODEL) || "Nautiz X2".equals(Build.MODEL)) {
			setNx2PowerState(context, powerOn,updateNx2PowerState);
		} else if ("Nautiz X81".equals(Build.MODEL)) {
			setNx81PowerState(context, powerOn);
		}else {
			throw new RuntimeException("Library does not support device \"" + Build.MODEL + "\"");
		}
	}

	public static String getSerialPath() {
		// On SDK O and later the default is /dev/ttyS0, otherwise /dev/ttyMT3. Three model strings
		// then override that default regardless of SDK level.
		String serialPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "/dev/ttyS0" : "/dev/ttyMT3";

		if ("NAUTIZ_X6".equals(Build.MODEL) || "NAUTIZ_X6P".equals(Build.MODEL)) {
			serialPath = "/dev/ttyHSL1";
		}else if ("Nautiz X81".equals(Build.MODEL)) {
			serialPath = "/dev/ttyS1";
		}
		return serialPath;
	}

	private static void setNx2PowerState(Context context, boolean powerOn,boolean updateNx2PowerState) {
		// The broadcast pair runs only when powering on, for the exact spaced model string, on SDK
		// O or later. It sends arg1 1 and then arg1 0, sleeping 600 ms after each, so the calling
		// thread blocks about 1.2 s.
		if (powerOn && updateNx2PowerState && Build.MODEL.equals("Nautiz X2") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.i(TAG, "setNx2PowerState: EMSH-WO for " + Build.DISPLAY);
			Intent intent = new Intent("android.intent.extra.EMSH_REQUEST");
			intent.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
			intent.putExtra("arg1", 1);
			context.sendBroadcast(intent);
			SystemClock.sleep(EMSH_REQUEST_DELAY);
			intent = new Intent("android.intent.extra.EMSH_REQUEST");
			intent.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
			intent.putExtra("arg1", 0);
			context.sendBroadcast(intent);
			SystemClock.sleep(EMSH_REQUEST_DELAY);
		}

		// The native value is 23 when powering on and 24 when powering off.
		setPower(powerOn ? 23 : 24);

		// UART2 is switched only from SDK O upward, while UART3 is switched on every SDK level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setPortPower(2, powerOn);
		}
		setPortPower(3, powerOn);
	}

	private static void setNx6PowerState(boolean powerOn) {
		try {

			// ServiceManager is reached by reflection. Every failure, including a missing service,
			// is caught and only logged, so the caller gets no sign that power did not change.
			Class smClass = Class.forName("android.os.ServiceManager");
			Method method = smClass.getMethod("getService", String.class);
			IBinder ILovdBinder = (IBinder) method.invoke(null, "lovd_device");
			ILovdreamDevice lovdSever = ILovdreamDevice.Stub.asInterface(ILovdBinder);

			// The 3v3 node is written before the 5v node; the 6P routine below writes them in the
			// opposite order.
			lovdSever.writeToFile("/sys/class/ext_dev/function/ext_dev_3v3_enable", powerOn ? "1" : "0");
			lovdSever.writeToFile("/sys/class/ext_dev/function/ext_dev_5v_enable", powerOn ? "1" : "0");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("IQUE", "can not get system service,is System ready?");
		}
	}

	private static void setNx6pPowerState(boolean powerOn) {
		try {

			Class smClass = Class.forName("android.os.ServiceManager");
			Method method = smClass.getMethod("getService", String.class);
			IBinder IMmiBinder = (IBinder) method.invoke(null, "mmi_device");
			IMmiDevice mmiSever = IMmiDevice.Stub.asInterface(IMmiBinder);

			mmiSever.writeForBackNode("/sys/class/ext_dev/function/ext_dev_5v_enable", powerOn ? "1" : "0");
			mmiSever.writeForBackNode("/sys/class/ext_dev/function/ext_dev_3v3_enable", powerOn ? "1" : "0");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("IQUE", "can not get mmi_device service,is System ready?");
		}
	}

	/**
	 * Writes any data to any path through the same service, and failures are only logged.
	 */
	public static void setNx6pBackNode(String path, String data) {
		try {
			Class smClass = Class.forName("android.os.ServiceManager");
			Method method = smClass.getMethod("getService", String.class);
			IBinder IMmiBinder = (IBinder) method.invoke(null, "mmi_device");
			IMmiDevice mmiSever = IMmiDevice.Stub.asInterface(IMmiBinder);

			mmiSever.writeForBackNode(path, data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("IQUE", "can not get mmi_device service,is System ready?");
		}
	}

	private static void setNx81PowerState(Context context, boolean powerOn) {
		try {
			SerialManager sman = (SerialManager)context.getSystemService(Context.SERIAL_SERVICE);
			// The path is the same one getSerialPath returns for this model. Powering on selects
			// RS232 mode, and powering off selects power-off mode.
			sman.setSerialMode("/dev/ttyS1", powerOn? SerialManager.SERIAL_MODE.MODE_RS232:SerialManager.SERIAL_MODE.MODE_POWER_OFF);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("IQUE", "can not get serial service,is System ready?");
		}
	}

	/**
	 * Trace for port 3 with powerOn false: ENABLE 0x30 becomes DISABLE 0x31, giving
	 * setControl(0x31, 0), and PMU_ON 0x32 becomes PMU_OFF 0x33, giving setControl(0x33, 0). Any
	 * port other than 2 or 3 throws InvalidParameterException.
	 */
	private static void setPortPower(int port, boolean powerOn) {
		int IOCTL_UARTx_ENABLE;
		int IOCTL_UARTx_PMU_ON;
		switch (port) {
			case 2:
				IOCTL_UARTx_ENABLE = IOCTL.IOCTL_EXT_UART2_ENABLE;
				IOCTL_UARTx_PMU_ON = IOCTL.IOCTL_EXT_UART2_PMU_ON;
				break;
			case 3:
				IOCTL_UARTx_ENABLE = IOCTL.IOCTL_EXT_UART3_ENABLE;
				IOCTL_UARTx_PMU_ON = IOCTL.IOCTL_EXT_UART3_PMU_ON;
				break;
			default:
				throw new InvalidParameterException("Only port 2 or 3 can be controlled");
		}
		int IOCTL_UARTx_DISABLE = IOCTL_UARTx_ENABLE + 1;
		int IOCTL_UARTx_PMU_OFF = IOCTL_UARTx_PMU_ON + 1;

		// The enable or disable call always comes before the PMU call, and the value argument
		// mirrors powerOn in both calls.
		if (!powerOn) IOCTL_UARTx_ENABLE = IOCTL_UARTx_DISABLE;
		Log.d(TAG, "setPortPower: ioctl(" + IOCTL.getName(IOCTL_UARTx_ENABLE) + ", " + (powerOn?1:0) + ")");
		setControl(IOCTL_UARTx_ENABLE, powerOn?1:0);

		if (!powerOn) IOCTL_UARTx_PMU_ON = IOCTL_UARTx_PMU_OFF;
		Log.d(TAG, "setPortPower: ioctl(" + IOCTL.getName(IOCTL_UARTx_PMU_ON) + ", " + (powerOn?1:0) + ")");
		setControl(IOCTL_UARTx_PMU_ON, powerOn?1:0);
	}

	// JNI
	native static FileDescriptor open(String path, int baudrate, int flags) throws IOException;

	/**
	 * Native close acts on the descriptor; this class does not close the Java streams itself.
	 */
	public native void close();

	native static void setControl(int io, int value);

	native static void setPower(int value);
}
