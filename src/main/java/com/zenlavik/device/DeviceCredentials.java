/*
 * Immutable holder for a device's MAC, uid and password; the constructor rejects any null
 * argument, so every instance has all three set.
 */
package com.zenlavik.device;

public class DeviceCredentials
{
    public final String mac;
    public final String uid;
    public final String password;

    public DeviceCredentials(String mac, String uid, String password)
    {
        if (mac == null) {
            throw new IllegalArgumentException("mac == null");
        } else if (uid == null) {
            throw new IllegalArgumentException("uid == null");
        } else if (password == null) {
            throw new IllegalArgumentException("password == null");
        } else {
            // The MAC is stored upper-cased, so "ab:cd" becomes "AB:CD".
            this.mac = mac.toUpperCase();
            this.uid = uid;
            this.password = password;
        }
    }

    @Override
    public String toString() {
    	// An empty password is left out of the string; any other password appears in plain text.
    	if (password == null || password.equals("")) {
    		return "[mac: " + mac + ", uid: " + uid + "]";
    	}
        return "[mac: " + mac + ", uid: " + uid + ", password: " + password + "]";
    }
}
