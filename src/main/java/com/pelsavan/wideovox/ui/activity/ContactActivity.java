/*
 * Contact menu with three buttons, each starting a child activity inside the ContactActivityGroup
 * singleton rather than a standalone activity. The people and group buttons open the same
 * ContactListActivity under the same child id, differing only in the "type" extra, CONTACT or
 * GROUP. The import button opens ContactImportActivity.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.ui.activityGroup.ContactActivityGroup;

public class ContactActivity extends BaseActivity {

	private Button peopleButton = null;

	private Button groupButton = null;

	private Button importButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_contact);
		activityTitle = getString(R.string.title_contact);
		// Init Interface
		initUI(_savedInstanceState);
	}

	/**
	 * Initialize Interface
	 * 
	 * @param _savedInstanceState
	 */
	private void initUI(Bundle _savedInstanceState) {
		// Views come from the layout set in onCreate, so initUI must run after setContentView.
		peopleButton = (Button) findViewById(R.id.button_contact_list_people);
		groupButton = (Button) findViewById(R.id.button_contact_list_group);
		importButton = (Button) findViewById(R.id.button_contact_import);

		peopleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(ContactActivity.this, ContactListActivity.class);
				intent.putExtra("type", Mixed.TYPE.CONTACT);
				// Both list buttons use the id "ContactListActivity"; the "type" extra alone tells
				// the two launches apart.
				ContactActivityGroup.getInstance().startChildActivity("ContactListActivity", intent);
			}
		});

		groupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(ContactActivity.this, ContactListActivity.class);
				intent.putExtra("type", Mixed.TYPE.GROUP);
				ContactActivityGroup.getInstance().startChildActivity("ContactListActivity", intent);
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(ContactActivity.this, ContactImportActivity.class);
				ContactActivityGroup.getInstance().startChildActivity("ContactImportActivity", intent);
			}
		});
	}

}
