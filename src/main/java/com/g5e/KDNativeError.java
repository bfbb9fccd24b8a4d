package com.g5e;

/*
 * An error that the store reports to the game with its native error code
 */

public class KDNativeError extends RuntimeException {
	public KDNativeError(int code) {
		super("KDNativeError " + code);
		this.code = code;
	}

	public final int code;
}
