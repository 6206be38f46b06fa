/*
 * Sends broadcast intents and performs two kinds of HTTP GET for an Android context: fetching a
 * response body as text, and copying a download into the app's private files directory. The
 * instance keeps the Context used for the locale, the files directory and file output. The static
 * cancelled flag is shared by all instances: cancel() sets it, each downloadFile call clears it at
 * the start, and the copy loop checks it after every read. downloadFile reports through an
 * ExecutionListener: onStart before the copy loop, onProgress per chunk, then onCancelled,
 * onFinished or onInvalid.
 */
package com.zenlavik.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BroadcastHelper {
	/**
	 * Because it is static, a cancel on one BroadcastHelper stops a download running on any other.
	 * downloadFile resets it to false when it begins, so a cancel() made before that call has no
	 * effect.
	 */
	public static boolean	 cancelled = false;
	/**
	 * onProgress receives a percentage computed from the bytes written so far and the content
	 * length the server reported.
	 */
	public interface ExecutionListener{
		public void onStart();
		public void onProgress(long progress);
		public void onCancelled();
		public void onFinished();
		public void onInvalid();
		
	}
	private Context context	= null;
	public BroadcastHelper(Context context){
		this.context = context;
	}
	/**
	 * A null bundle sends the intent with no extras.
	 */
	public static void sendBroadcast(Context context, String action, Bundle bundle){
		Intent intent = new Intent(action);
		if(bundle!=null)
			intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
	/**
	 * Sets the shared flag and always returns true. The download loop sees the flag only after its
	 * current read returns.
	 */
	public boolean cancel(){
		cancelled = true;
		return true;
	}
	/**
	 * Returns the body for a 200 status, or "" for any other status or exception. A non-null token
	 * is sent verbatim as the Authorization header, so it must already carry its scheme;
	 * AuthManager stores its access token as "Bearer ...".
	 */
	public String fetchText(String path, String token){
		String text				= "";		
		HttpGet request			= new HttpGet(path);
		HttpClient httpClient	= null;
		HttpResponse response	= null;
		Locale locale			= context.getResources().getConfiguration().locale;
		// Joins language and country in lower case, for example a US English locale gives "en-us".
		String language = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();		
		if(language==null || language.equals(""))
			language = "en";
		request.addHeader("Accept-Language", language);
		// Only the gzip branch below decodes a compressed body itself.
		request.addHeader("Accept-Encoding", "gzip,deflate");
		if(token!=null)
			request.addHeader("Authorization", token);
		
		try {
			httpClient = new DefaultHttpClient();
			response = httpClient.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				Header header = response.getFirstHeader("Content-Encoding");
				// Gzip bodies are read line by line, and readLine drops line terminators, so a
				// body "a\nb" comes back as "ab".
				if(header!=null && header.getValue().equalsIgnoreCase("gzip")){
					GZIPInputStream stream = new GZIPInputStream(response.getEntity().getContent());
					BufferedReader in = new BufferedReader(new InputStreamReader(stream));
					String temp = stream.toString();			
					StringBuffer data = new StringBuffer();
					while((temp = in.readLine())!=null){
						data.append(temp);
					}
					stream.close();
					
					text = data.toString();
				}else{
					// EntityUtils uses the charset named by the response and falls back to UTF-8
					// when none is given.
					text = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("==============e.printStackTrace() : "+e.getMessage());
		}
		
		return text;
	}
	/**
	 * Overwrites any file of that name in getFilesDir(). Returns true when the copy loop ends
	 * without an I/O error, including after a cancel, which leaves the partial file in place.
	 */
	public boolean downloadFile(String url, String filename, ExecutionListener listener) {
		
		cancelled		= false;
 		String dir		= context.getFilesDir().getPath()+"/";
 		String filepath	= dir+filename;
		// A null or empty url or filename fails before any connection is opened.
		if (url == null || "".equals(url) || filename == null || "".equals(filename)) {
			if(listener != null)
				listener.onInvalid();
			return false;
		}
		long nTotalLen	= 0;
		long nCurLen	= 0;
		
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			URL downLoadURL = new URL(url);
			HttpURLConnection conn;
			conn = (HttpURLConnection) downLoadURL.openConnection();			
			// Connecting, and each wait between reads, may take up to 5000 ms before an
			// IOException is thrown.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "text/html"); 
            conn.setRequestProperty("Accept-Charset", "utf-8");  
            conn.setRequestProperty("contentType", "utf-8");  			
			nTotalLen = conn.getContentLength(); // to get file size to download.
			// A connection failure or an error status reports onInvalid and returns false.
			inputStream = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			if(listener != null)
				listener.onInvalid();
			return false;
		}
		
		
		boolean successFlag = false;
		try {
			// 256 KiB buffer. Each loop pass writes one read and sends one progress update.
			byte[] data  = new byte[256*1024];
			long nNewPercent = 0;
			
			// MODE_PRIVATE replaces any existing file. A FileNotFoundException is caught below,
			// leaving successFlag false.
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			
			int nRead;
			
			if(listener!=null)
				listener.onStart();
			// read runs before the cancelled check, so after cancel() one more chunk is read and
			// then dropped unwritten.
			while((nRead = inputStream.read(data)) != -1 && !cancelled){
				nCurLen += nRead;
				// Example: 524288 bytes read of a 1048576-byte file gives (524288*100)/1048576 =
				// 50.
				nNewPercent = (nCurLen * 100)/nTotalLen;
				
				outputStream.write(data, 0, nRead);
				// send a percentage message.
				if (listener!=null) {
					listener.onProgress(nNewPercent);
				}
						
			}	
			if(cancelled){
				if(listener!=null)
					listener.onCancelled();
			}
			// Also reached after a cancel, so a cancelled download still returns true.
			successFlag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally{
			// If openFileOutput failed, outputStream is null, no onFinished is sent, and the
			// onInvalid below follows.
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
					// onFinished fires only when the download completed, the stream closed cleanly and no cancel happened.
					if(listener!=null && !cancelled && successFlag)
						listener.onFinished();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed flush or close turns the result into a failure and leads to
					// onInvalid.
					successFlag = false;
				}
			}
		}
		// A download that broke off reports onInvalid, as a failed connection does.
		if(!successFlag && listener!=null)
			listener.onInvalid();
		return successFlag;
	}
}
