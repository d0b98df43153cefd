/*
 * Shows a preview of a message's recorded media and opens it in an external player on tap.
 * onCreateView reads the Message from the "message" argument, and initUI works out the media MIME
 * type and starts an asynchronous thumbnail load. Both thumbnail outcomes end in showBitmap, which
 * reveals the preview layout. The MIME type found in initUI is shared with the load callback and
 * the click handler. The load task is cancelled in onDestroyView.
 */
package com.pelsavan.wideovox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrato.core.IAsyncCallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseFragment;
import com.pelsavan.wideovox.core.FileUtils;
import com.pelsavan.wideovox.core.MediaHelper;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.ui.activity.MessageDetailReceivedActivity;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;

import java.io.File;
import java.net.URL;

public class RecPreviewFragment extends BaseFragment {

	/**
	 * Set from the fragment arguments in onCreateView; initUI dereferences it, so it must be
	 * non-null by then.
	 */
	private Message message = null;
	/**
	 * Filled once in initUI, then read by the thumbnail error callback and the preview click
	 * handler.
	 */
	private String fileMime = null;
	
	// Load thumbnail task
	protected AsyncTask<URL, Void, Bitmap> task = null;
	
	// UI
	private RelativeLayout previewLayout = null;
	private ImageView imageViewPreview = null;
	private ImageView imageViewPreviewPlay = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_message_rec_preview, container, false);

		// Precondition: the arguments must carry a Message under the key "message", because initUI
		// reads its record immediately.
		message = (Message)getArguments().get("message");
		
		initUI(fragmentView);
		
		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// the thumbnail's callback must not reach a view that is gone
		if (task != null)
			task.cancel(true);
		super.onDestroyView();
	}

	private void initUI(View fragmentView) {
		
		previewLayout = (RelativeLayout)fragmentView.findViewById(R.id.fragment_message_rec_preview);
		imageViewPreview = (ImageView)fragmentView.findViewById(R.id.imageView_upload_preview);
		imageViewPreviewPlay = (ImageView)fragmentView.findViewById(R.id.imageView_upload_preview_play);
		
		// Identify mime-type (audio or video)
		if (FileUtils.isLocal(message.getMessageRecord().getMediaUrl())) {
			String filePath = FileUtils.getPath(getActivity(), Uri.parse(message.getMessageRecord().getMediaUrl()));
			fileMime = FileUtils.getMimeType(new File(filePath));
		} else {
			fileMime = FileUtils.getMimeType(new File(message.getMessageRecord().getMediaUrl()));
		}
		
		// Set as default
		if (fileMime == null || !fileMime.equalsIgnoreCase("audio/mpeg")) {
			imageViewPreview.setImageResource(R.drawable.message_video_default_thumbnail);
		}
		
		// The task is kept in a field so onDestroyView can cancel it.
		task = MediaHelper.getThumbnail(message.getMessageRecord().getThumbnailPreviewUrl(), new IAsyncCallback<Bitmap>() {
			
			@Override
			public void success(Bitmap result) {
				showBitmap(result);
			}
			
			@Override
			public void error(JSONRPCException err) {
				// The toast appears only for a known non-audio type; a null type or "audio/mpeg"
				// fails silently.
				if (fileMime != null && !fileMime.equalsIgnoreCase("audio/mpeg")) {
					Toast.makeText(getActivity(), R.string.toast_cannot_load_record_preview, Toast.LENGTH_SHORT).show();
				}
				// The preview layout is still revealed, showing whatever image is already set.
				showBitmap(null);
			}
		});

		imageViewPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// assign correct file type
				String playerMime = fileMime.substring(0, fileMime.lastIndexOf("/") + 1) + "*";
				intent.setDataAndType(Uri.parse(message.getMessageRecord().getMediaUrl()), playerMime);

				// A chooser lets the user pick any app that handles that wildcard type.
				MessageActivityGroup.getInstance().startActivity(Intent.createChooser(intent, null));
				
				// When hosted by MessageDetailReceivedActivity, that activity is told the message
				// was played.
				Activity directParent = getActivity();
				if (directParent instanceof MessageDetailReceivedActivity) {
					MessageDetailReceivedActivity parentActivity = (MessageDetailReceivedActivity)directParent;
					parentActivity.playedMessageFromChild();
				}
			}
		});

		imageViewPreviewPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to the preview image so both views share one play path.
				imageViewPreview.performClick();
			}
		});
	}

	/**
	 * A non-null bitmap replaces the image on a black background; null leaves the current image
	 * and only shows the layout.
	 */
	private void showBitmap(Bitmap previewBitmap) {

		// Show preview bitmap
		if (previewBitmap != null) {
			imageViewPreview.setBackgroundResource(android.R.color.black);
			imageViewPreview.setImageBitmap(previewBitmap);
		} 
		
		// Show preview layout
		previewLayout.setVisibility(View.VISIBLE);
	}
}
