package com.telrovik.push;

import android.content.Context;
import android.content.Intent;

import com.telrovik.rszg.rszg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class PushProxy{
	public static PushProxy pushInstance = null;

	/**
	 * Lazy singleton without locking, so two threads calling first at once may each create an
	 * instance.
	 */
	public static PushProxy getInstance(){
		if (pushInstance == null) {
			pushInstance = new PushProxy();
		}
		return pushInstance;
	}
	
	/**
	 * Starts push_service with every field of the JSON params as a string extra, e.g.
	 * {"action":"add","id":"1","title":"...","content":"...","delayTime":"0","type":"1"}
	 */
	public  void push(String params,Context context){
		try {
			JSONObject js = new JSONObject(params);
			Intent intent = new Intent(context, push_service.class);
			Iterator<String> keys = js.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				intent.putExtra(key, js.get(key).toString());
			}
			context.startService(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * params: {"id":"1","title":"...","content":"...","delayTime":"0","type":"1"}; type "1" fires
	 * delayTime minutes from now, any other type daily at delayTime "HH:MM".
	 */
	public static void addPush(String params) {
		getInstance().push(withAction(params, "add"), rszg.instance);
	}
	
	/**
	 * params: {"id":"1"}
	 */
	public static void removePush(String params) {
		getInstance().push(withAction(params, "remove"), rszg.instance);
	}

	private static String withAction(String params, String action) {
		try {
			return new JSONObject(params).put("action", action).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "{}";
		}
	}
}
