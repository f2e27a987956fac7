/*
 * Turns each public method into one request and reply exchanged as protobuf bytes with a remote
 * service reached through a binder interface. Each method fills a fresh ServiceMethod builder with
 * its own request sub-message and hands it to the private call helper. The helper stamps the
 * method ID, serializes the message, sends the bytes through BluebottleServiceFunction and parses
 * the returned bytes into a ServiceMethodReturnVal. The only shared state is the binder reference
 * given to the constructor. A missing binder, a remote error, a null or unparseable reply, or a
 * reply without the expected field becomes a fixed value per method (null, false, 0, 0.0, -1 or
 * CONNECTION_STATUS_UNKNOWN), so that value can also be a real answer.
 */
package com.welvavex.bluebottle.remoteapi;

import android.os.RemoteException;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.*;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleSatelliteType.SatelliteType;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleStatus;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleStatus.ConnectionStatus;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleStatus.ServiceMethodReturnVal;

import java.util.List;

/**
 * Builders are local to each method, so the binder reference is the only thing two calls on one
 * instance share.
 */
public class BlueBottleServiceMethod {
	/**
	 * Assigned only in the constructor; when it is null, call returns null and every method gives
	 * its fixed value without any remote exchange.
	 */
	private IBlueBottleService mServiceBinder;

	/**
	 * A null binder is accepted here and only shows up later as the fixed results described on
	 * each method.
	 */
	public BlueBottleServiceMethod(IBlueBottleService serviceBinder) {
		mServiceBinder = serviceBinder;
	}

	/**
	 * Returns the parameter object from the reply, or null when the exchange fails or the reply
	 * lacks this method's return field.
	 */
	public AdvancedConfigurationParameter GetDefaultAdvancedConfigParameter(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		// An empty sub-message is set because the request has no arguments; setting it still marks
		// which request this ServiceMethod carries.
		serviceMethodBuilder.setGetDefaultAdvancedConfigParameter(GetDefaultAdvancedConfigParameter.newBuilder());

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_DEFAULT_ADVANCED_CONFIG_PARAMETER);

