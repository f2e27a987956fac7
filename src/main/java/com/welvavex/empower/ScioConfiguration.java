package com.welvavex.empower;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Scenario configuration, specifying how a SCIO link to a module and its host look
 */
public final class ScioConfiguration implements Parcelable {
	/**
	 * Prefixes every parcel; readFromParcel ignores a parcel carrying any other value.
	 */
	private static final int CLASS_VERSION = 0x1001;

	private int mChannel;
	private String mScenarioName;
	private String mHostRole;
	private ScioPinType mHostPinType;
	private String mModuleRole;
	private ScioPinType mModulePinType;
	private int mModuleBay;

	private ScioConfiguration() { throw new UnsupportedOperationException(); }

	/**
	 * Create a configuration with all the values passed in
	 *
	 * @param channelToUse SCIO channel number the module will use for the link
	 * @param scenarioName name of the scenario
	 * @param hostRole role of the host in the configuration
	 * @param hostPinType signal type of the host end of the link
	 * @param moduleRole role of the module in the configuration
	 * @param modulePinType signal type of the module end of the link
	 * @param moduleBay the bay number containing the module
	 */
	public ScioConfiguration(int channelToUse, String scenarioName,
	                            String hostRole, ScioPinType hostPinType,
	                            String moduleRole, ScioPinType modulePinType,
	                            int moduleBay) {
		// The enum fields must be non-null because writeToParcel calls name() on them.
		Util.requireNonNull(scenarioName);
		Util.requireNonNull(hostRole);
		Util.requireNonNull(hostPinType);
		Util.requireNonNull(moduleRole);
		Util.requireNonNull(modulePinType);

		mChannel = channelToUse;
		mScenarioName = scenarioName;
		mHostRole = hostRole;
		mHostPinType = hostPinType;
		mModuleRole = moduleRole;
		mModulePinType = modulePinType;
		mModuleBay = moduleBay;
	}

	/**
	 * Intended as a convenience constructor for converting a raw Parcel into a
	 * {@link ScioConfiguration} object.
	 *
	 * @param p the Parcel received out-of-band from a {@link ScioConfiguration}
	 */
	public ScioConfiguration(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(CLASS_VERSION);
		dest.writeInt(mChannel);
		dest.writeString(mScenarioName);
		dest.writeString(mHostRole);
		dest.writeString(mHostPinType.name());
		dest.writeString(mModuleRole);
		dest.writeString(mModulePinType.name());
		dest.writeInt(mModuleBay);
	}

	/**
	 * On a version mismatch the fields stay at their defaults: channel and bay 0, names and pin
	 * types null. That is why equals and hashCode handle null.
	 */
	private void readFromParcel(Parcel p) {
		int objVersion = p.readInt();

		if (objVersion != CLASS_VERSION) {
			return;
		}

		mChannel = p.readInt();
		mScenarioName = p.readString();
		mHostRole = p.readString();
		// valueOf throws IllegalArgumentException for a name this build does not define.
		mHostPinType = ScioPinType.valueOf(p.readString());
		mModuleRole = p.readString();
		mModulePinType = ScioPinType.valueOf(p.readString());
		mModuleBay = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ScioConfiguration> CREATOR
			= new Creator<ScioConfiguration>() {
		@Override
		public ScioConfiguration createFromParcel(Parcel in) {
			return new ScioConfiguration(in);
		}

		@Override
		public ScioConfiguration[] newArray(int size) {
			return new ScioConfiguration[size];
		}
	};

	/**
	 * Get the bit position for which digital signal is routed, for this one link
	 *
	 * @return the channel of the link
	 */
	public int getChannel() {
		return mChannel;
	}

	/**
	 * Gets the scenario name
	 *
	 * @return scenario name
	 */
	public String getScenarioName() {
		return mScenarioName;
	}

	/**
	 * Returns the host's role
	 *
	 * @return The host's role
	 */
	public String getHostRole() {
		return mHostRole;
	}

	/**
	 * Returns the host's pin type
	 *
	 * @return The host's pin type
	 */
	public ScioPinType getHostPinType() {
		return mHostPinType;
	}

	/**
	 * Returns the module's role
	 *
	 * @return The module's role
	 */
	public String getModuleRole() {
		return mModuleRole;
	}

	/**
	 * Returns the module's pin type
	 *
	 * @return The module's pin type
	 */
	public ScioPinType getModulePinType() {
		return mModulePinType;
	}

	/**
	 * Returns the module's bay
	 *
	 * @return The module's bay
	 */
	public int getModuleBay() {
		return mModuleBay;
	}

	/**
	 * Determines whether the supplied object describes the same configuration as this one.
	 *
	 * @return true if there is a one-to-one mapping between the same fields in both objects, else
	 * false
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		ScioConfiguration that = (ScioConfiguration) obj;

		// Compares every field that hashCode uses, so equal objects always hash alike.
		return (mChannel == that.mChannel && mModuleBay == that.mModuleBay &&
		        (mScenarioName == null ? that.mScenarioName == null :
				        mScenarioName.equals(that.mScenarioName)) &&
		        (mHostRole == null ? that.mHostRole == null :
				        mHostRole.equals(that.mHostRole)) &&
		        mHostPinType == that.mHostPinType &&
		        (mModuleRole == null ? that.mModuleRole == null :
				        mModuleRole.equals(that.mModuleRole)) &&
		        mModulePinType == that.mModulePinType);
	}

	/**
	 * Returns a hash code value for the object.
	 *
	 * @return a hash combining all the fields of the configuration
	 */
	@Override
	public int hashCode() {
		// Standard 31-multiplier fold in field order; int overflow just wraps.
		int result = mChannel;
		result = 31 * result + (mScenarioName != null ? mScenarioName.hashCode() : 0);
		result = 31 * result + (mHostRole != null ? mHostRole.hashCode() : 0);
		result = 31 * result + (mHostPinType != null ? mHostPinType.hashCode() : 0);
		result = 31 * result + (mModuleRole != null ? mModuleRole.hashCode() : 0);
		result = 31 * result + (mModulePinType != null ? mModulePinType.hashCode() : 0);
		result = 31 * result + mModuleBay;
		return result;
	}

	/**
	 * Scio signal type
	 */
	public enum ScioPinType {
		HI_Z(0), INPUT(1), OUTPUT(2), BIDIRECTIONAL(3);

		private final int mValue;

		ScioPinType(int value) {
			this.mValue = value;
		}

		public int getIntValue() {
			return this.mValue;
		}
	}
}
