package com.welvavex.bluebottle.remoteapi;

import android.os.Process;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottle.*;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleSatelliteType.SatelliteType;
import com.welvavex.bluebottle.remoteapi.protocolbuffers.BlueBottleStatus.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the GNSS receiver service behind {@link IBlueBottleService}, a device service that
 * these machines lack. It decodes each ServiceMethod, dispatches on its method id, keeps the
 * receiver's state from what it is told and answers from that state. Its capabilities are given
 * when it is built; its files are those of a folder given when it is built, and logging writes a
 * new file there. It always refuses a licence: the time to service expiry is 0 and RTX via L-band
 * and via IP always answer as not connected.
 *
 * The state is package-private so that tests in this package can read what it was told.
 */
public class BlueBottleService extends IBlueBottleService.Stub {
    public enum Capability { SBAS, RTX_VIA_LBAND, RTX_VIA_IP, RTX_QUICK_START, NTRIP, DATA_LOGGING }

    /** The correction sources the receiver was asked to use and not yet told to stop. */
    public enum Correction { RTX_VIA_LBAND, RTX_VIA_IP, RTK }

    private static final String TAG = "BlueBottleService";

    private final Set<Capability> mCapabilities;
    private final File mFolder;

    boolean mGnssRunning;
    double mMinElevation;
    double mDopMask;
    boolean mSbasEnabled;
    final Set<SatelliteType> mDisabledTypes = EnumSet.noneOf(SatelliteType.class);
    final Map<SatelliteType, Set<Integer>> mDisabledPrns = new HashMap<>();
    int mPositionRate = 1;
    int mMeasurementRate = 1;
    boolean mL2CDisabled;
    boolean mSendNoise;
    int mWetDryMask;

    final Set<Correction> mCorrections = EnumSet.noneOf(Correction.class);
    double mRtxLat;
    double mRtxLon;
    boolean mRtkLogging;
    String mMountPointServer;

    File mT0xFile;
    File mGgkxFile;
    private final Map<Integer, File> mOpenFiles = new HashMap<>();
    private int mNextHandle = 1;

    boolean mStaticMode;
    boolean mObserving;
    PutSurveyStationInfo mStation;
    PutPointInfo mPoint;
    PutAdditionalPointInfo mAdditionalPoint;
    StopObservation mObservation;

    public BlueBottleService(File filesFolder, Capability... capabilities) {
        mFolder = filesFolder;
        mCapabilities = EnumSet.noneOf(Capability.class);
        mCapabilities.addAll(Arrays.asList(capabilities));
    }

    @Override
    public byte[] BluebottleServiceFunction(byte[] request) {
        ServiceMethod method;
        try {
            method = ServiceMethod.parseFrom(request == null ? new byte[0] : request);
        } catch (InvalidProtocolBufferException e) {
            Log.w(TAG, "undecodable request", e);
            return null;
        }
        ServiceMethodReturnVal.Builder reply = ServiceMethodReturnVal.newBuilder();
        try {
            answer(method, reply);
        } catch (IOException e) {
            Log.w(TAG, method.getMethodID() + " failed", e);
        }
        return reply.build().toByteArray();
    }

    private boolean has(Capability capability) {
        return mCapabilities.contains(capability);
    }

