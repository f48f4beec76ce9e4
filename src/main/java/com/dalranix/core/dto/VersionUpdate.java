package com.dalranix.core.dto;

import org.json.JSONObject;

/** The latest version of the app as the app server gives it. */
public class VersionUpdate {

	private final int versionCode;
	private final String versionInfo;
	private final String downloadUrl;
	private final String downloadUrlBak;
	private final boolean requiredUpdate;

	public VersionUpdate(JSONObject json) {
		versionCode = json.optInt("versionCode");
		versionInfo = json.optString("versionInfo");
		downloadUrl = json.optString("downloadUrl");
		downloadUrlBak = json.optString("downloadUrlBak");
		requiredUpdate = json.optBoolean("requiredUpdate");
	}

	public int getVersionCode() {
		return versionCode;
	}

	/** What is new, in HTML. */
	public String getVersionInfo() {
		return versionInfo;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	/** Where to download from when getDownloadUrl() fails. */
	public String getDownloadUrlBak() {
		return downloadUrlBak;
	}

	public boolean isRequiredUpdate() {
		return requiredUpdate;
	}
}
