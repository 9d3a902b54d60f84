/*
 * Sends one file as a single multipart/form-data part named "file", streaming it in 4096-byte
 * chunks. On HTTP 200 it returns the response body as trimmed UTF-8 text. Any other status or an
 * IOException gives null, and the connection is disconnected in every case.
 */
package com.telrovik.crash;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 上传崩溃文件
 */
public class MGNUploadUtil {
	private static final String TAG = "MGNUploadUtil";
	/**
	 * 10000 ms, used for both the connect and the read timeout.
	 */
	private static final int TIME_OUT = 10 * 1000;

	/**
	 * Posts the file to requestURL as multipart/form-data.
	 * @return the server's answer, or null when the file can't be read or the server can't be reached
	 */
	public String uploadFile(File file, String requestURL) {
		// A random UUID is very unlikely to occur in the file's bytes, so it serves as the part
		// boundary.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try (InputStream is = new FileInputStream(file)) {
			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Each boundary line is "--" plus the boundary; the part headers end with an empty
			// line (CRLF CRLF) before the raw bytes.
			dos.writeBytes("--" + boundary + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
			dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			byte[] bytes = new byte[4096];
			int len;
			while ((len = is.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			// The closing delimiter adds a trailing "--" and must start on a new line after the
			// file body.
			dos.writeBytes("\r\n--" + boundary + "--\r\n");
			dos.flush();
			dos.close();

			// Sends the request and waits for the status, limited by the read timeout.
			int res = conn.getResponseCode();
			Log.i(TAG, "response code: " + res);
			if (res != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			while ((len = input.read(bytes)) != -1) {
				answer.write(bytes, 0, len);
			}
			input.close();
			return answer.toString("UTF-8").trim();
		} catch (IOException e) {
			Log.e(TAG, "upload failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
