/*
 * Sends JSON-RPC calls to the configured web-service URI, using method names made from the
 * subclass's serviceName and the given name. callMethodType creates a new client for every call
 * and chooses the typed client call from the requested ResultType. callMethod is the shorthand for
 * calls that return an object.
 */
package com.belrato.webservice;

import com.pelsavan.wideovox.core.Constants;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.jsonrpc.JSONRPCHttpClient;

import org.json.JSONObject;

public abstract class BaseService {

	public enum ResultType {
		JSON_OBJECT,
		BOOLEAN,
		STRING,
		INTEGER,
		DOUBLE,
		ARRAY,
		NONE,
	}
	
    /**
     * Prefix for every remote method name; a subclass must set it, otherwise Java string
     * concatenation sends names such as "null_login".
     */
    protected String serviceName;

    /**
     * The remote method is serviceName + "_" + name, so serviceName "customer" with name "logout"
     * calls "customer_logout"; client failures reach the caller as JSONRPCException.
     */
    public Object callMethodType(String name, ResultType requestType, Object... params) throws JSONRPCException {

        final String uri = Constants.getWebserviceUri(); 
    	
        final JSONRPCHttpClient c = new JSONRPCHttpClient(uri);
        Object result = null;
        
		switch (requestType) {
			case JSON_OBJECT:
				result = c.callJSONObject(serviceName + "_" + name, params);
				break;
	            
			case BOOLEAN:
				result = c.callBoolean(serviceName + "_" + name, params);
				break;
			
			case STRING:
				result = c.callString(serviceName + "_" + name, params);
				break;
				
			case INTEGER:
				result = c.callInt(serviceName + "_" + name, params);
				break;
				
			case DOUBLE:
				result = c.callDouble(serviceName + "_" + name, params);
				break;
				
			case ARRAY:
				result = c.callJSONArray(serviceName + "_" + name, params);
				break;
				
			// NONE, and any value with no case of its own, falls through to the untyped call.
			case NONE:
			default:
				result = c.call(serviceName + "_" + name, params);
		        break;
		}        

    	return result;
    }

    public JSONObject callMethod(String name, Object... params) throws JSONRPCException {
        return (JSONObject) callMethodType(name, ResultType.JSON_OBJECT, params);
    }
}
