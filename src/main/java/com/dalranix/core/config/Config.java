package com.dalranix.core.config;

/**
 * Build settings of the core library. VERSION_NAME and VERSION_CODE match the manifest.
 */
public class Config {
	public static final String VERSION_NAME = "1.0";

	public static final int VERSION_CODE = 1;

	/** A development build sends no crash reports. */
	public static boolean DEV = false;

	/** The maker's app server; the system property "dalranix.server.url" points it elsewhere. */
	public static String SERVER_URL = System.getProperty("dalranix.server.url", "http://www.appserver.example/mjkf");
}
