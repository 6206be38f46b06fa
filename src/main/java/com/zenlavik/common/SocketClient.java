/*
 * Wraps one TCP socket. connect opens it on a background thread and waits for the result up to a
 * timeout. A reader thread then passes incoming bytes to the DataListener, and send writes
 * synchronously. closeStreams tears everything down and resets port to 0, so getPort returns the
 * connected port or 0. It calls the DisconnectListener only for a remote close or a socket error,
 * never for an explicit disconnect(). Both listeners run on the reader thread.
 */
package com.zenlavik.common;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {
    public interface DataListener {
        void onData(byte[] data, int offset, int length);
    }
    public interface DisconnectListener {
        void onDisconnected();
    }

    private OutputStream output;
    private InputStream input;
    private Socket socket;
    private int port;
    private boolean connected;
    private DataListener dataListener;
    private DisconnectListener disconnectListener;

    /**
     * The disconnected flag decides whether the listener is told.
     */
    private synchronized void closeStreams(boolean disconnected) {
        connected = false;
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        port = 0;
        if (disconnected) {
            if (disconnectListener != null) {
                disconnectListener.onDisconnected();
            }
        }
    }

    /**
     * Reads until closeStreams sets input to null. A listener must use the data before returning,
     * because the same array is reused when the read did not fill it.
     */
    private void startReader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int bufferSize = 4096;
                    byte[] buffer = new byte[bufferSize];
                    while (input != null) {
                        int bytesInBuf = input.read(buffer, 0, buffer.length);
                        if (bytesInBuf > 0) {
                            if (dataListener != null)
                                dataListener.onData(buffer, 0, bytesInBuf);
                            // A read that fills the buffer grows it by 4096 for the next read; for
                            // example, a full 4096-byte read leads to an 8192-byte buffer.
                            if (bytesInBuf >= bufferSize) {
                                bufferSize += 4096;
                                buffer = new byte[bufferSize];
                            }
                        } else {
                            // A read of -1 means end of stream. Passing connected means the
                            // listener is told only if the socket was still marked connected.
                            closeStreams(connected);
                        }
                    }
                } catch (IOException ex) {
                    // A SocketException, which is also what an explicit close causes, shuts down
                    // the streams. Other I/O errors end the reader thread and leave the socket
                    // open.
                    if (ex instanceof SocketException) {
                        closeStreams(connected);
                    } else {
                        ex.printStackTrace();
                    }
                }
            }
        }).
                start();
    }

    public void disconnect() {
        closeStreams(false);
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    /**
     * timeout is passed to SyncLatch.awaitTimeout, which waits that many milliseconds; 0 waits
     * indefinitely.
     */
    public boolean connect(final String host, final int port, final int timeout) {
        boolean success = false;
        final SyncLatch sync = new SyncLatch();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket(host, port);
                    // If the caller has already stopped waiting, the late connection is closed
                    // rather than kept.
                    if (!sync.isNotified()) {
                        output = socket.getOutputStream();
                        input = socket.getInputStream();
                        SocketClient.this.port = port;
                        connected = true;

                        startReader();

                        sync.succeed();
                    } else {
                        disconnect();
                    }
                } catch (IOException ex) {
                    // This disconnect does not notify any listener. The latch fails only if the
                    // caller is still waiting.
                    disconnect();
                    if (!sync.isNotified())
                        sync.fail();
                }
            }
        }
        ).
                start();

        sync.awaitTimeout(timeout);

        if (sync.isSucceeded()) {
            success = true;
        } else if (sync.isTimedOut()) {
            Log.w("FNSocket", "failed to connect to " + host + " (port " + port + ") timeout (" + timeout + " sec)");
        } else {
            Log.w("FNSocket", "failed to connect to " + host + " (port " + port + ")");
        }

        return success;
    }

    /**
     * Returns false when there is no open connection or the write fails. Each call flushes at
     * once.
     */
    public boolean send(byte[] data, int offset, int length) {
        boolean success = false;
        if (output != null) {
            try {
                output.write(data, offset, length);
                output.flush();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    public int getPort() {
        return port;
    }
}
