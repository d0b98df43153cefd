package com.pelsavan.wideovox.core;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Arrays;

/**
 * Signs the user in with Facebook (asking for the e-mail) and hands the user to a callback
 */
public class FacebookConnect {

	/**
	 * Receives the signed-in user and the response holding the e-mail, or (null, null) on failure or cancel
	 */
	public interface IFacebookConnectCallback {
		void facebookConnectResponse(GraphUser user, Response response);
	}

	private final Activity activity;
	private IFacebookConnectCallback callback = null;

	public FacebookConnect(Activity _activity) {
		this.activity = _activity;
	}

	public void setCallback(IFacebookConnectCallback _callback) {
		this.callback = _callback;
	}

	/**
	 * Starts the sign-in
	 */
	public void connectToFacebook() {
		Session.openForRead(activity, Arrays.asList("email"), new Session.UserCallback() {
			@Override
			public void onCompleted(GraphUser _user, Response _response) {
				if (callback == null) {
					return;
				}
				if (_user != null && _response != null && _response.getGraphObject() != null) {
					callback.facebookConnectResponse(_user, _response);
				} else {
					callback.facebookConnectResponse(null, null);
				}
			}
		});
	}

	/**
	 * Hands a sign-in activity result on to the SDK
	 */
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		Session.onActivityResult(activity, _requestCode, _resultCode, _data);
	}
}
