/*
 * Binds a MixedList to list rows for sent messages, drawing only items of type MESSAGE. A row is
 * inflated only when the ListView offers no recycled view, and its subviews are then cached in a
 * ViewHolder stored as the view's tag. On every call the row is refilled: author, a date line and
 * icon chosen by the message status, a thumbnail loaded through the AppManager image manager, and
 * the title. Items of any other type get a base layout that is left unbound. Clicks on the status
 * area go to the callback given to the constructor.
 */
package com.pelsavan.wideovox.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrato.core.ICallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageSentMixedAdapter extends BaseAdapter<MixedList>
{
	//
	// CLASS STATIC CLASS
	//
	public static class ViewHolder 
	{
		public ImageView previewImageView = null;
		
		public ProgressBar progressBar = null;
		
		public TextView nameTextView = null;
		
		public TextView authorTextView = null;
		
		public TextView dateTextView = null;
		
		public RelativeLayout statusLayout = null;
		
		public ImageView statusImageView = null;
	}
	
	
	//
	// CLASS FIELS
	//

	private ICallback callback = null;
	
	//
	// CONSTRUCTORS
	//
	
	public MessageSentMixedAdapter(final Context _context, final MixedList _mixedList, final ICallback _callback)
	{
		super(_context, _mixedList);
		// Kept for the status-area click listeners that getView attaches to each message row.
		callback = _callback;
	}

	//
	// METHODS
	//

	@Override
	public int getViewTypeCount() 
	{
	    return Mixed.TYPE.values().length - 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		Mixed mixed = getItem(position);
	    // The enum ordinal is the view type, so the ListView only passes a recycled row built for
	    // the same type back into getView.
	    return mixed.getType().ordinal() ;
	}
	
	@Override
	public Mixed getItem(int _position) 
	{
		// Reads straight from the base adapter's list, with no filtering or copying.
		return list.get(_position);
	}
	
	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent)
	{
		ViewHolder viewHolder;
		View similarView = null;
		
		Mixed mixed = getItem(_position);
		
		// Only a new row looks up its subviews; a recycled row reuses the holder stored in its tag
		// below.
		if (_convertView == null)
		{
			viewHolder = new ViewHolder();
		
			switch(mixed.getType()) {
			case MESSAGE:
				 _convertView = inflater.inflate(R.layout.item_message_sent, null);
				 similarView = _convertView.findViewById(R.id.left_fragment);
				 // The author and date fields exist only in the message layout; for other types
				 // they stay null and are never touched.
				 viewHolder.authorTextView = (TextView) similarView.findViewById(R.id.author);
				 viewHolder.dateTextView = (TextView) similarView.findViewById(R.id.date);
				 break;
			default:
				_convertView = inflater.inflate(R.layout.item_base, null);
			}
			
			
			// MIXED VIEW SPECIFIC
			similarView = _convertView.findViewById(R.id.left_fragment);
			viewHolder.previewImageView = (ImageView) similarView.findViewById(R.id.image_preview);
			viewHolder.progressBar = (ProgressBar) similarView.findViewById(R.id.progress_bar);
			viewHolder.nameTextView = (TextView) similarView.findViewById(R.id.name);
			viewHolder.statusLayout = (RelativeLayout) _convertView.findViewById(R.id.right_fragment);
			viewHolder.statusImageView = (ImageView) viewHolder.statusLayout.findViewById(R.id.status);
			
			// Store the holder with the view.
			_convertView.setTag(viewHolder);
			
		}
		else 
		{
	        viewHolder = (ViewHolder) _convertView.getTag();
	    }
		
		
		// Binding runs for new and recycled rows alike, so every field shown must be set here.
		switch(mixed.getType()) {
		case MESSAGE:
			Message message = (Message) mixed.get();
			String name = message.getTitle();
			
			viewHolder.authorTextView.setText(message.getAuthor().getName());
			
			Date dateDate;
			Integer dateResId;
			// Status codes are compared ignoring case. "CREATE" shows the insertion date with the
			// editing look, "SENDED" shows the send-start date, and any other code falls through
			// to the scheduled look with the date-to-send.
			if ( message.getMessageStatus().getCode().equalsIgnoreCase("CREATE") ) {
				dateDate = message.getDateInsert();
				dateResId = R.string.text_message_sent_date_created;
				viewHolder.statusImageView.setBackgroundResource(R.color.fragment_status_blue_editing);
				viewHolder.statusImageView.setImageResource(R.drawable.ic_message_fragment_status_editing);
			} else if ( message.getMessageStatus().getCode().equalsIgnoreCase("SENDED") ) {
				dateDate = message.getDateSendStart();
				dateResId = R.string.text_message_sent_date_sent;
				viewHolder.statusImageView.setBackgroundResource(R.color.fragment_status_blue_sent);
				viewHolder.statusImageView.setImageResource(R.drawable.ic_message_fragment_status_sent);
			} else {
				dateDate = message.getDateToSend();
				dateResId = R.string.text_message_sent_date_scheduled;
				viewHolder.statusImageView.setBackgroundResource(R.color.fragment_status_blue_scheduled);
				viewHolder.statusImageView.setImageResource(R.drawable.ic_message_fragment_status_scheduled);
			}
			
			// One formatter serves both parts: first pattern "d MMM yyyy" in the app locale, then
			// "HH:mm" for a 24-hour time. Both strings fill text_datetime, which is then placed
			// into the status-specific string.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", AppManager.getInstance().getLocale());
			String dateString = sdf.format(dateDate);
			sdf.applyPattern("HH:mm");
			String timeString = sdf.format(dateDate);
			
			viewHolder.dateTextView.setText(getContext().getString(dateResId,getContext().getString(R.string.text_datetime, dateString, timeString)));
			
			// The spinner shows and the preview hides until the image manager takes over. The
			// default icon is also passed to it as the placeholder.
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.previewImageView.setVisibility(View.INVISIBLE);
			
			int idDefault;
			// A message type id of 2 selects the audio icon; every other id selects the video
			// icon.
			if ( message.getMessageType().getId() == 2 ) {
				idDefault = R.drawable.message_audio_default_icon;
			} else  {
				idDefault = R.drawable.message_video_default_icon;
			}
			
			viewHolder.previewImageView.setImageResource(idDefault);
			
			AppManager.getInstance().getImageManager(getContext()).displayImage(message.getThumbnailPreviewUrl(), viewHolder.previewImageView, idDefault, viewHolder.progressBar);
			
			// A null or empty title is shown as "-", both as text and as the preview's content
			// description.
			if (name == null || name.isEmpty())
				name = "-";
			viewHolder.previewImageView.setContentDescription(name);
			viewHolder.nameTextView.setText(name);
			
			// A new listener is set on every bind, so a recycled row never keeps a listener from
			// its previous item. The callback receives the clicked view, not the position or the
			// message.
			viewHolder.statusLayout.setOnClickListener(new View.OnClickListener()
				
			{
				@Override
				public void onClick(View _view) {

					callback.call(_view);
				}
			});
			break;
		// Non-message rows keep whatever their layout shows by default.
		default:
			
		}
		
		return _convertView;
	}
}
