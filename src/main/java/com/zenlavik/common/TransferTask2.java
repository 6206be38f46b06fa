/*
 * Runs a single HTTP download into a file, optionally as a byte range resumed from an offset, or a
 * multipart upload, and reports the outcome to a Listener as a SegmentedTransfer.ManagerState.
 * startDownload and startUpload do the connection and header checks on the calling thread, then
 * hand the response stream to a new worker thread that copies or reads it. The worker threads and
 * stop share the stopRequested flag and the bytesTransferred counter with the caller. closeStreams
 * releases the request, stream and file on every exit path before the listener is told.
 */
package com.zenlavik.common;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.FilePartSource;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

// MARK: - TransferTask2

public class TransferTask2
{
    // MARK: - Public Properties
    public int				taskId;
    /**
     * Progress counter written by the worker threads and the upload part; for a resumed download
     * it starts at startOffset, otherwise at zero.
     */
    public long				bytesTransferred;
    /**
     * Set to DOWNLOADING or UPLOADING when a transfer starts; no other value is assigned inside
     * this class.
     */
    public SegmentedTransfer.ManagerState state = SegmentedTransfer.ManagerState.IDLE;
    
    // MARK: - Private Properties
    private Listener		listener;
    /**
     * Held so closeStreams can abort the GET; uploads use a local request instead.
     */
    private HttpGet 		request;
    private InputStream		responseStream;
    /**
     * Opened in rw mode, so an existing partial file is kept and written into at the seek offset.
     */
    private RandomAccessFile outputFile;
    /**
     * Holds the response Content-Length once headers arrive; during upload setup it briefly holds
     * the total file size.
     */
    private long 			totalLength = -1;
    /**
     * Set by stop and polled by the copy loops before each read; once set it is never cleared on
     * this instance.
     */
    private boolean			stopRequested = false;
    /**
     * True when the server answered with a partial range, which is what the listener receives as
     * its resumed argument.
     */
    private boolean 		resumed = false;
    /**
     * The download arguments are kept so restartDownload can repeat the same request.
     */
    private URL				url;
    private File			file;
    private int 			timeout;
    private long			startOffset;
    private long			rangeStart;
    private long			rangeEnd;
    private String			expectedContentType;
    
    // MARK: - Constructor
    public TransferTask2(int taskId, Listener listener)
    {
        this.taskId		= taskId;
        this.listener	= listener;
    }
    
    // MARK: - Listener
    public interface Listener
    {
        /**
         * response carries the upload reply body only for UPLOADED; every other result passes
         * null.
         */
        void onResult(TransferTask2 task, boolean resumed, String response, SegmentedTransfer.ManagerState result);
    }
    
