/*
 * Builds a multipart/form-data POST by hand: one text part per map entry, then the bitmap
 * compressed to JPEG as a part named file, closed by the final boundary. The reply is read in full
 * as UTF-8 and returned. Failures of any kind collapse to an empty string, so callers cannot tell
 * an error from an empty body.
 */
package com.elvetec.magini.web;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a bitmap as a JPEG with form parameters in one multipart request.
 */
public class HttpFileUploader {
	/**
	 * Every part opens with two dashes plus this string, and the body ends with the same line
	 * followed by two more dashes.
	 */
	private static final String BOUNDARY = "----MaginiUploadBoundary";
	private static final String CRLF = "\r\n";

	/**
	 * Returns the response body, or an empty string when the upload fails or the server answers
	 * with an error status.
	 */
	public static String upload(Bitmap bitmap, String url, HashMap<String, String> params) {
		// Declared outside the try so the finally block can disconnect it on every path, including
		// early returns and exceptions.
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// The bitmap is compressed before connecting, so its pixels and its JPEG bytes are
			// both held in memory during the upload.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Each text part is a boundary line, a Content-Disposition header naming the key,
				// a blank line, the value and a closing CRLF.
				out.writeBytes("--" + BOUNDARY + CRLF);
				out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF + CRLF);
				// Values are written as UTF-8 bytes, whereas writeBytes for the headers keeps only
				// the low byte of each char.
				out.write(param.getValue().getBytes("UTF-8"));
				out.writeBytes(CRLF);
			}
			out.writeBytes("--" + BOUNDARY + CRLF);
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"" + CRLF);
			out.writeBytes("Content-Type: image/jpeg" + CRLF + CRLF);
			jpeg.writeTo(out);
			// The leading CRLF ends the JPEG part; the boundary with trailing dashes marks the end
			// of the whole body.
			out.writeBytes(CRLF + "--" + BOUNDARY + "--" + CRLF);
			out.close();

			// getResponseCode sends the request and waits for the status. Only 200 counts, so any
			// other code, 201 included, also returns an empty string.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w("HttpFileUploader", "Upload answered " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096 bytes at a time until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.w("HttpFileUploader", "Upload failed", e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
