/*
 * Holds one public cancelled flag, false until a holder sets it.
 */
package com.zenlavik.ait.control;

public class CallState {
	public boolean cancelled = false;
}
