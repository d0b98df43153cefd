// Replacement for the upload library com.alexbbb.uploadservice (not served here): posts one file and its text
// parameters as multipart/form-data, shows a notification and broadcasts the progress and the outcome.
package com.alexbbb.uploadservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class UploadService extends IntentService {
	public static final String BROADCAST_ACTION = "com.alexbbb.uploadservice.broadcast.status";
	public static final String STATUS = "status";
	public static final int STATUS_IN_PROGRESS = 1;
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_ERROR = 3;
	public static final String PROGRESS = "progress";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String SERVER_RESPONSE_CODE = "serverResponseCode";
	public static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";
	public static final String RESPONSE_BODY = "responseBody";

	private static final String TAG = "UploadService";
	private static final int NOTIFICATION_ID = 1234;

	private volatile boolean stopped = false;
	private volatile HttpURLConnection connection = null;
	private NotificationManager notificationManager;
	private Notification.Builder notification;

	public UploadService() {
		super(TAG);
	}

	/**
	 * Starts the upload; stopService with the returned intent aborts it
	 */
	public static Intent startUpload(UploadRequest _request) {
		// Nothing in the request is checked here; the library's startUpload first validates it and
		// throws IllegalArgumentException, for example for an empty URL or no file.
		Intent intent = new Intent(_request.context, UploadService.class);
		intent.putExtra("url", _request.url);
		intent.putExtra("filePath", _request.filePath);
		intent.putExtra("fileParameterName", _request.fileParameterName);
		intent.putExtra("fileName", _request.fileName);
		intent.putExtra("contentType", _request.contentType);
		intent.putStringArrayListExtra("parameterNames", _request.parameterNames);
		intent.putStringArrayListExtra("parameterValues", _request.parameterValues);
		intent.putExtra("notificationIcon", _request.notificationIcon);
		intent.putExtra("notificationTitle", _request.notificationTitle);
		intent.putExtra("notificationMessage", _request.notificationMessage);
		intent.putExtra("notificationCompleted", _request.notificationCompleted);
		intent.putExtra("notificationError", _request.notificationError);
		intent.putExtra("notificationAutoClearOnSuccess", _request.notificationAutoClearOnSuccess);
		_request.context.startService(intent);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent == null) {
			return;
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification.Builder(this)
				.setSmallIcon(_intent.getIntExtra("notificationIcon", android.R.drawable.ic_menu_upload))
				.setContentTitle(_intent.getStringExtra("notificationTitle"))
				.setContentText(_intent.getStringExtra("notificationMessage"))
				.setOngoing(true)
				.setProgress(100, 0, false);
		notificationManager.notify(NOTIFICATION_ID, notification.build());

		try {
			upload(_intent);
		} catch (Exception e) {
			if (!stopped) {
				showEnd(_intent.getStringExtra("notificationError"), false);
				Intent status = new Intent(BROADCAST_ACTION);
				status.putExtra(STATUS, STATUS_ERROR);
				status.putExtra(ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
				sendBroadcast(status);
			}
		}
		if (stopped) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Aborts a running upload; no outcome is broadcast after this
	 */
	@Override
	public void onDestroy() {
		stopped = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
		super.onDestroy();
	}

	private void upload(Intent _intent) throws IOException {
		String boundary = "-----UploadService" + System.currentTimeMillis();
		ArrayList<String> names = _intent.getStringArrayListExtra("parameterNames");
		ArrayList<String> values = _intent.getStringArrayListExtra("parameterValues");
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			head.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append("\"\r\n\r\n")
					.append(values.get(i)).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(_intent.getStringExtra("fileParameterName"))
				.append("\"; filename=\"").append(_intent.getStringExtra("fileName")).append("\"\r\n")
				.append("Content-Type: ").append(_intent.getStringExtra("contentType")).append("\r\n\r\n");
		byte[] headBytes = head.toString().getBytes("UTF-8");
		byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		File file = new File(_intent.getStringExtra("filePath"));
		long total = headBytes.length + file.length() + tailBytes.length;

		InputStream in = new FileInputStream(file);
		HttpURLConnection conn = (HttpURLConnection) new URL(_intent.getStringExtra("url")).openConnection();
		connection = conn;
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);

			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			long sent = headBytes.length;
			int lastProgress = -1;
			byte[] buffer = new byte[8192];
			int n;
			while (!stopped && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				sent += n;
				int progress = (int) (sent * 100 / total);
				if (progress != lastProgress) {
					lastProgress = progress;
					showProgress(progress);
				}
			}
			if (stopped) {
				return;
			}
			out.write(tailBytes);
			out.close();
			showProgress(100);

			int code = conn.getResponseCode();
			String responseMessage = conn.getResponseMessage();
			InputStream bodyIn = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (bodyIn != null) {
				while ((n = bodyIn.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				bodyIn.close();
			}
			if (stopped) {
				return;
			}
			showEnd(_intent.getStringExtra("notificationCompleted"), _intent.getBooleanExtra("notificationAutoClearOnSuccess", false));
			Intent status = new Intent(BROADCAST_ACTION);
			status.putExtra(STATUS, STATUS_COMPLETED);
			status.putExtra(SERVER_RESPONSE_CODE, code);
			status.putExtra(SERVER_RESPONSE_MESSAGE, responseMessage);
			status.putExtra(RESPONSE_BODY, body.toString("UTF-8"));
			sendBroadcast(status);
		} finally {
			in.close();
			conn.disconnect();
			connection = null;
		}
	}

	private void showProgress(int _progress) {
		notification.setProgress(100, _progress, false);
		notificationManager.notify(NOTIFICATION_ID, notification.build());
		Intent status = new Intent(BROADCAST_ACTION);
		status.putExtra(STATUS, STATUS_IN_PROGRESS);
		status.putExtra(PROGRESS, _progress);
		sendBroadcast(status);
	}

	private void showEnd(String _text, boolean _clear) {
		if (_clear) {
			notificationManager.cancel(NOTIFICATION_ID);
			return;
		}
		notification.setContentText(_text).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
		notificationManager.notify(NOTIFICATION_ID, notification.build());
	}
}
