/*
 * Uploads a native crash dump. onNativeCrashed wraps the given path in a File, keeps it in a
 * static field, and passes it with serverURL to the upload helper.
 */
package com.telrovik.crash;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MGNCrashReporter extends Cocos2dxActivity {
	public static final String TAG = "MGNCrashReporter";
	// The system property telrovik.crash.url points the upload elsewhere when it is set.
	public static final String serverURL = System.getProperty("telrovik.crash.url", "http://203.0.113.10:12226/upcrashlog");

	public static MGNCrashReporter instance = null;


	public static String filePath = null;
	public static File file = null;
	
	public static void onNativeCrashed(String dmppath){
		file = new File(dmppath);
		MGNUploadUtil uploadUtil = new MGNUploadUtil();  
		String result = uploadUtil.uploadFile(file, serverURL);
		// Any reply other than the exact string "success" is reported as a failure.
		if ("success".equals(result)) {
			System.out.println("成功-----------");
		} else {
			System.out.println("失败--");
		}
	}
}
