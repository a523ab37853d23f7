/*
 * Carries one device record as public fields; each constant is the JSON key for the field of the
 * same name, and the tests read values both through the fields and through these keys.
 */
package kr.co.belnovex.android.dataset;

/**
 * The "info" object of getDeviceInfo; the constants are its JSON keys.
 */
public class DeviceInfo {
	
	public static final String APPKEY = "appkey";
	public static final String DEVICE_TYPE = "device_type";
	public static final String ACTIVITY = "activity";
	public static final String IDENTITY = "identity";
	
	public String appkey;
	public String device_type;
	public String activity;
	public String identity;
}
