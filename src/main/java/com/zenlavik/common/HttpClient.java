/*
 * Sends one HTTP request through HttpURLConnection and returns the response body as a string, and
 * also offers a byte-wise percent-encoder. The static send builds a fresh instance and calls
 * doRequest. doRequest opens the connection, applies the headers and, for any method other than
 * GET, writes a body: multipart form data for most methods, or a URL-encoded form for PUT and
 * DELETE. It then reads the normal or error stream into a string. The connection is kept in a
 * field so disconnect can close it.
 */
package com.zenlavik.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class HttpClient {
	/**
	 * Works on the bytes from the platform default charset. Bytes 33–126 pass through unless they
	 * are in the excluded set; everything else, space included, becomes %XX in uppercase hex, so
	 * "a b" becomes "a%20b". Null input returns null.
	 */
	public static String urlEncode(String param) {
		if (param == null) {
			return null;
		}
		byte[] utf8 = param.getBytes();
		StringBuilder sb = new StringBuilder(utf8.length);
		for (byte b : utf8) {
			// Maps the signed byte to 0–255, so -61 becomes 195 and formats as C3 rather than a
			// negative value.
			int code = (b < 0) ? (b + 256) : b;
			if ((code > 32 && code < 127) && code != '"' && code != '%' && code != '<' && code != '>'
					&& code != '[' && code != '\\' && code != ']' && code != '^' && code != '`' && code != '{'
					&& code != '|' && code != '}') {
				sb.append((char) code);
			} else {
				sb.append(String.format("%%%02X", code));
			}
		}
		return sb.toString();
	}

	/**
	 * Uses a new instance per call, so the conn field is never shared between calls made through
	 * here.
	 */
	public static String send(URL fullPath, String httpMethod, HashMap<String, String> header, HashMap<String, Object> body, int timeout) throws IOException {
		HttpClient client = new HttpClient();
		return client.doRequest(fullPath, httpMethod, header, body, timeout);
	}

	/**
	 * Appears in the Content-Type header, before every part and in the closing "--" line, so all
	 * three must match.
	 */
	private static final String BOUNDARY = "--------------et567z";
	private HttpURLConnection conn;

	/**
	 * Sizes the buffer from available() and expects a single read to fill it; a shorter read
	 * throws IOException.
	 */
	private byte[] readFileBytes(File file) throws IOException {
		BufferedInputStream ins = new BufferedInputStream(new FileInputStream(file));
		byte[] data = new byte[ins.available()];
		if (data.length != ins.read(data)) {
			throw new IOException("File read error");
		}
		ins.close();
		return data;
	}

	public void disconnect() {
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * The timeout applies to both connect and read, in milliseconds. A null URL or method throws
	 * IllegalArgumentException before any connection is opened. Returns null when there is no
	 * response stream to read.
	 */
	public String doRequest(URL fullPath, String httpMethod, HashMap<String, String> header, HashMap<String, Object> body, int timeout) throws IOException {
		if (fullPath == null) {
			throw new IllegalArgumentException("url is null");
		} else if (httpMethod == null) {
			throw new IllegalArgumentException("httpMethod is null");
		}

		conn = (HttpURLConnection) fullPath.openConnection();
		conn.setRequestMethod(httpMethod);
		conn.setReadTimeout(timeout);
		conn.setConnectTimeout(timeout);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		if (header != null) {
			Iterator<Entry<String, String>> iterator = header.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		// Compared in upper case, so "get" also skips the body; the body map is ignored for GET.
		if (!httpMethod.toUpperCase().equals("GET")) {
			conn.setDoOutput(true);
			// PUT and DELETE get a URL-encoded form; POST and every other non-GET method get
			// multipart.
			boolean useMultipart = !httpMethod.toUpperCase().equals("PUT") && !httpMethod.toUpperCase().equals("DELETE");
			String contentType = useMultipart ? "" + "Multipart/form-data;" + "boundary=" + BOUNDARY : "" + "application/x-www-form-urlencoded; charset=UTF-8";
			conn.setRequestProperty("Content-Type", contentType);

			DataOutputStream bodyStuff = new DataOutputStream(conn.getOutputStream());
			if (body != null) {
				Iterator<Entry<String, Object>> iterator = body.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, Object> entry = iterator.next();
					String key = entry.getKey();
					Object obj = entry.getValue();
					// File values are only written in multipart mode; under PUT or DELETE they are
					// skipped silently.
					if (obj != null && obj instanceof File) {
						if (useMultipart) {
							File file = (File) obj;
							byte[] data = readFileBytes(file);
							String fileNames = "--" + BOUNDARY + "\r\n";
							fileNames += "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"\r\n";
							fileNames += "Content-Type: application/octet-stream\r\n\r\n";
							bodyStuff.write(fileNames.getBytes());
							bodyStuff.write(data, 0, data.length);
							bodyStuff.write("\r\n".getBytes());
						}
					} else if (obj != null) {
						if (useMultipart) {
							String fileNames = "--" + BOUNDARY + "\r\n";
							fileNames += "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
							bodyStuff.write((fileNames + obj.toString() + "\r\n").getBytes());
						} else if (bodyStuff.size() == 0) {
							bodyStuff.write((URLEncoder.encode(String.valueOf(key), "UTF-8") + "=" + URLEncoder.encode(obj.toString(), "UTF-8")).getBytes());
						} else {
							bodyStuff.write(("&" + URLEncoder.encode(String.valueOf(key), "UTF-8") + "=" + URLEncoder.encode(obj.toString(), "UTF-8")).getBytes());
						}
					}
				}
				// The closing delimiter is written only if at least one part was written, so an
				// empty map sends an empty body.
				if (useMultipart && bodyStuff.size() > 0) {
					bodyStuff.write(("--" + BOUNDARY + "--\r\n").getBytes());
				}
			}
			bodyStuff.flush();
			bodyStuff.close();
		}

		String result = null;
		// Waits for the status first. For error statuses getInputStream throws IOException, so the
		// error body is read instead; if that is also null, the result stays null.
		conn.getResponseCode();
		InputStream ins;
		try {
			ins = conn.getInputStream();
		} catch (IOException e) {
			ins = conn.getErrorStream();
		}
		if (ins != null) {
			ByteArrayOutputStream finalResult = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int byteCount = 4096;
			int nb = -1;
			// Reads until read returns 0 or -1. Whenever a read fills the buffer, the next buffer
			// is 4096 bytes larger, so one full 4096-byte read leads to an 8192-byte buffer.
			while ((nb = ins.read(data)) > 0) {
				finalResult.write(data, 0, nb);
				if (nb >= byteCount) {
					byteCount += 4096;
					data = new byte[byteCount];
				}
			}
			ins.close();
			// Decodes the collected bytes with the platform default charset.
			result = finalResult.toString();
			finalResult.close();
		}

		conn.disconnect();
		return result;
	}
}
