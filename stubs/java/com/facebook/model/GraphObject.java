// Stand-in for the Facebook SDK 3.x interface com.facebook.model.GraphObject.
package com.facebook.model;

public interface GraphObject {
	Object getProperty(String _propertyName);
}
