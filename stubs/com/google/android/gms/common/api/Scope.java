// Stands in for Play services' Scope: an OAuth scope asked for at sign-in (the stand-in grants every scope).
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped, while Play services' Scope keeps it.
     */
    public Scope(String uri) {
    }
}
