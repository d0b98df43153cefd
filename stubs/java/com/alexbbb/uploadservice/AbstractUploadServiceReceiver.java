// Replacement for the upload library com.alexbbb.uploadservice (not served here): decodes UploadService's
// status broadcasts.
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context _context, Intent _intent) {
		if (_intent == null || !UploadService.BROADCAST_ACTION.equals(_intent.getAction())) {
			return;
		}
		switch (_intent.getIntExtra(UploadService.STATUS, 0)) {
			case UploadService.STATUS_IN_PROGRESS:
				onProgress(_intent.getIntExtra(UploadService.PROGRESS, 0));
				break;
			case UploadService.STATUS_ERROR:
				onError(new Exception(_intent.getStringExtra(UploadService.ERROR_MESSAGE)));
				break;
			case UploadService.STATUS_COMPLETED:
				onCompleted(_intent.getIntExtra(UploadService.SERVER_RESPONSE_CODE, 0),
						_intent.getStringExtra(UploadService.SERVER_RESPONSE_MESSAGE),
						_intent.getStringExtra(UploadService.RESPONSE_BODY));
				break;
			default:
				break;
		}
	}

	/**
	 * Progress percentage, 0 to 100
	 */
	public abstract void onProgress(int _progress);

	public abstract void onError(Exception _exception);

	/**
	 * The upload ended; _responseBody is the server's answer (never null)
	 */
	public abstract void onCompleted(int _serverResponseCode, String _serverResponseMessage, String _responseBody);
}