    private void answer(ServiceMethod m, ServiceMethodReturnVal.Builder r) throws IOException {
        switch (m.getMethodID()) {
            case METHOD_GET_DEFAULT_ADVANCED_CONFIG_PARAMETER:
                r.setGetDefaultAdvancedConfigParameterReturnVal(GetDefaultAdvancedConfigParameterReturnVal.newBuilder()
                        .setAdvancedConfigurationParameter(AdvancedConfigurationParameter.getDefaultInstance()));
                break;
            case METHOD_START_GNSS:
                mGnssRunning = true;
                r.setStartGnssReturnVal(StartGnssReturnVal.newBuilder().setIsStartGnssSuccess(mGnssRunning));
                break;
            case METHOD_STOP_GNSS:
                // Stopping the receiver ends its logging, corrections and observation.
                mGnssRunning = false;
                mT0xFile = null;
                mGgkxFile = null;
                mCorrections.clear();
                mObserving = false;
                break;
            case METHOD_GET_MIN_ELEVATION:
                r.setGetMinElevationReturnVal(GetMinElevationReturnVal.newBuilder().setMinElevation(mMinElevation));
                break;
            case METHOD_SET_MIN_ELEVATION:
                mMinElevation = m.getSetMinElevation().getElevationMask();
                break;
            case METHOD_GET_DOP_MASK:
                r.setGetDopMaskReturnVal(GetDopMaskReturnVal.newBuilder().setDopMask(mDopMask));
                break;
            case METHOD_SET_DOP_MASK:
                mDopMask = m.getSetDopMask().getDopMask();
                break;
            case METHOD_ENABLE_SBAS:
                mSbasEnabled = m.getEnableSbas().getEnableSbas() && has(Capability.SBAS);
                break;
            case METHOD_SET_SATELLITE_ENABLED: {
                SetSatelliteEnabled s = m.getSetSatelliteEnabled();
                Set<Integer> prns = mDisabledPrns.computeIfAbsent(s.getBlueBottleSatelliteType(), t -> new HashSet<>());
                if (s.getIsEnabled()) {
                    prns.remove(s.getPrn());
                } else {
                    prns.add(s.getPrn());
                }
                break;
            }
            case METHOD_SET_SATELLITE_TYPE: {
                SetSatelliteTypeEnabled s = m.getSetSatelliteTypeEnabled();
                SatelliteType type = s.getBlueBottleSatelliteType();
                // SBAS satellites can only be taken in by a receiver that supports SBAS.
                boolean set = type != SatelliteType.UNRECOGNIZED
                        && (type != SatelliteType.SATELLITE_TYPE_SBAS || has(Capability.SBAS));
                if (set && s.getIsEnabled()) {
                    mDisabledTypes.remove(type);
                } else if (set) {
                    mDisabledTypes.add(type);
                }
                r.setSetSatelliteTypeReturnVal(SetSatelliteTypeReturnVal.newBuilder().setIsSatelliteTypeSet(set));
                break;
            }
            case METHOD_SET_POS_RATE: {
                SetPositionRate s = m.getSetPositionRate();
                boolean set = s.getPositionRate() > 0 && s.getMeasurementRate() > 0;
                if (set) {
                    mPositionRate = s.getPositionRate();
                    mMeasurementRate = s.getMeasurementRate();
                }
                r.setSetPositionRateReturnVal(SetPositionRateReturnVal.newBuilder().setIsPositionRateSet(set));
                break;
            }
            case METHOD_DISABLE_L2C:
                mL2CDisabled = m.getDisableL2C().getIsL2CDisabled();
                break;
            case METHOD_SEND_NOISE:
                mSendNoise = m.getSendNoise().getIsSendNoiseEnabled();
                break;
            case METHOD_SET_WET_DRY_SUBSCRIPTION:
                mWetDryMask = m.getSetWetDrySubscription().getWetDrySubscriptionMask();
                break;
            case METHOD_SUPPORTS_SBAS:
                r.setSupportsSBASReturnVal(SupportsSBASReturnVal.newBuilder().setIsSbasSupported(has(Capability.SBAS)));
                break;
            case METHOD_SUPPORTS_RTX_LBAND:
                r.setSupportsRtxViaLBandReturnVal(SupportsRtxViaLBandReturnVal.newBuilder()
                        .setIsRtxViaLbandSupported(has(Capability.RTX_VIA_LBAND)));
                break;
            case METHOD_SUPPORTS_RTX_IP:
                r.setSupportsRtxViaIpReturnVal(SupportsRtxViaIpReturnVal.newBuilder()
                        .setIsRtxViaIpSupported(has(Capability.RTX_VIA_IP)));
                break;
            case METHOD_SUPPORTS_RTX_QUICK_START:
                r.setSupportsRtxQuickStartReturnVal(SupportsRtxQuickStartReturnVal.newBuilder()
                        .setIsRtxQuickStartSupported(has(Capability.RTX_QUICK_START)));
                break;
            case METHOD_SUPPORTS_NTRIP:
                r.setSupportsNtripReturnVal(SupportsNtripReturnVal.newBuilder().setIsNtripSupported(has(Capability.NTRIP)));
                break;
            case METHOD_SUPPORTS_DATA_LOGGING:
                r.setSupportsDataLoggingReturnVal(SupportsDataLoggingReturnVal.newBuilder()
                        .setIsDataLoggingSupported(has(Capability.DATA_LOGGING)));
                break;
            case METHOD_START_RTX_VIA_LBAND:
                mCorrections.add(Correction.RTX_VIA_LBAND);
                mRtxLat = m.getStartRtxViaLband().getLat();
                mRtxLon = m.getStartRtxViaLband().getLon();
                mRtkLogging = m.getStartRtxViaLband().getIsRtkLoggingEnabled();
                r.setStartRtxViaLBandReturnVal(StartRtxViaLBandReturnVal.newBuilder()
                        .setConnectionStatus(ConnectionStatus.CONNECTION_STATUS_NOT_CONNECTED));
                break;
            case METHOD_STOP_RTX_LBAND:
                mCorrections.remove(Correction.RTX_VIA_LBAND);
                break;
            case METHOD_START_RTX_VIA_IP:
                mCorrections.add(Correction.RTX_VIA_IP);
                mRtkLogging = m.getStartRtxViaIP().getIsRtkLoggingEnabled();
                r.setStartRtxViaIpReturnVal(StartRtxViaIpReturnVal.newBuilder()
                        .setConnectionStatus(ConnectionStatus.CONNECTION_STATUS_NOT_CONNECTED));
                break;
            case METHOD_STOP_RTX_IP:
                mCorrections.remove(Correction.RTX_VIA_IP);
                break;
            case METHOD_START_RTK:
                mCorrections.add(Correction.RTK);
                r.setStartRTKReturnVal(StartRTKReturnVal.newBuilder().setConnectionStatus(rtkStatus()));
                break;
            case METHOD_STOP_RTK_SESSION:
                mCorrections.remove(Correction.RTK);
                break;
            case METHOD_DOWNLOAD_MOUNT_POINT_TABLE:
                mMountPointServer = m.getDownloadMountPointTable().getFqdn() + ":" + m.getDownloadMountPointTable().getPort();
                break;
            case METHOD_RESET_RTK:
            case METHOD_COMPLETE_RTX_INITIALIZATION:
            case METHOD_INIT_RTX_REFERENCE_POS:
                // RTX never connects without a licence, and no RTK solution is kept, so there is
                // no RTX or RTK state to set or reset.
                break;
            case METHOD_CHECK_LICENSE:
                // The licence check stays in force: no token is accepted here.
                Log.i(TAG, "licence token of " + m.getCheckLicense().getJavaWebToken().size() + " bytes refused");
                break;
            case METHOD_GET_SERVICE_EXPIRY_TIME:
                r.setGetServiceExpiryTimeReturnVal(GetServiceExpiryTimeReturnVal.newBuilder().setTimeToServiceExpiry(0));
                break;
            case METHOD_START_T0X_LOGGING:
                if (mT0xFile == null) {
                    mT0xFile = startLog("t0x");
                }
                if (mT0xFile != null) {
                    r.setStartT0XLoggingReturnVal(StartT0xLoggingReturnVal.newBuilder().setT0XPath(mT0xFile.getPath()));
                }
                break;
            case METHOD_STOP_T0X_LOGGING:
                r.setStopT0XLoggingReturnVal(StopT0xLoggingReturnVal.newBuilder().setIsStopT0XLoggingSuccess(mT0xFile != null));
                mT0xFile = null;
                break;
            case METHOD_RESTART_T0X_LOGGING:
                mT0xFile = startLog("t0x");
                if (mT0xFile != null) {
                    r.setRestartT0XLoggingReturnVal(RestartT0xLoggingReturnVal.newBuilder().setT0XPath(mT0xFile.getPath()));
                }
                break;
            case METHOD_START_GGKX_LOGGING:
                if (mGgkxFile == null) {
                    mGgkxFile = startLog("ggkx");
                }
                if (mGgkxFile != null) {
                    r.setStartGgkxLoggingReturnVal(StartGgkxLoggingReturnVal.newBuilder().setGgkxPath(mGgkxFile.getPath()));
                }
                break;
            case METHOD_LIST_FILES: {
                String[] names = mFolder.list();
                if (names != null) {
                    Arrays.sort(names);
                    r.setListFilesReturnVal(ListFilesReturnVal.newBuilder().addAllFilesNamesList(Arrays.asList(names)));
                }
                break;
            }
            case METHOD_GET_FILE_LENGTH: {
                File file = file(m.getGetFileLength().getFileName());
                r.setGetFileLengthReturnVal(GetFileLengthReturnVal.newBuilder().setFileLength(file.isFile() ? (int) file.length() : -1));
                break;
            }
            case METHOD_GET_CREATED_TIME: {
                File file = file(m.getGetCreatedTime().getFileName());
                long created = file.isFile() ? Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                        .creationTime().to(TimeUnit.SECONDS) : -1;
                r.setGetCreatedTimeReturnVal(GetCreatedTimeReturnVal.newBuilder().setUnixTimeStamp(created));
                break;
            }
            case METHOD_OPEN_FILE: {
                // Handle 0 means the file could not be opened.
                File file = file(m.getOpenFile().getFileName());
                int handle = 0;
                if (file.isFile()) {
                    handle = mNextHandle++;
                    mOpenFiles.put(handle, file);
                }
                r.setOpenFileReturnVal(OpenFileReturnVal.newBuilder().setFileHandle(handle));
                break;
            }
            case METHOD_READ_FILE: {
                // An unknown handle or a bad range gets no read reply at all.
                ReadFile read = m.getReadFile();
                File file = mOpenFiles.get(read.getHandle());
                if (file != null && read.getOffset() >= 0 && read.getLength() >= 0) {
                    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                        byte[] data = new byte[(int) Math.max(0, Math.min(read.getLength(), in.length() - read.getOffset()))];
                        in.seek(read.getOffset());
                        in.readFully(data);
                        r.setReadFileReturnVal(ReadFileReturnVal.newBuilder().setFileContents(ByteString.copyFrom(data)));
                    }
                }
                break;
            }
            case METHOD_CLOSE_FILE:
                r.setCloseFileReturnVal(CloseFileReturnVal.newBuilder().setStatus(mOpenFiles.remove(m.getCloseFile().getHandle()) != null ? 0 : 1));
                break;
            case METHOD_DELETE_FILE:
                r.setDeleteFileReturnVal(DeleteFileReturnVal.newBuilder().setStatus(file(m.getDeleteFile().getFileName()).delete() ? 0 : 1));
                break;
            case METHOD_PUT_SURVEY_STATION_INFO:
                mStation = m.getPutSurveyStationInfo();
                r.setPutSurveyStationInfoReturnVal(survey(mGnssRunning));
                break;
            case METHOD_PUT_POINT_INFO:
                mPoint = m.getPutPointInfo();
                r.setPutPointInfoReturnVal(survey(mGnssRunning));
                break;
            case METHOD_PUT_ADDITIONAL_POINT_INFO:
                mAdditionalPoint = m.getPutAdditionalPointInfo();
                r.setPutAdditionalPointInfoReturnVal(survey(mGnssRunning));
                break;
            case METHOD_START_OBSERVATION: {
                boolean started = mGnssRunning && !mObserving;
                mObserving |= started;
                r.setStartObservationReturnVal(survey(started));
                break;
            }
            case METHOD_STOP_OBSERVATION: {
                boolean stopped = mObserving;
                if (stopped) {
                    mObservation = m.getStopObservation();
                    mObserving = false;
                }
                r.setStopObservationReturnVal(survey(stopped));
                break;
            }
            case METHOD_PUT_RCVR_ROVING_MODE:
            case METHOD_PUT_RCVR_STATIC_MODE: {
                boolean toStatic = m.getMethodID() == ServiceMethodID.METHOD_PUT_RCVR_STATIC_MODE;
                if (mGnssRunning) {
                    mStaticMode = toStatic;
                }
                if (toStatic) {
                    r.setPutRcvrStaticModeReturnVal(survey(mGnssRunning));
                } else {
                    r.setPutRcvrRovingModeReturnVal(survey(mGnssRunning));
                }
                break;
            }
            case METHOD_FORCE_ROVING:
                // Roving is forced even during an observation, which it ends.
                if (mGnssRunning) {
                    mStaticMode = false;
                    mObserving = false;
                }
                r.setForceRovingReturnVal(survey(mGnssRunning));
                break;
            case METHOD_GET_PID:
                r.setGetPidReturnVal(GetPidReturnVal.newBuilder().setPid(Process.myPid()));
                break;
            default:
                Log.w(TAG, "unknown method " + m.getMethodID());
        }
    }

    /** An RTK session over NTRIP: started while the receiver runs, then waiting for its caster. */
    private ConnectionStatus rtkStatus() {
        return has(Capability.NTRIP) && mGnssRunning ? ConnectionStatus.CONNECTION_STATUS_CONNECTING
                : ConnectionStatus.CONNECTION_STATUS_NOT_CONNECTED;
    }

    private static SurveyReturnVal survey(boolean status) {
        return SurveyReturnVal.newBuilder().setStatus(status).build();
    }

    private File file(String name) {
        return new File(mFolder, name);
    }

    /**
     * Starts a log in a new file of the folder, headed with the receiver's settings. Logging needs
     * the capability and a running receiver; null otherwise.
     */
    private File startLog(String extension) throws IOException {
        if (!has(Capability.DATA_LOGGING) || !mGnssRunning) {
            return null;
        }
        File log;
        for (int n = 1; (log = file(String.format("%04d.%s", n, extension))).exists(); n++) {
        }
        Files.writeString(log.toPath(), String.format("%s log: elevation mask %s, DOP mask %s, position rate %d, measurement rate %d, SBAS %s%n",
                extension, mMinElevation, mDopMask, mPositionRate, mMeasurementRate, mSbasEnabled ? "on" : "off"));
        return log;
    }
}
