package com.g5e.pgpl;

import org.json.JSONObject;

/*
 * Keeps what the push service hands on for the game
 */

public class Util {
	public static Util GetInstance() {
		return s_Instance;
	}

	public synchronized void OnPushReceived(JSONObject push) {
		m_Push = push;
	}

	public synchronized JSONObject GetPush() {
		return m_Push;
	}

	private static final Util s_Instance = new Util();

	private JSONObject m_Push;
}
