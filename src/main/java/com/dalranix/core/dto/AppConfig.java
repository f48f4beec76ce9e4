package com.dalranix.core.dto;

import org.json.JSONObject;

/** The app's settings kept on the app server. */
public class AppConfig {

	private final String errorRecTactics;

	public AppConfig(JSONObject json) {
		errorRecTactics = json.optString("errorRecTactics", null);
	}

	/** Which crash reports to send: "", "none", "refuse", "ex[...]", "in[...]" or a JSON rule. */
	public String getErrorRecTactics() {
		return errorRecTactics;
	}
}
