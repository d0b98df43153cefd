// Stand-in for the Facebook SDK 3.x sign-in (com.facebook.Session and the "me" request).
// There is no Facebook on this machine: sign-in fails unless a test has set a user with setTestUser.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

	/**
	 * Receives the signed-in user and the "me" response, or (null, null) on failure
	 */
	public interface UserCallback {
		void onCompleted(GraphUser _user, Response _response);
	}

	private static Map<String, Object> testUser = null;

	/**
	 * Test hook: the next sign-in succeeds with this user
	 */
	public static void setTestUser(String _id, String _firstName, String _lastName, String _email) {
		testUser = new HashMap<String, Object>();
		testUser.put("id", _id);
		testUser.put("first_name", _firstName);
		testUser.put("last_name", _lastName);
		testUser.put("email", _email);
	}

	/**
	 * Test hook: back to no Facebook (sign-in fails)
	 */
	public static void clearTestUser() {
		testUser = null;
	}

	/**
	 * Signs in with the given read permissions and reads the user; the e-mail is only given with the "email" permission
	 */
	public static void openForRead(Activity _activity, List<String> _permissions, UserCallback _callback) {
		// The callback runs before openForRead returns; the Facebook SDK reports sign-in later,
		// after its login activity.
		if (testUser == null) {
			_callback.onCompleted(null, null);
			return;
		}
		final Map<String, Object> properties = new HashMap<String, Object>(testUser);
		if (_permissions == null || !_permissions.contains("email")) {
			properties.remove("email");
		}
		GraphUser user = new GraphUser() {
			@Override
			public Object getProperty(String _propertyName) {
				return properties.get(_propertyName);
			}

			@Override
			public String getId() {
				return (String) properties.get("id");
			}

			@Override
			public String getFirstName() {
				return (String) properties.get("first_name");
			}

			@Override
			public String getLastName() {
				return (String) properties.get("last_name");
			}
		};
		_callback.onCompleted(user, new Response(user));
	}

	/**
	 * Hands on a sign-in activity result; no sign-in activity is ever started here
	 */
	public static boolean onActivityResult(Activity _activity, int _requestCode, int _resultCode, Intent _data) {
		return false;
	}
}
