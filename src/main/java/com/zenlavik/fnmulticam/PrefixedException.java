/*
 * Unchecked exception whose message joins prefix and message with a colon and a space, e.g. "Cam"
 * and "busy" give "Cam: busy".
 */
package com.zenlavik.fnmulticam;

public class PrefixedException extends RuntimeException
{

    public PrefixedException(String prefix, String message)
    {
        super(prefix + ": " + message);
    }

}
