/*
 * Empty marker type taken as the filter argument of RemoteDiscovery.discoverWithFilter.
 */
package com.zenlavik.device;

public interface DiscoveryFilter {
}
