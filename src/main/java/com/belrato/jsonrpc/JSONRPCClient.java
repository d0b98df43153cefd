package com.belrato.jsonrpc;

import com.belrato.core.IManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON-RPC clients: typed calls over doRequest, which sends one request and returns its result.
 */
public abstract class JSONRPCClient {

	/** Gives the device id and login hash sent with every request */
	protected static IManager manager;

	public static void setManager(IManager _manager) {
		manager = _manager;
	}

	/** Sends the request and returns its "result" as parsed (JSONObject.NULL for a JSON null) */
	protected abstract Object doRequest(String _method, JSONArray _params) throws JSONRPCException;

	/** Params as JSON: null -> JSON null, collections and arrays -> JSONArray, others as they are */
	protected JSONArray toJSONParams(Object... _params) throws JSONRPCException {
		JSONArray array = new JSONArray();
		if (_params == null) return array;
		try {
			for (Object param : _params) {
				if (param == null) {
					array.put(JSONObject.NULL);
				} else if (param instanceof java.util.Collection) {
					array.put(new JSONArray((java.util.Collection) param));
				} else if (param.getClass().isArray()) {
					array.put(new JSONArray(param));
				} else {
					array.put(param);
				}
			}
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid request parameters: " + e.getMessage(), -10, e);
		}
		return array;
	}

	private Object result(String _method, Object... _params) throws JSONRPCException {
		Object result = doRequest(_method, toJSONParams(_params));
		return JSONObject.NULL.equals(result) ? null : result;
	}

	/** Converts a non-null result with org.json's rules, e.g. "12" to 12 */
	private JSONArray wrap(String _method, Object _result) throws JSONRPCException {
		if (_result == null) {
			throw new JSONRPCException("Empty result for " + _method, 15);
		}
		return new JSONArray().put(_result);
	}

	private JSONRPCException badType(String _method, JSONException _e) {
		return new JSONRPCException("Unexpected result for " + _method + ": " + _e.getMessage(), 15, _e);
	}

	public Object call(String _method, Object... _params) throws JSONRPCException {
		return result(_method, _params);
	}

	public JSONObject callJSONObject(String _method, Object... _params) throws JSONRPCException {
		Object result = result(_method, _params);
		if (result == null || result instanceof JSONObject) return (JSONObject) result;
		throw new JSONRPCException("Unexpected result for " + _method + ": not an object", 15);
	}

	public JSONArray callJSONArray(String _method, Object... _params) throws JSONRPCException {
		Object result = result(_method, _params);
		if (result == null || result instanceof JSONArray) return (JSONArray) result;
		throw new JSONRPCException("Unexpected result for " + _method + ": not an array", 15);
	}

	public String callString(String _method, Object... _params) throws JSONRPCException {
		Object result = result(_method, _params);
		return result == null ? null : result.toString();
	}

	public boolean callBoolean(String _method, Object... _params) throws JSONRPCException {
		try {
			return wrap(_method, result(_method, _params)).getBoolean(0);
		} catch (JSONException e) {
			throw badType(_method, e);
		}
	}

	public int callInt(String _method, Object... _params) throws JSONRPCException {
		try {
			return wrap(_method, result(_method, _params)).getInt(0);
		} catch (JSONException e) {
			throw badType(_method, e);
		}
	}

	public double callDouble(String _method, Object... _params) throws JSONRPCException {
		try {
			return wrap(_method, result(_method, _params)).getDouble(0);
		} catch (JSONException e) {
			throw badType(_method, e);
		}
	}
}
