/*
 * Root screen of the message tab with three buttons: create a message, list sent messages and list
 * received messages. Each button builds an Intent for its screen and passes it to the
 * MessageActivityGroup singleton's startChildActivity instead of calling startActivity, under a
 * tag equal to the target class name.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;

/**
 * Root of the message tab: new message, sent messages, received messages
 */
public class MessageActivity extends BaseActivity {

	private Button createButton = null;

	private Button sentButton = null;

	private Button receivedButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_message);
		// The title comes from a string resource, unlike the web screen, which reads it from an
		// intent extra.
		activityTitle = getString(R.string.title_message);
		// Init Interface
		initUI(_savedInstanceState);
	}

	/**
	 * Initialize Interface
	 * 
	 * @param _savedInstanceState
	 */
	private void initUI(Bundle _savedInstanceState) {
		createButton = (Button) findViewById(R.id.button_message_create);
		sentButton = (Button) findViewById(R.id.button_message_list_sent);
		receivedButton = (Button) findViewById(R.id.button_message_list_received);

		// The tag string passed with each intent is the simple name of the started class; keep the
		// two in step when adding a button.
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(MessageActivity.this, MessageCreateActivity.class);
				MessageActivityGroup.getInstance().startChildActivity("MessageCreateActivity", intent);
			}
		});

		sentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(MessageActivity.this, MessageListSentActivity.class);
				MessageActivityGroup.getInstance().startChildActivity("MessageListSentActivity", intent);
			}
		});

		receivedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(MessageActivity.this, MessageListReceivedActivity.class);
				MessageActivityGroup.getInstance().startChildActivity("MessageListReceivedActivity", intent);
			}
		});
	}

}
