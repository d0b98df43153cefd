package com.belrato.core;

import com.belrato.jsonrpc.JSONRPCException;

/**
 * Callback receiving the result or the error of an asynchronous call.
 *
 * @param <E> the element type
 */
public interface IAsyncCallback<E> 
{
	/**
	 * Success.
	 *
	 * @param _response the _response
	 */
	public void success(E _response);
	
	/**
	 * Error.
	 *
	 * @param _err the _err
	 */
	public void error(JSONRPCException _err);
}
