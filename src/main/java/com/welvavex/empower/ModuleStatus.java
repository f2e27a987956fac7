package com.welvavex.empower;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of a module bay's connectivity to a module, along with important information about the
 * current connection state.
 */
public final class ModuleStatus implements Parcelable {
	/**
	 * Written first into every parcel. Change it whenever the field layout changes, since the
	 * reader rejects other values.
	 */
	private static final int CLASS_VERSION = 0x1003;

	private int mBayIndex;
	private UsbDevice[] mUsbDevices;
	private DetailedState mState;
	private DetailedState mPrevState;
	private ErrorCode mErrorCode;
	private ErrorCode mPrevErrCode;
	private String mErrorMsg;
	private String mPrevErrMsg;
	private String mOwner;
	private boolean mAuthorized;
	private boolean mVbus;

	private ModuleStatus() { throw new UnsupportedOperationException(); }

	/**
	 * Create a ModuleStatus instance with all the field values
	 * @param bayIndex bay index associated with the status
	 * @param devices non-null array of USB devices with this status, which may be empty if state is
	 * {@link DetailedState#UNKNOWN} or {@link DetailedState#OFF_ERROR}
	 * @param state the detailed state of the bay
	 * @param prevState the detailed state prior to the current one
	 * @param errCode error code of a bay's failure, or {@link ErrorCode#NO_ERROR} if applicable
	 * @param prevErrCode error code prior to the current one
	 * @param errMsg error message of the failure, or empty if no error
	 * @param prevErrMsg error message prior to the current one
	 * @param owner name of the software which reserved the bay and/or module. Is an empty string if
	 * no owner, or 'state' does not indicate reserved
	 * @param authorized true if a bay is reserved for exclusive use by an agent, else false.
	 * Regardless, false if state is {@link DetailedState#UNKNOWN}
	 * @param vbus true if a bay's power is currently enabled on a bay, else false.
	 * Regardless, false if state is {@link DetailedState#UNKNOWN}
	 */
	public ModuleStatus(int bayIndex, UsbDevice[] devices, DetailedState state, DetailedState prevState,
	                    ErrorCode errCode, ErrorCode prevErrCode, String errMsg, String prevErrMsg,
	                    String owner, boolean authorized, boolean vbus) {
		// Strings are not checked here. Null error messages fall back to the enum name, and a null
		// owner becomes an empty string, so every string field is non-null after construction.
		Util.requireNonNull(devices);
		Util.requireNonNull(state);
		Util.requireNonNull(prevState);
		Util.requireNonNull(errCode);
		Util.requireNonNull(prevErrCode);

		mBayIndex = bayIndex;
		mUsbDevices = devices;
		mState = state;
		mPrevState = prevState;
		mErrorCode = errCode;
		mPrevErrCode = prevErrCode;
		mErrorMsg = (errMsg != null ? errMsg : errCode.name());
		mPrevErrMsg = (prevErrMsg != null ? prevErrMsg : prevErrCode.name());
		mOwner = (owner != null ? owner : "");
		mAuthorized = authorized;
		mVbus = vbus;
	}

	/**
	 * Intended as a convenience constructor for converting a raw Parcel into a
	 * ModuleStatus object.
	 * @param p the Parcel received out-of-band from a ModuleStatus
	 */
	public ModuleStatus(Parcel p) {
		this.readFromParcel(p);
	}

	/**
	 * Stored as one byte, 1 or 0; any non-zero byte reads back as true.
	 */
	private void writeBoolean(Parcel p, boolean val) {
		p.writeByte((byte) (val? 1 : 0));
	}
	private boolean readBoolean(Parcel p) {
		return p.readByte() != 0;
	}
	/**
	 * Enums travel as their names, not their int values. Renaming a constant breaks valueOf on a
	 * peer built with the old name. The field order must match readFromParcel exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(CLASS_VERSION);
		dest.writeInt(mBayIndex);
		dest.writeTypedArray(mUsbDevices, 0);
		dest.writeString(mState.name());
		dest.writeString(mPrevState.name());
		dest.writeString(mErrorCode.name());
		dest.writeString(mPrevErrCode.name());
		dest.writeString(mErrorMsg);
		dest.writeString(mPrevErrMsg);
		dest.writeString(mOwner);
		writeBoolean(dest, mAuthorized);
		writeBoolean(dest, mVbus);
	}

	public void readFromParcel(Parcel p) {
		int objVersion = p.readInt();

		// On a version mismatch the remaining data is left unread and every field keeps its
		// default. State stays null, so getters and writeToParcel can then fail.
		if (objVersion != CLASS_VERSION) {
			return;
		}

		mBayIndex = p.readInt();
		mUsbDevices = p.createTypedArray(UsbDevice.CREATOR);
		mState = DetailedState.valueOf(p.readString());
		mPrevState = DetailedState.valueOf(p.readString());
		mErrorCode = ErrorCode.valueOf(p.readString());
		mPrevErrCode = ErrorCode.valueOf(p.readString());
		mErrorMsg = p.readString();
		mPrevErrMsg = p.readString();
		mOwner = p.readString();
		mAuthorized = readBoolean(p);
		mVbus = readBoolean(p);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ModuleStatus> CREATOR
			= new Parcelable.Creator<ModuleStatus>() {
		@Override
		public ModuleStatus createFromParcel(Parcel in) {
			return new ModuleStatus(in);
		}

		@Override
		public ModuleStatus[] newArray(int size) {
			return new ModuleStatus[size];
		}
	};

	/**
	 * Gets the index of the bay
	 * @return The index of the bay
	 */
	public int getBayIndex() {
		return mBayIndex;
	}

