package com.telrovik.push;

import android.content.Context;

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
	
	public  void push(String params,Context context){
		
	}
	
	public static void addPush(String params) {
		
	}
	
	public static void removePush(String params) {
		
	}
}
