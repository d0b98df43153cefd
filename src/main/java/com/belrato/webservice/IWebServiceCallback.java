/*
 * Contract for a web-service job: run does the work, and success or error receives its outcome.
 */
package com.belrato.webservice;

import com.belrato.jsonrpc.JSONRPCException;

public interface IWebServiceCallback<P, R> {
    R run(P... p) throws JSONRPCException;
    void success(R result);
    void error(JSONRPCException exc);
}
