package com.ti.dbgtrc.webapp;

/**
 * Java side of the native dbgtrc library, which talks to the connected target.
 */
public class CloudTraceInterface {
	
	private static CloudTraceInterface instance = null;
	
	static {
		System.loadLibrary("dbgtrc");
	}
	
	public static synchronized CloudTraceInterface getInstance() {
		if(instance == null) {
			instance = new CloudTraceInterface();
		}
		return instance;
	}
	
	/**
	 * The dbgtrc install folder, ending with a path separator.
	 */
	public native String getDbgTrcDir();
	
	public native int getNumDevicesJava();
	
	public native int getDeviceIDJava(int index);
	
	/**
	 * Returns {coreName, coreType} for a debug thread's full path name, or null when it is unknown.
	 */
	public native String[] getProcessorInfoJava(String fullPathName);
}
