package tv.agama.emp.client;

import tv.agama.emp.client.exception.AgamaException;

/** Interface of Agama EMP client. */
public interface IEMPClient {

	/**
	 * Get EMPClient version information.<br>
	 * 
	 * @return full version string
	 */
	String getVersionInformation();

	/**
	 * Shutdown management. <br>
	 * Call function to notify Agama about shutdown or restart of device.
	 * 
	 * @param shutdownType {@link Definitions.ShutdownType}
	 * @throws IllegalArgumentException invalid parameter
	 */
	void shutdown(Definitions.ShutdownType shutdownType) throws IllegalArgumentException;

	/**
	 * Information about View active state.<br>
	 * For Video and Audio playback only.
	 * 
	 * @param isActive true for active, false - not active
	 */
	void setAvailable(boolean isActive);

	/**
	 * Both content and client info are plain strings. Invalid parameters may be rejected with
	 * IllegalArgumentException.
	 */
	void simpleAppSession(String content, String clientInfo) throws IllegalArgumentException;

	/**
	 * Like simpleAppSession, but with an asset type between the content and the client info.
	 * Invalid parameters may be rejected with IllegalArgumentException.
	 */
	void simpleAbrSession(String content, Definitions.AssetType assetType, String clientInfo) throws IllegalArgumentException;

	/**
	 * The session is identified only by a Definitions.DtvIdentification, with no client info
	 * string. Invalid parameters may be rejected with IllegalArgumentException.
	 */
	void dtvSession(Definitions.DtvIdentification sessionIdentification) throws IllegalArgumentException;

	/**
	 * Takes the same identification as dtvSession plus an int timeshift size. The signature does
	 * not fix the unit of the size, so callers and implementations must agree on it.
	 */
	void dtvLocalDiskTimeshiftSession(Definitions.DtvIdentification sessionIdentification, int timeshiftSize) throws IllegalArgumentException;

	/**
	 * The address is a plain String rather than java.net.URI, so the type does not check its form.
	 * Invalid parameters may be rejected with IllegalArgumentException.
	 */
	void rtspVodSession(String URI, String clientInfo) throws IllegalArgumentException;

	/**
	 * Takes only the client info, with no content or address argument.
	 */
	void localDiskPvrSession(String clientInfo) throws IllegalArgumentException;

	/**
	 * Unlike the other session calls, this one takes no argument and declares no
	 * IllegalArgumentException, so it has no input to reject.
	 */
	void idleSession();

	/**
	 * Send player's state.
	 * 
	 * @param viewState player state
	 * @throws IllegalArgumentException invalid parameter
	 */
	void viewStateChanged(Definitions.ViewStates viewState) throws IllegalArgumentException;

	/**
	 * @param viewState player state
	 * @param key channel number
	 * @param value channel name
	 * @throws IllegalArgumentException invalid parameter
	 */
	void viewStateExtended(Definitions.ViewStates viewState, String key, String value) throws IllegalArgumentException;

	/**
	 * Send device information.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setDeviceMetadata(Definitions.DeviceMetadata key, byte[] value) throws IllegalArgumentException;

	/**
	 * Send device information.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setDeviceMetadata(Definitions.DeviceMetadata key, String value) throws IllegalArgumentException;

	/**
	 * Send device information.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setDeviceMetadata(Definitions.DeviceMetadata key, int value) throws IllegalArgumentException;

	/**
	 * Send device information.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setDeviceMetadata(Definitions.DeviceMetadata key, double value) throws IllegalArgumentException;

	/**
	 * Send session information.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setSessionMetadata(Definitions.SessionMetadata key, String value) throws IllegalArgumentException;

	/**
	 * Send session information.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setSessionMetadata(Definitions.SessionMetadata key, long value) throws IllegalArgumentException;

	/**
	 * Send measurements.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setMeasurement(Definitions.Measurement key, String value) throws IllegalArgumentException;

	/**
	 * Send measurements.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setMeasurement(Definitions.Measurement key, long value) throws IllegalArgumentException;

	/**
	 * Send measurements.
	 * 
	 * @param key setting kind
	 * @param value setting value
	 * @throws IllegalArgumentException invalid parameter
	 */
	void setMeasurement(Definitions.Measurement key, double value) throws IllegalArgumentException;

	/**
	 * Sets application config.
	 * 
	 * <p>
	 * Note. Using this client method multiple times with incompatible configs
	 * (for example, with different <i>APP_USERSPACE</i> configs), undefined
	 * behavior might occur.
	 * 
	 * @param json config used to setup application mode, for example AppUserspace
	 * @throws AgamaException internal errors
	 */
	void setExternalConfig(String json) throws AgamaException, IllegalArgumentException;

	/**
	 * Event without associated JSON.
	 * 
	 * @param eventType event type
	 * @param reason event reason
	 * @throws IllegalArgumentException invalid parameter
	 */
	void event(String eventType, String reason) throws IllegalArgumentException;

	/**
	 * Event JSON according to EMP specification.
	 * 
	 * @param eventType event type
	 * @param message json with event description
	 * @throws IllegalArgumentException invalid parameter
	 */
	void eventJson(String eventType, String message) throws IllegalArgumentException;

	/**
	 * Free all EMP services.<br>
	 * Initial state is also set.<br>
	 * After that client object is functionless.
	 */
	void exitSession();

	/**
	 * @return internal initialization state
	 */
	int isInitialized();
}
