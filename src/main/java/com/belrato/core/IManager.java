/*
 * Exposes a device identifier and a login hash, with a presence check.
 */
package com.belrato.core;

public interface IManager {
	public String getDeviceID();
	public String getLoginHash();
	public Boolean hasLoginHash();
}
