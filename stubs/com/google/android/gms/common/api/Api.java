// Stands in for Play services' Api: the handle of a service added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
}
