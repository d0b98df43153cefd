/*
 * Handles a read-message link: it takes the identifier captured from the URL and fetches that
 * received message from the web service in a background task. On success it opens the
 * received-message detail screen with the message; on failure it shows an error dialog. In either
 * outcome, a NotificationActivity used as the context is finished.
 */
package com.pelsavan.wideovox.router.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.router.core.BaseRoute;
import com.pelsavan.wideovox.ui.activity.MessageDetailReceivedActivity;
import com.pelsavan.wideovox.ui.activity.NotificationActivity;
import com.pelsavan.wideovox.webservice.MessageService;

public class MessageReadRoute extends BaseRoute {
		
	@Override
	public void process(final Context context) {

		final String identifier = this.getProperty("identifier");

		// Without an identifier property nothing is fetched or shown.
		if(identifier != null) {

			CallbackAsyncTask<Void, Void, Message> task = new CallbackAsyncTask<Void, Void, Message>(context, new IWebServiceCallback<Void,Message>(){

				@Override
				public Message run(Void... _nothing) throws JSONRPCException {
					return MessageService.getInstance().getMessagesReceivedDetail(identifier);
				}

				@Override
				public void success(Message result) {
					Intent intent = new Intent(context, MessageDetailReceivedActivity.class);
					intent.putExtra("mixed",new Mixed(result));
					// The context may not be an Activity, and starting an activity from a
					// non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

					//finish NotificationActivity if exists
					if(context instanceof NotificationActivity){
						((NotificationActivity)context).finish();
					}
				}

				@Override
				public void error(JSONRPCException e) {
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setTitle("WideoVox");
					b.setMessage(e.getLocalizedMessage());
					// Not cancelable, so the OK button is the only way to close the dialog, and
					// the NotificationActivity is only finished through it.
					b.setCancelable(false);
					b.setNeutralButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(context instanceof NotificationActivity){
								((NotificationActivity)context).finish();
							}
						}
					});
					AlertDialog ad = b.create();
					ad.show();
				}

			}, false, false);

			
			task.execute();
		}
		
	}
	
}
