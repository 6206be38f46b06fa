/*
 * Moves one file in either direction over a SocketClient connection and reports progress to a
 * ProgressListener on the main thread. The caller calls prepareDownload or prepareUpload, then
 * start(), which connects and opens the file, then setSizeLimit(), which actually begins the
 * transfer. For an upload it starts the sender thread; for a download it starts progress polling
 * while dataHandler writes the incoming bytes. A stop comes from stopAfter or from a socket
 * disconnect. A download ends once bytesSeen reaches stopAtBytes after a stop, or once bytesDone
 * reaches sizeLimit. lock guards download writes and stop handling.
 */
package com.zenlavik.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.zenlavik.network.NetworkManager;

public class FileTransfer implements SocketClient.DisconnectListener {
    public enum TransferState {
        IDLE,
        DOWNLOADING,
        DOWNLOADED,
        DOWNLOAD_STOP,
        DOWNLOAD_FILE_CREATE_FAIL,
        DOWNLOAD_READ_WRITE_ERROR,
        DOWNLOAD_SOURCE_NOT_FOUND,
        DOWNLOAD_TIMEOUT,
        UPLOADING,
        UPLOADED,
        UPLOAD_STOP,
        UPLOAD_READ_WRITE_ERROR,
        UPLOAD_SOURCE_NOT_FOUND,
        UPLOAD_TIMEOUT
    };
    
    public interface ProgressListener {
        void onProgress(FileTransfer ft, Object tag, long bytesDone, long total, TransferState state);
    }
    
    private String url;
    private File file;
    private boolean append;
    private int port;
    private int timeoutSec;
    /**
     * Counts bytes written to the file or sent. For an appended download it starts from the
     * existing file length.
     */
    private long bytesDone = 0;    // read and write
    private ProgressListener listener;
    private Object tag;
    private SocketClient client;
    private FileInputStream inStream;
    private FileOutputStream outStream;
    private int direction;          // 0: download; 1: upload
    private final Object lock = new Object();
    /**
     * Set by the prepare methods; until one of them has run, setSizeLimit does nothing.
     */
    private FileTransfer configuredTransfer;
    /**
     * -1 means no limit. Otherwise downloads end once bytesDone reaches this value. It is also the
     * total passed to every progress callback.
     */
    private long sizeLimit = -1;
    private TransferState state = TransferState.IDLE;
    /**
     * Counts every received byte, including those dropped after a stop or past the limit, so that
     * stopAtBytes is measured against what actually arrived.
     */
    private long bytesSeen = 0;
    private long stopAtBytes = -1;  // for DOWNLOAD only, -1: no stop point set
    private boolean stopRequested = false;
    private boolean deleteOnStop = false;
    /**
     * The progress thread. It is non-null while that thread runs, so at most one is started at a
     * time.
     */
    private Thread worker;
    
    public FileTransfer(Context context, SocketClient client, ProgressListener listener) {
        this.client = client;
        this.listener = listener;
    }
    
