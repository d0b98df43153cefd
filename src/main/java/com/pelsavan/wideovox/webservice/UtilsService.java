/*
 * Client for app-level calls: it fetches the application configuration for this device and
 * registers a device token together with its notification setting.
 */
package com.pelsavan.wideovox.webservice;

import android.os.Build;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.BaseService;
import com.pelsavan.wideovox.model.ApplicationConfiguration;

import org.json.JSONObject;

public class UtilsService extends BaseService {

	
	private static UtilsService	instance	= null;
	private UtilsService()
	{
		this.serviceName = "UtilsService";
	}
	
	public static UtilsService getInstance()
	{
		if (instance == null)
			instance = new UtilsService();
		return (instance);
	}
	
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public ApplicationConfiguration	getAppInfos()	throws JSONRPCException
	{
		// Manufacturer and model are joined by one space, and the OS release gets the prefix
		// "Android ". Both are sent as plain strings.
		String model = Build.MANUFACTURER + " " + Build.MODEL;
		String version = "Android " + Build.VERSION.RELEASE;
		JSONObject result = this.callMethod("getAppInfos", model, version);
		return result != null ? new ApplicationConfiguration(result) : null;
	}
	
	public void	registerDeviceToken(String device_token, Boolean notification_active)	throws JSONRPCException
	{
		// The reply is discarded, so only a thrown exception signals failure.
		this.callMethod("registerDeviceToken", device_token, notification_active);
	}
}
