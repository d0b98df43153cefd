package com.belrato.core;

/**
 * Generic callback taking any number of parameters.
 */
public interface ICallback {
	
	/**
	 * Call.
	 *
	 * @param _params the _params
	 */
	public void call(Object... _params);
}