    /**
     * The values are captured as finals and posted to the main thread, so the listener may see
     * them after the worker has moved on. A null listener receives nothing.
     */
    private void notifyProgress(final long bytesDone, final long total, final TransferState state) {
        if (listener != null) {
            NetworkManager.runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(FileTransfer.this, tag, bytesDone, total, state);
                }
            });
        }
    }
    
    /**
     * Sends the file in 4096-byte chunks and checks stopRequested before each read. A failed send
     * ends the transfer with UPLOAD_READ_WRITE_ERROR. Completion reports UPLOADED, or UPLOAD_STOP
     * if a stop was requested.
     */
    private void startUploadThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startProgressThread();
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while (!stopRequested && (n = inStream.read(buf, 0, buf.length)) != -1) {
                        // Leaving IDLE here lets the progress thread begin reporting. An empty
                        // file never sets this state and goes straight to UPLOADED.
                        state = TransferState.UPLOADING;
                        if (!client.send(buf, 0, n)) {
                            inStream.close();
                            state = TransferState.UPLOAD_READ_WRITE_ERROR;
                            notifyProgress(bytesDone, sizeLimit, state);
                            return;
                        }
                        bytesDone += n;
                    }
                    inStream.close();
                    if (stopRequested) {
                        state = TransferState.UPLOAD_STOP;
                        notifyProgress(bytesDone, sizeLimit, state);
                    } else {
                        state = TransferState.UPLOADED;
                        notifyProgress(bytesDone, sizeLimit, state);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    state = TransferState.UPLOAD_READ_WRITE_ERROR;
                    notifyProgress(bytesDone, sizeLimit, state);
                }
            }
        }).start();
    }
    
    /**
     * Polls every 100 ms. It waits while state is IDLE, reports the current direction's
     * in-progress state, and exits once a stop is requested or a terminal state is reached.
     */
    private void startProgressThread() {
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (state == TransferState.IDLE) {
                                Thread.sleep(100);
                                continue;
                            }
                            if (stopRequested || (state != TransferState.DOWNLOADING && state != TransferState.UPLOADING)) {
                                // Clearing worker lets a later call start a fresh progress thread.
                                worker = null;
                                return;
                            }
                            if (direction == 0)
                                notifyProgress(bytesDone, sizeLimit, TransferState.DOWNLOADING);
                            else if (direction == 1)
                                notifyProgress(bytesDone, sizeLimit, TransferState.UPLOADING);
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
            worker.start();
        }
    }
    
    /**
     * Called on the SocketClient reader thread with incoming bytes. The stop paths also call it
     * with (null, 0, 0) to re-check the end conditions; they do so only after setting
     * stopRequested or when bytesDone has already reached the limit, so the write branch is
     * skipped for those calls.
     */
    private SocketClient.DataListener dataHandler = new SocketClient.DataListener() {
        @Override
        public void onData(byte[] data, int offset, int length) {
            synchronized (lock) {
                // After completion or an error the stream is null, so any late data is ignored.
                if (outStream == null)
                    return;

                state = TransferState.DOWNLOADING;
                bytesSeen += length;
                // After a stop, or once the limit is reached, bytes are still counted in bytesSeen
                // but no longer written.
                if (!stopRequested && (sizeLimit == -1 || bytesDone < sizeLimit)) {
                    try {
                        outStream.write(data, offset, length);
                        bytesDone += length;
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            outStream.close();
                        } catch (IOException ce) {
                            ce.printStackTrace();
                        }
                        outStream = null;
                        state = TransferState.DOWNLOAD_READ_WRITE_ERROR;
                        notifyProgress(bytesDone, sizeLimit, state);
                        return;
                    }
                }

                // Example: stopAfter(false, 10000) when bytesSeen is 6000 stops further writes,
                // and the file closes as DOWNLOAD_STOP once a chunk brings bytesSeen to 10000 or
                // more. With sizeLimit 5000 and bytesDone 4096, a 4096-byte chunk is written
                // whole, bytesDone becomes 8192 and the transfer ends as DOWNLOADED.
                if ((stopRequested && stopAtBytes != -1 && bytesSeen >= stopAtBytes) || (sizeLimit != -1 && bytesDone >= sizeLimit)) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outStream = null;
                    if (stopRequested) {
                        // A stop with delete reports 0 bytes, because the partial file has been
                        // removed.
                        if (deleteOnStop) {
                            file.delete();
                            bytesDone = 0;
                        }
                        state = TransferState.DOWNLOAD_STOP;
                        notifyProgress(bytesDone, sizeLimit, state);
                    } else {
                        state = TransferState.DOWNLOADED;
                        notifyProgress(bytesDone, sizeLimit, state);
                    }
                }
            }
        }
    };
    
    /**
     * Only records the settings; nothing connects until start().
     */
    public FileTransfer prepareUpload(String url, int port, Object tag, File file, int timeoutSec) {
        configuredTransfer = this;
        direction = 1;
        this.url = url;
        this.port = port;
        this.tag = tag;
        this.file = file;
        this.timeoutSec = timeoutSec;
        return this;
    }
    
    /**
     * With append true, the existing content is kept and bytesDone starts from the file's length.
     */
    public FileTransfer prepareDownload(String url, int port, Object tag, File file, boolean append, int timeoutSec) {
        configuredTransfer = this;
        direction = 0;
        this.url = url;
        this.port = port;
        this.tag = tag;
        this.file = file;
        this.append = append;
        this.timeoutSec = timeoutSec;
        return this;
    }
    
    /**
     * Called when SocketClient closes after a remote close or read error. For a download,
     * stopAtBytes is set to what has already arrived, so the immediate re-check closes the file as
     * DOWNLOAD_STOP. For an upload only the flag is set, and the sender stops before its next
     * read.
     */
    @Override
    public void onDisconnected() {
        synchronized (lock) {
            stopRequested = true;
            if (direction == 0) {
                stopAtBytes = bytesSeen;
                dataHandler.onData(null, 0, 0);
            }
        }
    }
    
    /**
     * Starts the transfer after start() has succeeded. If a stop was already requested, it only
     * reports the STOP state with 0 and -1. An appended download that already holds sizeLimit
     * bytes finishes at once as DOWNLOADED.
     */
    public void setSizeLimit(long sizeLimit) {
        if (configuredTransfer != null) {
            this.sizeLimit = sizeLimit;
            if (direction == 0) {
                if (stopRequested) {
                    notifyProgress(0, -1, TransferState.DOWNLOAD_STOP);
                } else if (this.sizeLimit != -1 && bytesDone >= this.sizeLimit) {
                    dataHandler.onData(null, 0, 0);
                } else {
                    startProgressThread();
                }
            } else if (direction == 1) {
                if (stopRequested) {
                    notifyProgress(0, -1, TransferState.UPLOAD_STOP);
                } else {
                    startUploadThread();
                }
            }
        }
    }

    /**
     * For a download, writing stops at once and the file closes when bytesSeen reaches atBytes.
     * With atBytes of -1, the stop condition never closes the file and only reaching sizeLimit
     * does. For an upload, atBytes is ignored.
     */
    public void stopAfter(boolean delete, long atBytes) {
        deleteOnStop = delete;
        synchronized (lock) {
            stopRequested = true;
            if (direction == 0) {
                stopAtBytes = atBytes;
                dataHandler.onData(null, 0, 0);
            }
        }
    }
    
    /**
     * Returns false after reporting a specific failure state. A connection failure is reported as
     * READ_WRITE_ERROR in both directions. An already connected client is reused when its port
     * matches.
     */
    public boolean start() {
        boolean success = false;

        if (direction == 0) {
            if (client.getPort() == port || client.connect(url, port, timeoutSec)) {
                client.setDisconnectListener(this);
                client.setDataListener(dataHandler);
                File folder = file.getParentFile();
                if (folder.exists() || folder.mkdirs()) {
                    // Without append, any old file is removed so the download starts from zero.
                    if (!append && file.exists())
                        file.delete();
                    try {
                        outStream = new FileOutputStream(file, append);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        state = TransferState.DOWNLOAD_READ_WRITE_ERROR;
                        notifyProgress(0, -1, state);
                        return success;
                    }

                    // For an appended download this makes progress and the size limit count the
                    // bytes already on disk.
                    bytesDone = file.length();
                    success = true;
                } else {
                    state = TransferState.DOWNLOAD_FILE_CREATE_FAIL;
                    notifyProgress(0, -1, state);
                }
            } else {
                state = TransferState.DOWNLOAD_READ_WRITE_ERROR;
                notifyProgress(0, -1, state);
            }
        } else if (direction == 1) {
            if (client.getPort() == port || client.connect(url, port, timeoutSec)) {
                client.setDisconnectListener(this);
                if (file.exists()) {
                    try {
                        inStream = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        state = TransferState.UPLOAD_READ_WRITE_ERROR;
                        notifyProgress(0, -1, state);
                        return success;
                    }

                    // Uploads always count from zero, whatever was sent before.
                    bytesDone = 0;
                    success = true;
                } else {
                    state = TransferState.UPLOAD_SOURCE_NOT_FOUND;
                    notifyProgress(0, -1, state);
                }
            } else {
                state = TransferState.UPLOAD_READ_WRITE_ERROR;
                notifyProgress(0, -1, state);
            }
        }
        return success;
    }
}
