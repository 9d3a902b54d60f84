/*
 * Holds one eagerly built instance and declares two static native methods that hand a user id and
 * name to native code.
 */
package com.telrovik.SDK;

/**
 * JNI层代理类
 */
public class JNIProxy {
	public static JNIProxy jniInstance = new JNIProxy();
	public static JNIProxy getInstance(){
		return jniInstance;
	}
	private JNIProxy(){
	}
	
	//登陆成功 通知 C++
	public native static void  LoginSuccess(String userid ,String username);
	//登陆取消 通知 C++
	public native static void   CancelLogin(String userid ,String username);
}
