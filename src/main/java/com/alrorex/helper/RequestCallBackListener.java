/*
 * Receives a request's parsed JSON reply together with a callback type string.
 */
package com.alrorex.helper;

import org.json.JSONObject;

public interface RequestCallBackListener {
	public void onRequestCallBack(String callBackType, JSONObject response);
}
