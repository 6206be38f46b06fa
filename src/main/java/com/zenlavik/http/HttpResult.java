/*
 * Pairs a success flag with a message string; data defaults to "".
 */
package com.zenlavik.http;

public class HttpResult {
	public boolean success =false;
	public String  data ="";
	public HttpResult(boolean success, String message){
		this.success = success;
		this.data = message;
	}
}
