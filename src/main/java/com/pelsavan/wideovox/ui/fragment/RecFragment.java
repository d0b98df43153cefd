/*
 * Inflates a layout with a video and an audio record button and wires each to the matching
 * MediaHelper recording call. Both calls receive the MessageActivityGroup singleton rather than
 * this fragment's activity.
 */
package com.pelsavan.wideovox.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseFragment;
import com.pelsavan.wideovox.core.MediaHelper;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;

public class RecFragment extends BaseFragment {

	// UI
	private ImageButton videoRecButton = null;
	private ImageButton audioRecButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is inflated unattached (false) because the fragment framework adds the returned
		// view to the container itself.
		View fragmentView = inflater.inflate(R.layout.fragment_message_rec, container, false);
		
		initUI(fragmentView);
		
		return fragmentView;
	}

	private void initUI(View fragmentView) {
		
		videoRecButton = (ImageButton)fragmentView.findViewById(R.id.Ibutton_message_create_rec_video);
		audioRecButton = (ImageButton)fragmentView.findViewById(R.id.Ibutton_message_create_rec_audio);
		
		videoRecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The activity group instance, not getActivity(), is what MediaHelper starts the
				// recording from.
				MediaHelper.recordVideo(MessageActivityGroup.getInstance());
			}
		});
		
		audioRecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MediaHelper.recordAudio(MessageActivityGroup.getInstance());
			}
		});
	}

}
