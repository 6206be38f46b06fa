/*
 * Performs one command and leaves the outcome in its command field, replacing the request with a
 * response or an error message. The mode field picks the transport: HTTP GET of the command text
 * as a URL, a send over a socket connection, or a background thread. The last two block on
 * responseWaiter until it succeeds, fails or times out. cancel, called while execute blocks,
 * releases that wait by failing the latch.
 */
package com.zenlavik.net;

import com.zenlavik.common.HttpClient;
import com.zenlavik.common.Logger;
import com.zenlavik.common.SocketClient;
import com.zenlavik.common.SyncLatch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class CommandTask {
    public Object callbackTarget;
    public CommandMessage command;
    private int mode;
    private int timeoutMillis;
    private SocketClient connection;
    private HttpClient httpClient;
    private SyncLatch responseWaiter = new SyncLatch();

    public CommandTask setup(CommandMessage command, int millisOut) {
        // Resets mode to 0 and clears callbackTarget, so after setup execute takes the HTTP
        // branch.
        this.mode = 0;
        this.command = command;
        this.timeoutMillis = millisOut;
        this.callbackTarget = null;
        return this;
    }

    public void execute() {
        if (mode == 0) {
            try {
                String commandStr_ = command.toString();
                Logger.e("FNCommandTask", "send: " + commandStr_);
                httpClient = new HttpClient();

                // The command's text, either its response text or its map rendering, is parsed as
                // the URL.
                String response_ = httpClient.doRequest(new URL(commandStr_), "GET", null, null, timeoutMillis);
                if (response_ != null) {
                    command = new CommandMessage(response_);
                    if (command.logEnabled) {
                        Logger.e("FNCommandTask", "response: " + command.toString());
                    }
                } else {
                    // A null body becomes code -6, the same code that markNoResponse sets.
                    command = new CommandMessage(-6);
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                // MalformedURLException and SocketTimeoutException are both IOExceptions, so they
                // are tested before the final else, which maps every other I/O failure to -3. A
                // bad URL or argument gives -5 and a timeout gives -4.
                if (e instanceof IllegalArgumentException || e instanceof MalformedURLException) {
                    command = new CommandMessage(-5);
                } else if (e instanceof SocketTimeoutException) {
                    command = new CommandMessage(-4);
                } else {
                    command = new CommandMessage(-3);
                }
            }
        } else if (mode == 1) {
            Logger.e("FNCommandTask", "send: " + command.toString());
            CommandMessage request = command;
            byte[] bytes = request.toBytes();
            boolean success = connection.send(bytes, 0, bytes.length);
            if (success) {
                if (callbackTarget != null) {
                    // wait for the response
                    SyncLatch waiter = null;
                    // Waits again whenever the latch ends unsucceeded with RESET_TIMEOUT as its
                    // result, restarting the full timeout; the field is re-read on each pass.
                    do {
                        waiter = responseWaiter;
                        waiter.awaitTimeout(timeoutMillis);
                    } while (!waiter.isSucceeded()
                            && waiter.getResult() != null
                            && waiter.getResult().equals("RESET_TIMEOUT"));
                    if (waiter.isSucceeded()) {
                        if (command.logEnabled) {
                            Logger.e("FNCommandTask", "response: " + command.toString());
                        }
                    } else if (waiter.isTimedOut()) {
                        command = new CommandMessage(-4);
                    }
                } else {
                    // no response
                    command = new CommandMessage(0);
                    if (command.logEnabled) {
                        Logger.e("FNCommandTask", "response: " + command.toString());
                    }
                }
            } else {
                // A failed socket send gives -3 with an empty parameter array.
                command = new CommandMessage(-3, new Object[0]);
            }
        } else if (mode == 2) {
            Logger.e("FNCommandTask", "send: " + command.toString());
            final CommandMessage request = command;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request is marked as having no response, and the thread releases the
                    // wait itself only when there is no callback target.
                    request.markNoResponse();
                    if (callbackTarget == null) {
                        // no response, finished
                        responseWaiter.succeed();
                    }
                }
            }).start();
            SyncLatch waiter = null;
            // wait for the response
            do {
                waiter = responseWaiter;
                waiter.awaitTimeout(timeoutMillis);
            } while (!waiter.isSucceeded()
                    && waiter.getResult() != null
                    && waiter.getResult().equals("RESET_TIMEOUT"));
            if (waiter.isSucceeded()) {
                if (command.logEnabled) {
                    Logger.e("FNCommandTask", "response: " + command.toString());
                }
            } else if (waiter.isTimedOut()) {
                command = new CommandMessage(-4);
            }
        }
        // Fails loudly if command is still null after the chosen branch.
        if (command == null) {
            throw new RuntimeException("FNCommandTask not define");
        }
    }

    public void cancel() {
        // Set before failing the latch so that a waiter woken this way, which neither succeeded
        // nor timed out, returns -26.
        command = new CommandMessage(-26);
        if (mode == 0) {
            if (httpClient != null) {
                httpClient.disconnect();
            }
        } else if (mode == 1) {
            //noop
        }
        responseWaiter.fail();
    }
}
