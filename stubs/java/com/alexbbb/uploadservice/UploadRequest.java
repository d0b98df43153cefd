// Replacement for the upload library com.alexbbb.uploadservice (not served here): what to upload and where.
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;

public class UploadRequest {
	final Context context;
	final String url;
	String filePath;
	String fileParameterName;
	String fileName;
	String contentType;
	final ArrayList<String> parameterNames = new ArrayList<String>();
	final ArrayList<String> parameterValues = new ArrayList<String>();
	int notificationIcon = android.R.drawable.ic_menu_upload;
	String notificationTitle = "Upload";
	String notificationMessage = "";
	String notificationCompleted = "";
	String notificationError = "";
	boolean notificationAutoClearOnSuccess = false;

	public UploadRequest(Context _context, String _url) {
		context = _context;
		url = _url;
	}

	/**
	 * Sets the file sent as the file part
	 */
	public void addFileToUpload(String _path, String _parameterName, String _fileName, String _contentType) {
		// Each call replaces the earlier file, so only one file is sent; the library's
		// addFileToUpload appends to a list and uploads every added file.
		filePath = _path;
		fileParameterName = _parameterName;
		fileName = _fileName;
		contentType = _contentType;
	}

	/**
	 * Adds a text part
	 */
	public void addParameter(String _name, String _value) {
		parameterNames.add(_name);
		parameterValues.add(_value);
	}

	public void setNotificationConfig(int _icon, String _title, String _message, String _completed, String _error, boolean _autoClearOnSuccess) {
		notificationIcon = _icon;
		notificationTitle = _title;
		notificationMessage = _message;
		notificationCompleted = _completed;
		notificationError = _error;
		notificationAutoClearOnSuccess = _autoClearOnSuccess;
	}
}
