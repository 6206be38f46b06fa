/*
 * Runs batches of requests on an AsyncTask background thread, using a BroadcastHelper built from
 * the stored context. Each batch either downloads every item to its file path or, when tag is 239,
 * sends one item's content and returns the response text. Between batches a progress broadcast is
 * sent, and the final result goes to the callback if one is set, otherwise out as a
 * "BC_HTTP_DOWNLOAD_FEEDBACK" broadcast. The setters fill fields that sendRequests and
 * deliverResult read, so they need to be called before execute.
 */
package com.zenlavik.http;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import com.zenlavik.common.Logger;

public class HttpAccessTask extends AsyncTask
{
	
	private Context context = null;
	/**
	 * Stays -1 unless setTag is called, which selects the download path in sendRequests.
	 */
	private int tag = -1;
	private ResultCallback callback = null;
	private BroadcastHelper.ExecutionListener listener = null;

	public HttpAccessTask()
	{
		super();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	public void setTag(int tag)
	{
		this.tag  = tag;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setCallback(ResultCallback callback)
	{
		this.callback = callback;
	}
	
	public void setListener(BroadcastHelper.ExecutionListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected Object doInBackground(Object[] params)
	{
        // Callers must pass only RequestBatch objects, since every parameter is copied into a
        // RequestBatch[].
        RequestBatch[] batches = new RequestBatch[params.length];
        System.arraycopy(params, 0, batches, 0, params.length);
        return sendRequests(batches);
	}
	
	protected HttpResult sendRequests( RequestBatch... batches )
	{
        BroadcastHelper instance = new BroadcastHelper(context);

        HttpResult result = null;
        
        for(int i = 0; i < batches.length; i++ )
        {
            // Each batch gets a fresh result that starts successful; a batch whose items are all
            // skipped still reports success.
            result  = new HttpResult(true, "");
            int success_count = 0;
            
            // A null batch or null item list skips the loop and falls through with that successful
            // result.
            for(int j = 0; batches[i] != null && batches[i].items != null && j < batches[i].items.size(); j++ )
            {
                RequestBatch.RequestItem item = batches[i].items.get(j);
                if(item == null || item.url.equals("") )
                {
                    continue;
                }
                switch (tag)
                {
                    // tag 239 sends the item's content and returns the response text right away
                    case 239:
                    {
                        result.data = instance.fetchText( item.url, item.content );
                        // An empty response text counts as failure.
                        result.success = !result.data.equals("");
                        // Returning here ends the whole task after the first usable item, so later
                        // items and batches are never sent.
                        return result;
                    }
                    default:
                    {
                        Logger.info( item.url, item.filePath );
                        boolean info = instance.downloadFile( item.url, item.filePath , listener);
                        if(info)
                        {
                            success_count++;
                        }
                        else
                        {
                            result.success = false;
                        }

                        try {
                            // Waits 100 ms after every download attempt, whether it succeeded or
                            // not.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }

            // One success overrides earlier failures: with three downloads where one succeeds and
            // two fail, the batch still reports true.
            if( success_count > 0) result.success = true;
            // Download results carry no text, so listeners only see the success flag.
            result.data = "";

            // progress is only reported while another batch follows
            if( i + 1 < batches.length && batches[i + 1] != null )
            {
                // Goes through onProgressUpdate, which runs on the UI thread and broadcasts it.
                publishProgress(new HttpResult[]{result});

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            return result;
        }

        // Reached only when no batches were passed in.
        return new HttpResult(false, "");
	}

	@Override
	    protected void onProgressUpdate(Object[] values) {
	        HttpResult[] sProgress = (HttpResult[])values;
	        broadcastProgress(sProgress);
	    }
	 
	 @Override
	protected void onPostExecute(Object result)
	{
	    deliverResult((HttpResult) result);
	}
	 
	 protected void deliverResult( HttpResult result )
	 {
		 // A set callback takes precedence, so no broadcast is sent in that case.
		 if( callback != null )
		 {
	           Logger.debug("HttpPut", "result = "+result.success +",  resultStr =  "+ result.data );
	           notifyCallback( result.success, result.data );
		 }
		 else if( result != null && context != null )
		 {
			 Bundle bundle = new Bundle();
	         bundle.putInt("SECTION_HTTP_ACCESS_TAG", tag );
		     bundle.putBoolean("SECTION_HTT_ACCESS_SUCCESSFUL", result.success );
		     bundle.putString("SECTION_HTTP_ACCESS_DATA", result.data );
	            
	         Intent mIntent = new Intent( "BC_HTTP_DOWNLOAD_FEEDBACK" );
	         mIntent.putExtras(bundle);
	         context.sendBroadcast(mIntent);
		 }
		 super.onPostExecute(result);
	 }
	 
	 protected void  broadcastProgress(HttpResult... progress )
	 {
		 // Only the first progress entry is broadcast.
		 if(progress != null && progress[0] != null && context != null)
		 {
			 Bundle bundle = new Bundle();
	         bundle.putInt("SECTION_HTTP_ACCESS_TAG", tag );
		     bundle.putBoolean("SECTION_HTT_ACCESS_SUCCESSFUL", progress[0].success );
		     bundle.putString("SECTION_HTTP_ACCESS_DATA", progress[0].data );
	            
	         Intent mIntent = new Intent( "BC_HTTP_DOWNLOAD_FEEDBACK" );
	         mIntent.putExtras(bundle);
	         context.sendBroadcast(mIntent);
		 }
	 }
	        
	 private void notifyCallback(boolean success, String resp_str) {
	            if( callback != null )
	            {
	            	callback.onResult(success, resp_str);
	            }
	        }
	 
	 public interface ResultCallback {
	        void onResult(boolean success, String resp_str);
	    }
	  
}
