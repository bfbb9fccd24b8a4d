package com.pushwoosh.notification;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * Stand-in for Pushwoosh's PushMessage (see README): a push, made from its data
 */

public class PushMessage {
	public PushMessage(Bundle data) {
		m_Data = data;
	}

	public JSONObject toJson() {
		Map<String, Object> json = new HashMap<>();
		for (String key : m_Data.keySet()) {
			json.put(key, m_Data.get(key));
		}
		return new JSONObject(json);
	}

	private final Bundle m_Data;
}