	/**
	 * Gets the detailed state of the bay
	 * @return Detailed state of the bay
	 */
	public DetailedState getDetailedState() {
		return mState;
	}

	/**
	 * Gets the owner of the bay, if reserved
	 * @return	Name of the owning process, otherwise an empty string
	 */
	public String getOwner() {
		return mOwner;
	}

	/**
	 * Returns the USB device that's attached to the bay
	 *
	 * @return The USB device info attached to the bay
	 */
	public UsbDevice[] getUsbDevices() {
		return mUsbDevices;
	}

	/**
	 * Determines whether or not the bay is ready for use. Dependent on the detailed state: ON,
	 * OFF_AGENTIDLE, or BUSY (if ON or OFF_AGENTIDLE is the previous state)
	 * @return True if ready, false otherwise
	 */
	public boolean isReady() {
		// BUSY counts as ready only when the state before it was ON or OFF_AGENTIDLE.
		return mState == DetailedState.ON ||
			mState == DetailedState.OFF_AGENTIDLE ||
			(mState == DetailedState.BUSY &&
				(mPrevState == DetailedState.ON ||
				mPrevState == DetailedState.OFF_AGENTIDLE)
			);
	}

	/**
	 * Determines whether or not the bay is authorized for exclusive use
	 *
	 * @return True if the bay is authorized, false otherwise
	 */
	public boolean isAuthorized() {
		return mAuthorized;
	}

	/**
	 * Determines whether or not power is enabled to the bay
	 *
	 * @return True if power is enabled, false otherwise
	 */
	public boolean isVbusEnabled() {
		return mVbus;
	}

	/**
	 * Determines whether or not the bay is in an error state
	 * @return True if an error occurred, otherwise false
	 */
	public boolean isInErrorState() {
		// Like isReady, BUSY reports the state it replaced.
		return (mState == DetailedState.OFF_ERROR) ||
			(mState == DetailedState.BUSY && mPrevState == DetailedState.OFF_ERROR);
	}

	/**
	 * Gets the error code associated with the most-recent failure, if the bay is in an error state
	 * @return Error code, or {@link ErrorCode#NO_ERROR} if no error
	 */
	public ErrorCode getErrorCode() {
		// return the error code prior to busy, else the current one
		return (mState == DetailedState.BUSY ? mPrevErrCode : mErrorCode);
	}

	/**
	 * Gets the error message related to the module's state
	 * @return A description of the error state, if state indicates there was one
	 */
	public String getErrorMessage() {
		// return the error message prior to busy, else the current one
		return (mState == DetailedState.BUSY ? mPrevErrMsg : mErrorMsg);
	}

	/**
	 * Detailed state of a bay
	 */
	public enum DetailedState {
		/**
		 * The int values are kept separately from ordinal(); keep them when reordering constants.
		 */
		UNKNOWN(0), OFF_VACANT(1), OFF_ERROR(2), OFF_AGENTIDLE(3), OFF_USER(4),
		OFF_AIRPLANE(5), OFF_SUSPEND(6), ON_PREAUTH(7), ON(8), ON_SUSPEND(9), BUSY(10);

		private final int mValue;

		DetailedState(int value) {
			this.mValue = value;
		}

		public int getIntValue() {
			return this.mValue;
		}
	}

	/**
	 * Error code for a bay's failure
	 */
	public enum ErrorCode {
		NO_ERROR(0), UNSPECIFIED_ERROR(1), INCOMPATIBLE_MODULE(2), AGENT_UNAVAILABLE(3),
		AUTHORIZATION_FAILED(4), AGENT_VALIDITY_PERIOD_EXPIRED(5), MODULE_OVERCURRENT_CONDITION(6),
		AGENT_CALLBACK_FAILED(7), AGENT_RELEASED(8), GLOBAL_OVERCURRENT_CONDITION(9);

		private final int mValue;

		ErrorCode(int value) {
			this.mValue = value;
		}

		public int getIntValue() {
			return this.mValue;
		}
	}
}
