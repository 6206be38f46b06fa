/*
 * Carries either an error code with positional parameters or a raw response text, never both.
 * setResult clears the text, and setResponse zeroes the code and the parameters. toMap and
 * toString render the message, and toString prefers the response text.
 */
package com.zenlavik.net;

import java.util.HashMap;

public class CommandMessage {
    public int errorCode;
    private Object[] params;
    private String responseText;
    public boolean logEnabled = true;

    public CommandMessage(int error, Object... args) {
        setResult(error, args);
    }
    public CommandMessage(CommandMessage src) {
        // Shares the source's params array and leaves logEnabled at true rather than copying it.
        errorCode = src.errorCode;
        params = src.params;
        responseText = src.responseText;
    }
    public CommandMessage(String responseText) {
        setResponse(responseText);
    }

    // args are alternating key/value pairs
    public static HashMap<String, Object> buildMap(int error, Object... args) {
        // The error code is stored under errorCode first, so buildMap(0, "a", 1) gives
        // {errorCode=0, a=1}. Each key must be a non-null String or the cast throws, and a key
        // named errorCode overwrites the code.
        HashMap<String, Object> map = new HashMap<>();
        map.put("errorCode", error);
        if (args != null) {
            if (args.length % 2 != 0) throw new IllegalArgumentException("Odd number of arguments");
            String key = null;
            for (int i = 0; i < args.length; i++) {
                Object value = args[i];
                switch (i % 2) {
                case 0:
                    if (value == null) throw new IllegalArgumentException("Null key value");
                    key = (String)value;
                    break;
                case 1:
                    map.put(key, value);
                    break;
                }
            }
        }
        return map;
    }
    protected void setResult(int error, Object... args) {
        this.errorCode = error;
        this.params = args;
        this.responseText = null;
    }
    protected void setResponse(String responseText) {
        this.errorCode = 0;
        this.params = null;
        this.responseText = responseText;
    }
    public byte[] toBytes() {
        // Encodes with the platform default charset; without response text the result is an empty
        // array.
        return (responseText != null) ? responseText.getBytes() : new byte[0];
    }
    public void markNoResponse() {
        errorCode = -6;
        responseText = null;
    }
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = buildMap(errorCode, params);
        // A message built from response text has null params, so its text appears under param.
        if (params == null && responseText != null) { map.put("param", responseText); }
        return map;
    }
    @Override
    public String toString() {
        return (responseText != null) ? responseText : toMap().toString();
    }
}
