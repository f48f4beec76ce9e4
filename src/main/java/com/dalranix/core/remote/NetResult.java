package com.dalranix.core.remote;

import android.content.Context;

/**
 * The outcome of one call to the app server: the result on success, else a code. Codes below
 * 1000 are the server's HTTP status; 60001 and up are the client's own.
 */
public class NetResult<T> {

	public static final int CODE_OK = 0;
	/** The device has no network. RemoteAccess leaves that check to its callers. */
	public static final int CODE_NO_NETWORK = 60001;
	/** The server could not be resolved or reached, or broke off. */
	public static final int CODE_CANNOT_REACH_SERVER = 60006;
	/** The server's answer could not be read. */
	public static final int CODE_BAD_ANSWER = 60007;

	private final int code;
	private final T result;

	NetResult(int code, T result) {
		this.code = code;
		this.result = result;
	}

	public boolean isSuccess() {
		return code == CODE_OK;
	}

	public T getResult() {
		return result;
	}

	public boolean isNetworkError() {
		return code == CODE_NO_NETWORK;
	}

	public int getCode() {
		return code;
	}

	public static String getErrString(Context context, int code) {
		String name = code == CODE_NO_NETWORK ? "mjkf_your_network_unavailable"
				: code == CODE_CANNOT_REACH_SERVER ? "mjkf_cannot_collect_to_server" : "remote_server_error";
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id, code);
	}
}
