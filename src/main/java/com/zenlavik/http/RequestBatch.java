/*
 * Groups request items for HttpAccessTask; each gives a URL plus a download file path or content
 * to send.
 */
package com.zenlavik.http;

import java.util.ArrayList;

public class RequestBatch
{
	public ArrayList<RequestItem> items = new ArrayList<RequestItem>();
	
	public static class RequestItem
	{
		public String url;
		public String filePath = "";
		public String content;
	
		public RequestItem ()
		{
			url = null;
			filePath = "";
			content = null;
		}
	}
}