		if(returnVal != null && returnVal.hasGetDefaultAdvancedConfigParameterReturnVal())
		{
			//Return the default advanced configuration parameter
			return returnVal.getGetDefaultAdvancedConfigParameterReturnVal().getAdvancedConfigurationParameter();
		}
		return null;
	}

	/**
	 * Returns the service's success flag; false covers both a refusal by the service and a failed
	 * exchange, so callers can't tell them apart.
	 */
	public boolean startGnss(ConfigurationParameter.Builder configParameterBuilder, AdvancedConfigurationParameter.Builder advancedConfigParameterBuilder){

		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StartGnss.Builder builder = StartGnss.newBuilder();
		// Protobuf builds the caller's builders at this point, so changes the caller makes to them
		// afterwards don't alter this request.
		builder.setConfigurationParameter(configParameterBuilder);
		builder.setAdvancedConfigurationParameter(advancedConfigParameterBuilder);
		serviceMethodBuilder.setStartGnss(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_GNSS);

		if(returnVal != null && returnVal.hasStartGnssReturnVal())
		{
			//Return flag
			return returnVal.getStartGnssReturnVal().getIsStartGnssSuccess();
		}
		return false;
	}

	/**
	 * Returns the log path reported by the service, or null when no usable reply arrives.
	 */
	public String restartT0XLogging(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		RestartT0xLogging.Builder builder = RestartT0xLogging.newBuilder();
		serviceMethodBuilder.setRestartT0XLogging(builder);
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_RESTART_T0X_LOGGING);

		if(returnVal != null && returnVal.hasRestartT0XLoggingReturnVal())
		{
			//Return path
			return returnVal.getRestartT0XLoggingReturnVal().getT0XPath();
		}
		return null;
	}

	/**
	 * fqdn and port are copied into the request unchanged; the reply is discarded, so the caller
	 * gets no sign of success or failure.
	 */
	public void downloadMountPoint(String fqdn, int port) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		DownloadMountPointTable.Builder builder = DownloadMountPointTable.newBuilder();
		builder.setFqdn(fqdn);
		builder.setPort(port);
		serviceMethodBuilder.setDownloadMountPointTable(builder);

		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_DOWNLOAD_MOUNT_POINT_TABLE);
	}

	/**
	 * The token reaches the service as raw bytes in the request; nothing is returned, so a
	 * rejected license is not visible here.
	 */
	public void checkLicense(byte[] token){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		CheckLicense.Builder builder = CheckLicense.newBuilder();
		// copyFrom copies the array, so later changes to token don't affect the request; a null
		// token throws NullPointerException before any exchange.
		builder.setJavaWebToken(ByteString.copyFrom(token));
		serviceMethodBuilder.setCheckLicense(builder);

		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_CHECK_LICENSE);
	}

	/**
	 * Sends the stop request and ignores any reply.
	 */
	public void stopGnss() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StopGnss.Builder builder = StopGnss.newBuilder();
		serviceMethodBuilder.setStopGnss(builder);

		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_STOP_GNSS);
	}

	/**
	 * A result of 0.0 is ambiguous: it is both the fixed value for a failed exchange and a value
	 * the service could report.
	 */
	public double getMinElevation() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		GetMinElevation.Builder builder = GetMinElevation.newBuilder();
		serviceMethodBuilder.setGetMinElevation(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_MIN_ELEVATION);

		if(returnVal != null && returnVal.hasGetMinElevationReturnVal())
		{
			//Return the minimum elevation
			return returnVal.getGetMinElevationReturnVal().getMinElevation();
		}
		return 0.0;
	}

	/**
	 * Same pattern as getMinElevation; the literal 0 returned on failure widens to 0.0.
	 */
	public double getDopMask() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		GetDopMask.Builder builder = GetDopMask.newBuilder();
		serviceMethodBuilder.setGetDopMask(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_DOP_MASK);

		if(returnVal != null && returnVal.hasGetDopMaskReturnVal())
		{
			//Return the DOP mask
			return returnVal.getGetDopMaskReturnVal().getDopMask();
		}
		return 0;
	}

	/**
	 * The value is passed through from the reply as is; 0.0 means either no usable reply or a
	 * reported value of zero.
	 */
	public double getServiceExpiryTime() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		GetServiceExpiryTime.Builder builder = GetServiceExpiryTime.newBuilder();
		serviceMethodBuilder.setGetServiceExpiryTime(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_SERVICE_EXPIRY_TIME);

		if(returnVal != null && returnVal.hasGetServiceExpiryTimeReturnVal())
		{
			//Return the time until the service expires
			return returnVal.getGetServiceExpiryTimeReturnVal().getTimeToServiceExpiry();
		}
		return 0.0;
	}

	/**
	 * Sends the stop request and ignores any reply.
	 */
	public void stopRtk() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setStopRtkSession(StopRtkSession.newBuilder());
		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_STOP_RTK_SESSION);
	}

	/**
	 * Sends the stop request and ignores any reply.
	 */
	public void stopRtxViaIp() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StopRtxViaIp.Builder builder = StopRtxViaIp.newBuilder();
		serviceMethodBuilder.setStopRtxViaIp(builder);
		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_STOP_RTX_IP);
	}

	/**
	 * Sends the stop request and ignores any reply.
	 */
	public void stopRtxViaLband() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StopRtxViaLBand.Builder builder = StopRtxViaLBand.newBuilder();
		serviceMethodBuilder.setStopRtxViaLBand(builder);
		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_STOP_RTX_LBAND);
	}

	/**
	 * Makes two exchanges: a support query through supportsRtxViaLband, then the start request
	 * only if the answer is true.
	 */
	public ConnectionStatus startRtxViaLband(double lat, double lon, InputLoggingOptions options) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		// supportsRtxViaLband returns false both for "unsupported" and for a failed query, and
		// either case returns UNKNOWN here without sending the start request.
		if(supportsRtxViaLband() == false){
			return BlueBottleStatus.ConnectionStatus.CONNECTION_STATUS_UNKNOWN;
		}
		// True if either of the two logging options is on, e.g. Atl off and Metis on gives true; a
		// null options argument throws here, after the support query has already run.
		boolean isRtkLoggingEnabled = options.getIsAtlLoggingEnabled() || options.getIsMetisLoggingEnabled();
		StartRtxViaLband.Builder startBuilder = StartRtxViaLband.newBuilder();
		startBuilder.setIsRtkLoggingEnabled(isRtkLoggingEnabled);
		startBuilder.setInputLoggingOptions(options);
		// The caller passes degrees and the request carries radians; for example, 45.0 becomes
		// about 0.7854.
		startBuilder.setLat(Math.toRadians(lat));
		startBuilder.setLon(Math.toRadians(lon));
		serviceMethodBuilder.setStartRtxViaLband(startBuilder);
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_RTX_VIA_LBAND);

		// The status comes from the reply; without it the caller gets CONNECTION_STATUS_UNKNOWN,
		// the same value as the unsupported case above.
		if(returnVal != null && returnVal.hasStartRtxViaLBandReturnVal())
		{
			//Return ConnectionStatus
			return returnVal.getStartRtxViaLBandReturnVal().getConnectionStatus();
		}
		return ConnectionStatus.CONNECTION_STATUS_UNKNOWN;
	}

	/**
	 * The value is copied into the request unchanged; no range check is made here and the reply is
	 * ignored.
	 */
	public void setMinElevation(double elevationMask) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SetMinElevation.Builder builder =  SetMinElevation.newBuilder();
		builder.setElevationMask(elevationMask);
		serviceMethodBuilder.setSetMinElevation(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_SET_MIN_ELEVATION);
	}

	/**
	 * Passed through unchanged; getDopMask reads the value back in a separate exchange.
	 */
	public void setDopMask(double dopMask) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SetDopMask.Builder builder = SetDopMask.newBuilder();
		builder.setDopMask(dopMask);
		serviceMethodBuilder.setSetDopMask(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_SET_DOP_MASK);
	}

	/**
	 * Sends the flag and ignores the reply; supportsSBAS can be queried first, but nothing here
	 * requires it.
	 */
	public void enableSbas(boolean enable) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		EnableSbas.Builder builder = EnableSbas.newBuilder();
		builder.setEnableSbas(enable);
		serviceMethodBuilder.setEnableSbas(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_ENABLE_SBAS);
	}

	/**
	 * -1 marks a failed exchange or a reply without the PID field.
	 */
	public int getPid() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setGetPid(GetPid.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_PID);

		if(returnVal != null && returnVal.hasGetPidReturnVal())
		{
			//Return the PID
			return returnVal.getGetPidReturnVal().getPid();
		}
		return -1;
	}

	/**
	 * prn, enabled and type go into the request unchanged; the reply is ignored, unlike
	 * setSatelliteTypeEnabled, which returns a flag.
	 */
	public void setSatelliteEnabled(int prn, boolean enabled, SatelliteType type) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SetSatelliteEnabled.Builder builder = SetSatelliteEnabled.newBuilder();
		builder.setPrn(prn);
		builder.setIsEnabled(enabled);
		builder.setBlueBottleSatelliteType(type);
		serviceMethodBuilder.setSetSatelliteEnabled(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_SET_SATELLITE_ENABLED);
	}

	/**
	 * false means either that SBAS is not supported or that the query got no usable reply.
	 */
	public boolean supportsSBAS() {
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setSupportsSBAS(SupportsSBAS.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SUPPORTS_SBAS);

		if(returnVal != null && returnVal.hasSupportsSBASReturnVal()){
			return returnVal.getSupportsSBASReturnVal().getIsSbasSupported();
		}
		return false;
	}

	/**
	 * Also used by startRtxViaLband as its gate; false covers both "unsupported" and a failed
	 * query.
	 */
	public boolean supportsRtxViaLband() {
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setSupportsRtxViaLBand(SupportsRtxViaLBand.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SUPPORTS_RTX_LBAND);

		if(returnVal != null && returnVal.hasSupportsRtxViaLBandReturnVal()){
			return returnVal.getSupportsRtxViaLBandReturnVal().getIsRtxViaLbandSupported();
		}
		return false;
	}

	/**
	 * false covers both "unsupported" and a failed query.
	 */
	public boolean supportRtxIp(){
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setSupportsRtxViaIp(SupportsRtxViaIp.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SUPPORTS_RTX_IP);

		if(returnVal != null && returnVal.hasSupportsRtxViaIpReturnVal()){
			return returnVal.getSupportsRtxViaIpReturnVal().getIsRtxViaIpSupported();
		}
		return false;
	}

	/**
	 * false covers both "unsupported" and a failed query.
	 */
	public boolean supportRtxQuickStart(){
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setSupportsRtxQuickStart(SupportsRtxQuickStart.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SUPPORTS_RTX_QUICK_START);

		if(returnVal != null && returnVal.hasSupportsRtxQuickStartReturnVal()){
			return returnVal.getSupportsRtxQuickStartReturnVal().getIsRtxQuickStartSupported();
		}
		return false;
	}

	/**
	 * false covers both "unsupported" and a failed query.
	 */
	public boolean supportNtrip(){
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setSupportsNtrip(SupportsNtrip.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SUPPORTS_NTRIP);

		if(returnVal != null && returnVal.hasSupportsNtripReturnVal()){
			return returnVal.getSupportsNtripReturnVal().getIsNtripSupported();
		}
		return false;
	}

	/**
	 * false covers both "unsupported" and a failed query.
	 */
	public boolean supportDataLogging(){
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setSupportsDataLogging(SupportsDataLogging.newBuilder());
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SUPPORTS_DATA_LOGGING);

		if(returnVal != null && returnVal.hasSupportsDataLoggingReturnVal()){
			return returnVal.getSupportsDataLoggingReturnVal().getIsDataLoggingSupported();
		}
		return false;
	}

	/**
	 * Both rates go out unchanged in one request; the returned flag is the service's answer, or
	 * false when no usable reply arrives.
	 */
	public boolean setPositionRate(int positionRate, int measurementRate) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SetPositionRate.Builder builder = SetPositionRate.newBuilder();
		builder.setPositionRate(positionRate);
		builder.setMeasurementRate(measurementRate);
		serviceMethodBuilder.setSetPositionRate(builder);
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SET_POS_RATE);

		if(returnVal != null && returnVal.hasSetPositionRateReturnVal()){
			return returnVal.getSetPositionRateReturnVal().getIsPositionRateSet();
		}
		return false;
	}

	/**
	 * Returns the service's flag, or false on a failed exchange.
	 */
	public boolean setSatelliteTypeEnabled(SatelliteType satelliteType, boolean enabled) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SetSatelliteTypeEnabled.Builder builder = SetSatelliteTypeEnabled.newBuilder();
		builder.setBlueBottleSatelliteType(satelliteType);
		builder.setIsEnabled(enabled);
		serviceMethodBuilder.setSetSatelliteTypeEnabled(builder);
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_SET_SATELLITE_TYPE);

		if(returnVal != null && returnVal.hasSetSatelliteTypeReturnVal()){
			return returnVal.getSetSatelliteTypeReturnVal().getIsSatelliteTypeSet();
		}
		return false;
	}

	/**
	 * Unlike startRtxViaLband, no support query comes first, so the start request is always sent
	 * when the binder exists.
	 */
	public ConnectionStatus startRtxViaIp(InputLoggingOptions options){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StartRTXViaIP.Builder startBuilder = StartRTXViaIP.newBuilder();
		// Same derivation as the L-band start: true when either logging option is on; a null
		// options argument throws NullPointerException.
		boolean isRtkLoggingEnabled = options.getIsAtlLoggingEnabled() || options.getIsMetisLoggingEnabled();
		startBuilder.setIsRtkLoggingEnabled(isRtkLoggingEnabled);
		startBuilder.setInputLoggingOptions(options);
		serviceMethodBuilder.setStartRtxViaIP(startBuilder);
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_RTX_VIA_IP);

		if(returnVal != null && returnVal.hasStartRtxViaIpReturnVal())
		{
			//Return ConnectionStatus
			return returnVal.getStartRtxViaIpReturnVal().getConnectionStatus();
		}
		return ConnectionStatus.CONNECTION_STATUS_UNKNOWN;
	}

	/**
	 * The mask is sent as given, with no check of which bits are set.
	 */
	public void SetWetDrySubscription(int mask){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SetWetDrySubscription.Builder builder = SetWetDrySubscription.newBuilder();
		builder.setWetDrySubscriptionMask(mask);
		serviceMethodBuilder.setSetWetDrySubscription(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_SET_WET_DRY_SUBSCRIPTION);
	}

	/**
	 * Returns the session status from the reply, or CONNECTION_STATUS_UNKNOWN when no usable reply
	 * arrives.
	 */
	public ConnectionStatus startRtkSession(RTKSettings.Builder rtkSettingsBuilder){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StartRTKSession.Builder builder = StartRTKSession.newBuilder();
		builder.setRtkSettings(rtkSettingsBuilder);
		//forcing to send gga automatically on BlueBottle.
		builder.setSendGGA(true);
		serviceMethodBuilder.setStartRTKSession(builder);
		//Send Service Method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_RTK);

		if(returnVal != null && returnVal.hasStartRTKReturnVal()){
			//Return ConnectionStatus
			return returnVal.getStartRTKReturnVal().getConnectionStatus();
		}
		return ConnectionStatus.CONNECTION_STATUS_UNKNOWN;
	}

	/**
	 * Sends the flag and ignores the reply.
	 */
	public void  sendNoise(boolean enabled){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		SendNoise.Builder builder = SendNoise.newBuilder();
		builder.setIsSendNoiseEnabled(enabled);
		serviceMethodBuilder.setSendNoise(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_SEND_NOISE);
	}

	/**
	 * Sends the flag and ignores the reply; true requests the disabled state, following the field
	 * name.
	 */
	public void  disableL2C(boolean disabled){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		DisableL2C.Builder builder = DisableL2C.newBuilder();
		builder.setIsL2CDisabled(disabled);
		serviceMethodBuilder.setDisableL2C(builder);
		//Send Service Method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_DISABLE_L2C);
	}

	/**
	 * null means no usable reply, while an empty list means a reply that carried no names; callers
	 * need to check both.
	 */
	public List<String> listFiles(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setListFiles(ListFiles.newBuilder());
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_LIST_FILES);

		if(returnVal != null && returnVal.hasListFilesReturnVal())
		{
			// The list comes straight from the parsed reply message.
			return returnVal.getListFilesReturnVal().getFilesNamesListList();
		}
		return null;
	}

	/**
	 * -1 marks a failed exchange; since getFileLength returns an int, the size is handled as an
	 * int here.
	 */
	public int getFileSize(String fileName){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		GetFileLength.Builder builder = GetFileLength.newBuilder();
		builder.setFileName(fileName);
		serviceMethodBuilder.setGetFileLength(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_FILE_LENGTH);

		if(returnVal != null && returnVal.hasGetFileLengthReturnVal())
		{
			return returnVal.getGetFileLengthReturnVal().getFileLength();
		}
		return -1;
	}

	/**
	 * Returns the service's timestamp as is, or -1 when the exchange fails.
	 */
	public long getFileCreatedTime(String fileName){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		GetCreatedTime.Builder builder = GetCreatedTime.newBuilder();
		builder.setFileName(fileName);
		serviceMethodBuilder.setGetCreatedTime(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_GET_CREATED_TIME);

		if(returnVal != null && returnVal.hasGetCreatedTimeReturnVal())
		{
			return returnVal.getGetCreatedTimeReturnVal().getUnixTimeStamp();
		}
		return -1;
	}

	/**
	 * The returned handle is what readFile and closeFile expect; on a failed exchange the result
	 * is 0, which callers get as an ordinary int.
	 */
	public int openFile(String fileName){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		OpenFile.Builder builder = OpenFile.newBuilder();
		builder.setFileName(fileName);
		serviceMethodBuilder.setOpenFile(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_OPEN_FILE);

		if(returnVal != null && returnVal.hasOpenFileReturnVal())
		{
			// Passes through the handle assigned by the service.
			return returnVal.getOpenFileReturnVal().getFileHandle();
		}
		return 0;
	}

	/**
	 * handle should come from openFile; offset and length are sent unchanged, and the reply
	 * decides how many bytes come back.
	 */
	public byte[] readFile(int handle, int offset, int length){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		ReadFile.Builder builder = ReadFile.newBuilder();
		builder.setHandle(handle);
		builder.setOffset(offset);
		builder.setLength(length);
		serviceMethodBuilder.setReadFile(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_READ_FILE);

		if(returnVal != null && returnVal.hasReadFileReturnVal())
		{
			// toByteArray copies the reply bytes into a new array; an empty array means a reply
			// with empty contents, while null means no usable reply.
			return returnVal.getReadFileReturnVal().getFileContents().toByteArray();
		}
		return null;
	}

	/**
	 * Returns the service's status code; 0 is also the result when no usable reply arrives.
	 */
	public int closeFile(int handle){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		CloseFile.Builder builder = CloseFile.newBuilder();
		builder.setHandle(handle);
		serviceMethodBuilder.setCloseFile(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_CLOSE_FILE);

		if(returnVal != null && returnVal.hasCloseFileReturnVal())
		{
			return returnVal.getCloseFileReturnVal().getStatus();
		}
		return 0;
	}

	/**
	 * Returns the service's status, or -1 on failure; this differs from closeFile, which gives 0
	 * on failure.
	 */
	public int deleteFile(String filename){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		DeleteFile.Builder builder = DeleteFile.newBuilder();
		builder.setFileName(filename);
		serviceMethodBuilder.setDeleteFile(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_DELETE_FILE);

		if(returnVal != null && returnVal.hasDeleteFileReturnVal())
		{
			return returnVal.getDeleteFileReturnVal().getStatus();
		}
		return -1;
	}

	/**
	 * Returns the log path from the reply, or null; restartT0XLogging reads the same path field
	 * from its own reply.
	 */
	public String startT0xLogging(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StartT0xLogging.Builder builder = StartT0xLogging.newBuilder();
		serviceMethodBuilder.setStartT0XLogging(builder);
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_T0X_LOGGING);

		if(returnVal != null && returnVal.hasStartT0XLoggingReturnVal())
		{
			//Return path
			return returnVal.getStartT0XLoggingReturnVal().getT0XPath();
		}
		return null;
	}

	/**
	 * Returns the service's success flag; false also covers a failed exchange.
	 */
	public boolean stopT0xLogging(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StopT0xLogging.Builder builder = StopT0xLogging.newBuilder();
		serviceMethodBuilder.setStopT0XLogging(builder);

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_STOP_T0X_LOGGING);

		if(returnVal != null && returnVal.hasStopT0XLoggingReturnVal())
		{
			//Return flag
			return returnVal.getStopT0XLoggingReturnVal().getIsStopT0XLoggingSuccess();
		}
		return false;
	}

	/**
	 * Returns the GGKX log path from the reply, or null when no usable reply arrives.
	 */
	public String startGgkxLogging(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StartGgkxLogging.Builder builder = StartGgkxLogging.newBuilder();
		serviceMethodBuilder.setStartGgkxLogging(builder);

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_GGKX_LOGGING);

		if(returnVal != null && returnVal.hasStartGgkxLoggingReturnVal())
		{
			//Return path
			return returnVal.getStartGgkxLoggingReturnVal().getGgkxPath();
		}
		return null;
	}

	/**
	 * Sends the request and ignores any reply.
	 */
	public void completeRtxInitialization(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		CompleteRtxInitialization.Builder builder = CompleteRtxInitialization.newBuilder();
		serviceMethodBuilder.setCompleteRtxInitialization(builder);

		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_COMPLETE_RTX_INITIALIZATION);
	}

	/**
	 * Each string goes into its own request field; protobuf setters throw NullPointerException on
	 * null, so every string must be non-null.
	 */
	public boolean putSurveyStationInfo(String stationName, String antennaHeight, char heightCode, String stationId, String cogoCode, String remarks){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		PutSurveyStationInfo.Builder builder = PutSurveyStationInfo.newBuilder();
		builder.setStationName(stationName);
		builder.setAntennaHeight(antennaHeight);
		// The char is passed by its character code, so 'A' is sent as 65.
		builder.setHeightCodeAscii(heightCode);
		builder.setStationId(stationId);
		builder.setCogoCode(cogoCode);
		builder.setRemarks(remarks);
		serviceMethodBuilder.setPutSurveyStationInfo(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_PUT_SURVEY_STATION_INFO);

		if(returnVal != null && returnVal.hasPutSurveyStationInfoReturnVal())
		{
			return returnVal.getPutSurveyStationInfoReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * Returns the service's status flag, or false when no usable reply arrives.
	 */
	public boolean forceRoving() {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setForceRoving(ForceRoving.newBuilder());

		//Invoke Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_FORCE_ROVING);

		if(returnVal != null && returnVal.hasForceRovingReturnVal())
		{
			return returnVal.getForceRovingReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * Returns the status from the reply; false also results from a failed exchange.
	 */
	public boolean startObservation(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setStartObservation(StartObservation.newBuilder());

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_START_OBSERVATION);

		if(returnVal != null && returnVal.hasStartObservationReturnVal())
		{
			//Return status
			return returnVal.getStartObservationReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * The two chars go out as character codes and the ten strings are copied unchanged; a null
	 * string throws NullPointerException before the request is sent.
	 */
	public boolean stopObservation(char reservedAscii, char moveCodeAscii, String measCycles, String minTrkTime4Sv, String minTrkTime5Sv, String minTrkTime6Sv, String curTrkTime4Sv, String curTrkTime5Sv, String curTrkTime6Sv, String maxTrkTime4Sv, String maxTrkTime5Sv, String maxTrkTime6Sv){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		StopObservation.Builder builder = StopObservation.newBuilder();
		builder.setReservedAscii(reservedAscii);
		builder.setMoveCodeAscii(moveCodeAscii);
		builder.setMeasCycles(measCycles);
		builder.setMinTrkTime4Sv(minTrkTime4Sv);
		builder.setMinTrkTime5Sv(minTrkTime5Sv);
		builder.setMinTrkTime6Sv(minTrkTime6Sv);
		builder.setCurTrkTime4Sv(curTrkTime4Sv);
		builder.setCurTrkTime5Sv(curTrkTime5Sv);
		builder.setCurTrkTime6Sv(curTrkTime6Sv);
		builder.setMaxTrkTime4Sv(maxTrkTime4Sv);
		builder.setMaxTrkTime5Sv(maxTrkTime5Sv);
		builder.setMaxTrkTime6Sv(maxTrkTime6Sv);
		serviceMethodBuilder.setStopObservation(builder);

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_STOP_OBSERVATION);

		// Returns the status from the reply, or false.
		if(returnVal != null && returnVal.hasStopObservationReturnVal())
		{
			//Return status
			return returnVal.getStopObservationReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * All three strings must be non-null; the status from the reply is returned, or false on
	 * failure.
	 */
	public boolean putAdditionalPointInfo(String stationIdStr, String cogoCodeStr, String remarksStr) {
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		PutAdditionalPointInfo.Builder builder = PutAdditionalPointInfo.newBuilder();
		builder.setStationId(stationIdStr);
		builder.setCogoCode(cogoCodeStr);
		builder.setRemarks(remarksStr);
		serviceMethodBuilder.setPutAdditionalPointInfo(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_PUT_ADDITIONAL_POINT_INFO);

		if(returnVal != null && returnVal.hasPutAdditionalPointInfoReturnVal())
		{
			//Return status
			return returnVal.getPutAdditionalPointInfoReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * Returns the status from the reply, or false when no usable reply arrives.
	 */
	public boolean putRcvrRovingMode(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setPutRcvrRovingMode(PutRcvrRovingMode.newBuilder());

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_PUT_RCVR_ROVING_MODE);

		if(returnVal != null && returnVal.hasPutRcvrRovingModeReturnVal())
		{
			//Return status
			return returnVal.getPutRcvrRovingModeReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * Returns the status from the reply, or false when no usable reply arrives.
	 */
	public boolean putRcvrStaticMode(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setPutRcvrStaticMode(PutRcvrStaticMode.newBuilder());

		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_PUT_RCVR_STATIC_MODE);

		if(returnVal != null && returnVal.hasPutRcvrStaticModeReturnVal())
		{
			//Return status
			return returnVal.getPutRcvrStaticModeReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * Unlike putSurveyStationInfo, antenna height is a double here, and heightCode again goes out
	 * as its character code.
	 */
	public boolean putPointInfo(double antennaHeight, char heightCode, String stationId, String cogoCode, String remarks){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		PutPointInfo.Builder builder = PutPointInfo.newBuilder();
		builder.setAntHeight(antennaHeight);
		builder.setHeightCodeAscii(heightCode);
		builder.setStationId(stationId);
		builder.setCogoCode(cogoCode);
		builder.setRemarks(remarks);
		serviceMethodBuilder.setPutPointInfo(builder);
		//Send Service method
		ServiceMethodReturnVal returnVal = call(serviceMethodBuilder, ServiceMethodID.METHOD_PUT_POINT_INFO);

		if(returnVal != null && returnVal.hasPutPointInfoReturnVal())
		{
			//Return status
			return returnVal.getPutPointInfoReturnVal().getStatus();
		}
		return false;
	}

	/**
	 * Sends the request and ignores any reply.
	 */
	public void resetRtk(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setResetRtk(ResetRtk.newBuilder());

		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_RESET_RTK);
	}

	/**
	 * Sends the request and ignores any reply.
	 */
	public void initRtxReferencePosition(){
		//Build Service Method
		ServiceMethod.Builder serviceMethodBuilder = ServiceMethod.newBuilder();
		serviceMethodBuilder.clear();
		serviceMethodBuilder.setInitRtxReferencePosition(InitRtxReferencePosition.newBuilder());

		//Send Service method
		call(serviceMethodBuilder, ServiceMethodID.METHOD_INIT_RTX_REFERENCE_POS);
	}


	/**
	 * Shared by every public method: returns the parsed reply, or null when there is no binder,
	 * the binder returns null, a RemoteException is thrown, or the bytes don't parse.
	 */
	private ServiceMethodReturnVal call(ServiceMethod.Builder serviceMethodBuilder, ServiceMethodID serviceMethodID) {
		//If service binder exists
		if(mServiceBinder != null) {
			//Set service method ID
			serviceMethodBuilder.setMethodID(serviceMethodID);
			//Build protobuf object
			ServiceMethod serviceMethod = serviceMethodBuilder.build();
			//Serialize to array of bytes stream
			byte[] request = serviceMethod.toByteArray();
			byte[] byteArr;
			ServiceMethodReturnVal.Builder build;
			try {
				// Sends the serialized request through the binder and waits for the reply bytes.
				byteArr = mServiceBinder.BluebottleServiceFunction(request);
				// A null reply skips parsing and falls through to the null return.
				if(byteArr != null) {
					//Handle service response value
					build = ServiceMethodReturnVal.newBuilder();
					// Merging into a fresh builder parses the bytes into a new message; malformed
					// bytes throw InvalidProtocolBufferException, which is caught below.
					build.mergeFrom(byteArr);
					return build.build();
				}
			} catch (RemoteException e) {
				// Only the stack trace is printed; the caller sees nothing but the null result,
				// the same as for a missing binder.
				e.printStackTrace();
			} catch (InvalidProtocolBufferException e) {
				// A parse failure is handled like a transport failure: a printed trace, then null.
				e.printStackTrace();
			}
		}
		// Reached for every failure path, and the public methods then map this null to their own
		// fixed value.
		return null;
	}
}