    // MARK: - Private Methods
    //
    // MARK: - (void) closeStreams
    //
    private void closeStreams()
    {
        // Fields are not cleared afterward, so calling this again closes the same objects again,
        // with IOExceptions only printed.
        if (request != null)
            request.abort();
        if (responseStream != null)
        {
            try { responseStream.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        if (outputFile != null)
        {
            try { outputFile.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
    
    //
    // MARK: - (void) downloadFrom
    //
    private
    void downloadFrom(final long offset)
    {
        // Copying runs on its own thread, so startDownload returns its ContentInfo before any body
        // bytes are written.
        new Thread(new Runnable()
        {
            public void run()
            {
                byte[] buffer			= new byte[4096];
                int bufferSize			= buffer.length;

                try
                {
                    // The offset is the absolute byte position in the file, so ranged segments
                    // land in their own place.
                    outputFile.seek(offset);
                    int bytesRead;
                    // The loop ends on stop, end of stream, or a read of zero bytes.
                    while (!stopRequested && (bytesRead = responseStream.read(buffer)) > 0)
					{
                        outputFile.write(buffer, 0, bytesRead);
                        bytesTransferred += bytesRead;
                        // A read that fills the buffer replaces it with one 4096 bytes larger;
                        // after two full reads of 4096 and then 8192 the buffer is 12288 bytes.
                        if (bytesRead >= bufferSize)
                        {
                            bufferSize += 4096;
                            buffer = new byte[bufferSize];
                        }
                    }
                    // Streams are closed before the listener runs, so the listener may start a new
                    // transfer on this object.
                    closeStreams();
                    if (stopRequested)
                        listener.onResult(TransferTask2.this, resumed, null, SegmentedTransfer.ManagerState.DOWNLOAD_STOP);
                    else
                        listener.onResult(TransferTask2.this, resumed, null, SegmentedTransfer.ManagerState.DOWNLOADED);
                }
                catch (IOException e)
				{
                    e.printStackTrace();
                    closeStreams();
                    listener.onResult(TransferTask2.this, resumed, null, SegmentedTransfer.ManagerState.DOWNLOAD_READ_WRITE_ERROR);
                }
            }
        }).start();
    }
    
    //
    // MARK: - (void) readUploadBody
    //
    private
    void readUploadBody()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Collects the whole upload reply as a string in memory, growing the read buffer
                // the same way as the download loop.
                byte[] buffer			= new byte[4096];
                int bufferSize			= buffer.length;
                
                try
                {
                    String responseBody	= "";
                    int offset;

                    while ((offset = responseStream.read(buffer)) > 0)
                    {
                        // Each chunk is decoded on its own with the platform default charset.
                        responseBody	+= new String(buffer, 0, offset);
                        if (offset >= bufferSize)
                        {
                            bufferSize += 4096;
                            buffer = new byte[bufferSize];
                        }
                    }
                    closeStreams();
                    // stopRequested is checked only after the body has been fully read, and a
                    // stopped upload passes no body.
                    if (stopRequested)
                        listener.onResult(TransferTask2.this, false, null, SegmentedTransfer.ManagerState.UPLOAD_STOP);
                    else
                        listener.onResult(TransferTask2.this, false, responseBody, SegmentedTransfer.ManagerState.UPLOADED);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    closeStreams();
                    listener.onResult(TransferTask2.this, resumed, null, SegmentedTransfer.ManagerState.UPLOAD_READ_WRITE_ERROR);
                }
            }
        }).start();
    }
    
    // MAKR: - Nested Classes
    public static class ContentInfo
    {
        public String contentType 	= null;
        public long contentLength	= -1;
        public long sizeAll			= -1;
        public long rangeStartValue = -1;
        public long rangeEndValue	= -1;
        
        /**
         * Reads Content-Type, Content-Length and Content-Range; missing headers leave their fields
         * at null or -1, and a malformed number throws NumberFormatException.
         */
        public ContentInfo(HttpResponse response)
        {
            Header contentTypeHeader	= response.getFirstHeader("Content-Type");
            Header contentLengthHeader	= response.getFirstHeader("Content-Length");
            Header contentRangeHeader	= response.getFirstHeader("Content-Range");
            
            if (contentTypeHeader != null)
                contentType = contentTypeHeader.getValue();
            if (contentLengthHeader != null)
                contentLength = Long.parseLong(contentLengthHeader.getValue());
            if (contentRangeHeader != null)
            {
                // For bytes 359390-511029/511030, sizeAll is 511030, rangeStartValue 359390 and
                // rangeEndValue 511029.
                String[] contentRangeString = contentRangeHeader.getValue().split("/");		// bytes 359390-511029/511030
                String[] rangeString		= contentRangeString[0].replace("bytes ", "").split("-");
                sizeAll 		= Long.parseLong(contentRangeString[1]);
                rangeStartValue	= Long.parseLong(rangeString[0]);
                rangeEndValue	= Long.parseLong(rangeString[1]);
            }
            else
            {
                // Without Content-Range the response is taken as the whole resource, so sizeAll
                // equals contentLength.
                sizeAll = contentLength;
            }
        }
		
		public String toString()
		{
			return "contentType: " + contentType + ", contentLength: " + contentLength + ", sizeAll: " + sizeAll
					+ ", start: " + rangeStartValue + ", end: " + rangeEndValue;
		}
    }
    
    // MARK: - Public Methods
    //
    // MARK: - (ContentInfo) startDownload
    //
    public ContentInfo startDownload(URL url, File file, int timeout, long startOffset, long rangeStart, long rangeEnd, String expectedContentType)
    {
        // bytesTransferred starts at startOffset because a resumed download counts the bytes
        // already in the file.
        bytesTransferred 			= startOffset;
        state 						= SegmentedTransfer.ManagerState.DOWNLOADING;
        this.url 					= url;
        this.file 					= file;
        this.timeout 				= timeout;
        this.startOffset 			= startOffset;
        this.rangeStart 			= rangeStart;
        this.rangeEnd 				= rangeEnd;
        this.expectedContentType 	= expectedContentType;
        
        try
        {
            // If the file cannot be opened, the listener gets DOWNLOAD_FILE_CREATE_FAIL and no
            // request is sent.
            outputFile = new RandomAccessFile(file, "rw");
        }
        catch (IOException e)
		{
            e.printStackTrace();
            closeStreams();
            listener.onResult(this, false, null, SegmentedTransfer.ManagerState.DOWNLOAD_FILE_CREATE_FAIL);
            return null;
        }
        int statusCode;
        try
        {
            request = new HttpGet(url.toURI());
            // A Range header is sent only when rangeEnd is not -1. For rangeStart 1000,
            // startOffset 200 and rangeEnd 1999 it is bytes=1200-1999.
            if (rangeEnd != -1)
            {
                Header rangeHeader = new BasicHeader("Range", "bytes=" + (rangeStart + startOffset) + "-" + rangeEnd);
                request.addHeader(rangeHeader);
            }
            BasicHttpParams params		= new BasicHttpParams();
            DefaultHttpClient client	= new DefaultHttpClient(params);
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            
            HttpResponse response			= client.execute(request);
            responseStream 					= response.getEntity().getContent();
            StatusLine status 				= response.getStatusLine();
            statusCode 						= status.getStatusCode();
            // Any 2xx status is accepted; a null expectedContentType skips the content-type match.
            if (statusCode >= 200 && statusCode < 300)
            {
                ContentInfo info = new ContentInfo(response);
                if (expectedContentType == null || expectedContentType.equals(info.contentType)) 	// 增加 Content-Type 檢查
                {
                    totalLength = info.contentLength;
                    // A partial reply makes contentLength smaller than sizeAll, so writing resumes
                    // at rangeStart plus startOffset. A full reply restarts from file position 0
                    // and resets the counter.
                    if (info.contentLength != info.sizeAll)		// resume
                    {
                        resumed = true;
                        downloadFrom(rangeStart + startOffset);
                    }
                    else
				    {
					    bytesTransferred = 0;
                        resumed = false;
                        downloadFrom(0);
                    }
                    return info;
                }
            }
        }
		catch (IOException | URISyntaxException e)
		{
            e.printStackTrace();
            closeStreams();
            
            // ConnectTimeoutException is an IOException, so it must be tested here to report a
            // timeout instead of a read or write error.
            if (e instanceof ConnectTimeoutException)
                listener.onResult(this, false, null, SegmentedTransfer.ManagerState.DOWNLOAD_TIMEOUT);
            else
                listener.onResult(this, false, null, SegmentedTransfer.ManagerState.DOWNLOAD_READ_WRITE_ERROR);
            return null;
        }
        
        // Reached for a non-2xx status or a content-type mismatch; a 404 reports
        // DOWNLOAD_SOURCE_NOT_FOUND, and everything else, including a mismatched 2xx, reports
        // DOWNLOAD_READ_WRITE_ERROR.
        closeStreams();
        
        if (statusCode == HttpStatus.SC_NOT_FOUND)
            listener.onResult(this, false, null, SegmentedTransfer.ManagerState.DOWNLOAD_SOURCE_NOT_FOUND);
        else
            listener.onResult(this, false, null, SegmentedTransfer.ManagerState.DOWNLOAD_READ_WRITE_ERROR);
        return null;
    }
    
    //
    // MARK: - (ContentInfo) startUpload
    //
    public ContentInfo startUpload(URL url, final ArrayList<SegmentedTransfer.FormField> body, int timeout)
    {
        // Upload progress always starts at zero; uploads are never resumed.
        bytesTransferred 	= 0;
        state 				= SegmentedTransfer.ManagerState.UPLOADING;
        this.url			= url;
        this.timeout		= timeout;
        try
        {
            // This local request shadows the field, so closeStreams does not abort the POST.
            HttpPost request = new HttpPost(url.toURI());
            BasicHttpParams params		= new BasicHttpParams();
            final DefaultHttpClient client	= new DefaultHttpClient(params);
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            
            final ArrayList<Part> entities	= new ArrayList<>();
            
            // A null body sends an empty multipart entity.
            if (body != null)
			{
                totalLength = 0;
                for (SegmentedTransfer.FormField item: body)
				{
                    switch (item.type)
					{
                        case HTTP_BODY_STRING:
                            Part stringPart = new StringPart(item.name, item.value);
                            entities.add(stringPart);
                            break;
                        case HTTP_BODY_FILE:
                            // A missing file stops the whole upload before any request is sent.
                            if (item.file.exists() == false)
							{
                                closeStreams();
                                listener.onResult(this, false, null, SegmentedTransfer.ManagerState.UPLOAD_SOURCE_NOT_FOUND);
                                return null;
                            }
                            totalLength += item.file.length();
                            // The overridden sendData streams the file in 4096-byte chunks so that
                            // progress is counted and a stop can cut the upload short.
                            Part filePart = new FilePart(item.name, item.label, item.file)
							{
                                protected void sendData(OutputStream out) throws IOException
								{
                                    FilePartSource source = new FilePartSource(item.label, item.file);
                                    byte buffer[] = new byte[4096];
                                    int len = 0;
                                    InputStream instream = source.createInputStream();
                                    try
									{
                                        while (!stopRequested && (len = instream.read(buffer)) >= 0)
										{
                                            out.write(buffer, 0, len);
                                            bytesTransferred += len;
                                        }
                                        // On stop the connection manager is shut down, ending the
                                        // request mid-body.
                                        if (stopRequested)
                                            client.getConnectionManager().shutdown();
                                    } finally {
                                        instream.close();
                                    }
                                }
                            };
                            // File parts are inserted at the front, so files precede string fields
                            // and appear in reverse order among themselves. For fields s1, f1, f2
                            // the order becomes f2, f1, s1.
                            entities.add(0, filePart);
                            break;
                    }
                }
            }
            
            Part[] newParts = new Part[entities.size()];
            newParts		= entities.toArray(newParts);
            MultipartEntity requestEntity = new MultipartEntity(newParts);
            request.setEntity(requestEntity);
            HttpResponse response	= client.execute(request);
            responseStream			= response.getEntity().getContent();
            StatusLine status 		= response.getStatusLine();
            int statusCode 			= status.getStatusCode();
            // Only 200, 201 and 202 count as success.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_ACCEPTED)
			{
                ContentInfo info	= new ContentInfo(response);
                // totalLength is replaced by the reply's Content-Length, discarding the summed
                // file sizes.
                totalLength			= info.contentLength;
                resumed				= false;
                readUploadBody();
                return info;
            }
        }
		catch (IllegalStateException e)
		{
            // An IllegalStateException from building or executing the request is reported as
            // UPLOAD_STOP.
            closeStreams();
            listener.onResult(this, false, null, SegmentedTransfer.ManagerState.UPLOAD_STOP);
            return null;
        }
		catch (IOException | URISyntaxException e)
		{
            e.printStackTrace();
            closeStreams();
            
            // A connection timeout reports UPLOAD_TIMEOUT; other IOExceptions fall through to the
            // generic error below.
            if (e instanceof ConnectTimeoutException)
            {
                listener.onResult(this, false, null, SegmentedTransfer.ManagerState.UPLOAD_TIMEOUT);
                return null;
            }
        }
        
        // Reached for an unaccepted status or a non-timeout IOException; both report
        // UPLOAD_READ_WRITE_ERROR.
        closeStreams();
        
        listener.onResult(this, false, null, SegmentedTransfer.ManagerState.UPLOAD_READ_WRITE_ERROR);
        return null;
    }
    
    //
    // MARK: - (void) restartDownload
    //
    public void restartDownload()
    {
        // Restarting runs on a new thread because startDownload blocks until the response headers
        // arrive.
        new Thread(new Runnable()
        {
            public void run()
            {
                // Only runs when state is DOWNLOAD_SOURCE_NOT_FOUND. This class never assigns that
                // value itself, so the caller must set state to it first; startDownload then
                // replays the arguments from the last call.
                if (state == SegmentedTransfer.ManagerState.DOWNLOAD_SOURCE_NOT_FOUND)
                    startDownload(url, file, timeout, startOffset, rangeStart, rangeEnd, expectedContentType);
            }
        }).start();
    }
    
    //
    // MARK: - (void) stop
    //
    public void stop()
    {
        // Only the copy loops and the upload sender see this flag; a transfer still waiting for
        // response headers is not interrupted.
        stopRequested = true;
    }
}
