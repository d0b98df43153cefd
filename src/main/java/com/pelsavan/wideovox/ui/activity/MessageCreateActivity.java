/*
 * An Android screen for building one outgoing message. The user records or picks audio or video,
 * edits a title and description, attaches a document, adds recipients, and then schedules, sends
 * or deletes the message. Each server call runs as a CallbackAsyncTask stored in the inherited
 * task field and is refused while isLoading() is true. Its success handler swaps in the server's
 * Message and calls updateUI to redraw. File uploads go through UploadService instead:
 * uploadRequest, uploadIntent and the tmpMessageRecord/tmpMessageAttachment pair track the upload
 * in flight, and a broadcast receiver, live only between onResume and onPause, reports progress,
 * error and completion.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.pelsavan.wideovox.core.Constants;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.jsonrpc.JSONRPCHttpClient;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AlertHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.core.FileUtils;
import com.pelsavan.wideovox.core.MediaHelper;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.MessageAttachment;
import com.pelsavan.wideovox.model.MessageRecord;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.fragment.RecFragment;
import com.pelsavan.wideovox.ui.fragment.RecPreviewFragment;
import com.pelsavan.wideovox.ui.widget.ClearableEditText;
import com.pelsavan.wideovox.webservice.MessageRecipientService;
import com.pelsavan.wideovox.webservice.MessageService;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses task, activityHelper, activityTitle, isLoading and parseTaskError from its base class.
 * Every server call follows the same three-method shape: a launcher guarded by isLoading, a
 * success handler that adopts the result, and an error handler that first offers the error to
 * parseTaskError and only then shows its own retry alert.
 */
public class MessageCreateActivity extends BaseAsyncActivity {	
	
	/**
	 * The list entry passed in through the "mixed" intent extra, or null when the screen opens for
	 * a brand-new message. When it is present, its wrapped Message is overwritten from message on
	 * pause and after scheduling, so the parent list can redraw that row.
	 */
	private Mixed mixed = null;
	/**
	 * The working copy shown on screen, replaced as a whole by every successful server response.
	 * Its id stays empty until createMessageTask succeeds, and that empty id is what keeps
	 * recipients, scheduling, deleting and attachments unavailable.
	 */
	private Message message = null;
	
	/**
	 * Set when the recipient count changes through updateRecipientSelectedCountFromChild. The next
	 * onResume then skips its usual detail refetch once and clears the flag, so the count just set
	 * is not immediately overwritten by a reload.
	 */
	private Boolean childInteracted = false;
	
	/**
	 * Non-null while a record upload is running or has failed and awaits retry. updateUI uses it
	 * to put the pending record back into a freshly fetched message, and it also picks the
	 * progress text and the wording of the cancel prompt.
	 */
	private MessageRecord tmpMessageRecord = null;
	/**
	 * The attachment counterpart of tmpMessageRecord. Only one of the two is expected to be set at
	 * a time, because both upload paths refuse to start while uploadRequest is non-null.
	 */
	private MessageAttachment tmpMessageAttachment = null;
	
	/**
	 * Non-null from the moment an upload is built until it completes, fails or is cancelled. While
	 * set, it blocks a new video record and a new attachment, makes back ask for confirmation, and
	 * keeps updateUI from replacing an already shown preview.
	 */
	private UploadRequest uploadRequest = null;
	/**
	 * The Intent returned by UploadService.startUpload. The cancel button passes it to
	 * stopService, and its being non-null is the only condition for that button to act.
	 */
	private Intent uploadIntent = null;	
	
	/**
	 * Forwards the upload service's status broadcasts to the three upload handlers on the main
	 * thread. It does not filter by upload, so uploadMessageTaskSuccess compares message ids to
	 * ignore completions that belong to another message.
	 */
	private final BroadcastReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
		@Override
		public void onProgress(final int progress) {
			uploadMessageTaskProgress(progress);
		}

		@Override
		public void onError(final Exception exception) {
			uploadMessageTaskError(exception);
		}

		@Override
		public void onCompleted(final int serverResponseCode, final String serverResponseMessage, final String responseMessage) {
			uploadMessageTaskSuccess(serverResponseCode, serverResponseMessage, responseMessage);
		}
	};
	
	//UI
	private ImageView attachmentImageView = null;
	private LinearLayout attachmentLayout = null;	
	private TextView attachmentTextView = null;
	
	private LinearLayout contentLayout = null;
	
	private TextView contentTitleTextView = null;
	private TextView contentDescriptionTextView = null;	
	
	private Button recipientButton = null;
	private Button scheduleButton = null;
	
	private LinearLayout progressLayout = null;
	private ProgressBar progressBar = null;
	private ImageButton progressDeleteButton = null;	
	private TextView progressText = null;
	
	private FrameLayout uploadDeleteLayout = null;
	private ImageView progressThumbnailImageView = null;
	
	private Button deleteButton = null;
	
	/**
	 * Reads the optional entry from the intent and builds the working message, then sets up views.
	 * The first redraw happens in onResume, not here.
	 */
	@Override 
    protected void onCreate(Bundle _savedInstanceState) {		
        super.onCreate(_savedInstanceState);
        
        setContentView(R.layout.activity_message_create);
        
        // A missing extra yields null, which is what marks this as a new, unsaved message.
        mixed = (Mixed)getIntent().getSerializableExtra("mixed");
        
	    if(mixed == null) {
	    	message = new Message();	    
	    	
	    } else {
	    	// The cast assumes the entry handed in always wraps a Message.
	    	message = (Message)mixed.get();
	    }
	    
	    // Default action-bar title; updateUI replaces it with the message title once the message
	    // has an id.
	    activityTitle = getString(R.string.title_message);
		
		initUI(_savedInstanceState);
    }
	
	/**
	 * Routes picker results by request code. The three media codes are the MediaHelper constants
	 * used to launch the pickers, and AddActivity.requestCode marks the recipient picker; any
	 * other code goes to the base class.
	 */
	@Override 
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) { 
		switch (_requestCode) {
		
		case MediaHelper.MEDIA_TYPE_VIDEO: {     
			// Result code: -1 ok - 0 cancel
			if (_resultCode == RESULT_OK) {
				// While another upload is pending, a newly captured video is refused with a toast
				// instead of starting a second upload.
				if(uploadRequest!=null) {
					activityHelper.displayToast(R.string.toast_cannot_add_record_now, Toast.LENGTH_LONG);
					
				} else {				
					// If the message has no id yet, uploadMessageRecordTask saves it first and
					// then re-enters itself.
					uploadMessageRecordTask(_data.getData());
				}
			}
			
			break; 
		}
		
		case MediaHelper.MEDIA_TYPE_AUDIO: {     
			// Result code: -1 ok - 0 cancel
			if (_resultCode == RESULT_OK) {
				uploadMessageRecordTask(_data.getData());
			}
			
			break; 
		}
		
		case MediaHelper.MEDIA_TYPE_ATTACHMENT: {     
			// Result code: -1 ok - 0 cancel
			if (_resultCode == RESULT_OK) {
				uploadMessageAttachmentTask(_data.getData());
			}
			
			break; 
		}
		
		case AddActivity.requestCode: {     
			// Result code: -1 ok - 0 cancel
			if (_resultCode == RESULT_OK) { 
				// Splits the checked entries into two id lists. Anything whose type is not CONTACT
				// is treated as a Group, so the cast below relies on the picker returning only
				// those two kinds.
				MixedList checked = new MixedList(_data.getSerializableExtra("checked"));
				
				ArrayList<String> contactIds = new ArrayList<String>();
				ArrayList<String> groupIds = new ArrayList<String>();
				
				for(int i=0; i<checked.size(); i++) {
					Mixed mixed= checked.get(i);
					
					if(mixed.getType() == Mixed.TYPE.CONTACT) {
						contactIds.add(((Contact)mixed.get()).getId());
						
					} else {						
						groupIds.add(((Group)mixed.get()).getId());
					}
				}
				
				// If nothing was checked, no server call is made and the screen stays as it was.
				if(!contactIds.isEmpty() || !groupIds.isEmpty()) {
					addRecipientsTask(contactIds, groupIds);
				}
			}
			
			break; 
		}
		
		default: {
			super.onActivityResult(_requestCode, _resultCode, _data);
		}
		}
	}
	
	/**
	 * The menu is registered only after updateAttachmentUI found an attachment with a URL, so the
	 * header can read the attachment's original name.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu _menu, View _v, ContextMenu.ContextMenuInfo _menuInfo) {
		super.onCreateContextMenu(_menu, _v, _menuInfo);
		_menu.setHeaderTitle(message.getAttachment().getOriginalName());
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_attachment, _menu);
	}
	/**
	 * Returns true for the two attachment items it handles; any other item falls through to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem _item) {
		switch (_item.getItemId()) {
	        case R.id.attachment_open:
	        	openAttachment();
	        	
	        	break;
	        	
	        case R.id.attachment_delete:
	        	// Deletion runs only after the user confirms. The "no" button has a null callback,
	        	// so it just closes the alert.
	        	activityHelper.displayTwoButtonAlert(getString(R.string.alert_delete_request_confirmation, getString(R.string.attachment)), getString(R.string.alert_yes), new ICallback() {
		    		@Override public final void call(Object... _params) {
		    			deleteMessageAttachmentTask();
		    		}
		    	}, getString(R.string.alert_no), null);
	        	
	        	break;
	
	        default:
	            return super.onContextItemSelected(_item);
		}
		
		return true;
	}
	
	/**
	 * A saved message is refetched on each resume unless a recipient-count change just happened,
	 * in which case the flag is consumed instead. An unsaved message has nothing to fetch and is
	 * drawn from local state.
	 */
	@Override
    public void onResume() {
		super.onResume();
		
		if(!TextUtils.isEmpty(message.getId())) {
			if(childInteracted) {
				childInteracted = false;
				
			} else {
		    	getMessageDetailTask();
			}
		
		} else {
			updateUI();
		}
		
		// Listens for the upload service's status action. This registration is paired with the
		// unregister in onPause.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alexbbb.uploadservice.broadcast.status");
		registerReceiver(uploadReceiver, intentFilter);
	}
	
	/**
	 * Returns true when it has taken over the back press. That happens only while an upload is
	 * pending: "yes" finishes the screen, "no" keeps it open. The upload service is not stopped on
	 * this path.
	 */
	@Override
	public Boolean myOnBackPressed() {	
		Boolean intercepted = false;
		
		if(uploadRequest!=null) {
			ICallback callbackContinue = new ICallback() {
                @Override
                public void call(Object... _params) {
                	finish();
                }
            };
            
            activityHelper.displayTwoButtonAlert(getString(R.string.alert_message_create_exit_during_upload), getString(R.string.alert_yes), callbackContinue, getString(R.string.alert_no), null);
			
			intercepted = true;
		} 
		
		return intercepted;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unregistering here means upload broadcasts sent while the screen is paused are not
		// received. On resume the detail refetch picks up whatever the server then holds.
		unregisterReceiver(uploadReceiver);
		
		// When this screen sits directly above the sent-message list, the current message is
		// copied into the shared entry, so the list row reflects any edits.
		Activity directParent = MessageActivityGroup.getInstance().getDirectParent();		
		if(directParent instanceof MessageListSentActivity) {
			MessageListSentActivity parentActivity = (MessageListSentActivity)directParent;
			
			((Message)mixed.get()).update(message);
			parentActivity.updateMixedFromChild(mixed);
		}
	}
	
	/**
	 * Public entry point used by addRecipientsTaskSuccess to push a new recipient count. It
	 * updates the count, flags childInteracted, and redraws only the recipient label and the
	 * schedule button. Scheduling is enabled only when the message has an id, at least one
	 * recipient, and a record with a media URL. For example, 3 recipients but no uploaded record
	 * leaves the button grey and unclickable.
	 */
	public void updateRecipientSelectedCountFromChild(Integer _recipients_selected_count) {
		childInteracted = true;
		
		message.setRecipientsSelectedCount(_recipients_selected_count);
		
		//Recipients
		recipientButton.setText(getString(R.string.button_message_create_recipients, message.getRecipientsSelectedCount()));		
		
		//Schedule
		if( (message!=null) && (message.getId()!=null) && (message.getRecipientsSelectedCount()>0) && (message.getMessageRecord()!=null) && (!TextUtils.isEmpty(message.getMessageRecord().getMediaUrl())) && (scheduleButton!=null) ) {
			scheduleButton.setBackgroundResource(R.drawable.white_row_bg_selector);
			scheduleButton.setClickable(true);
			
		} else {
			scheduleButton.setBackgroundResource(R.color.background_grey);
			scheduleButton.setClickable(false);
		}
	}
	
	//SUPPORT METHODS	
	private void initUI(Bundle _savedInstanceState) {
		// The recorder fragment is added only on a fresh start. On recreation Android restores the
		// fragment that was showing, and onResume/updateUI then pick the right one.
		if (_savedInstanceState == null) {
			Fragment fragment = new RecFragment();
			activityHelper.switchToFragment(fragment);
        }
		
		attachmentLayout = (LinearLayout)findViewById(R.id.layout_message_attachment); 
		attachmentImageView = (ImageView)findViewById(R.id.imageView_message_attachment);	
		attachmentTextView = (TextView)findViewById(R.id.textView_message_attachment);	
        
        contentLayout = (LinearLayout)findViewById(R.id.layout_message_create_content);
        
        contentTitleTextView =(TextView)findViewById(R.id.text_message_create_content_title);
        contentDescriptionTextView=(TextView)findViewById(R.id.text_message_create_content_description);        
        
        recipientButton = (Button)findViewById(R.id.button_message_create_recipients);
        scheduleButton = (Button)findViewById(R.id.button_message_create_schedule);
        deleteButton = (Button)findViewById(R.id.button_message_create_post_create_delete);
        
        progressLayout = (LinearLayout)findViewById(R.id.layout_message_create_progress);
        progressThumbnailImageView = (ImageView)findViewById(R.id.imageView_message_create_progress);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_message_create_progress);
        progressDeleteButton = (ImageButton)findViewById(R.id.button_message_create_progress_delete);         
        progressText = (TextView)findViewById(R.id.textView_message_create_progress);
        
        uploadDeleteLayout = (FrameLayout)findViewById(R.id.upload_delete);
        
        // This click handler is temporary: updateAttachmentUI replaces it on every redraw, with
        // "open the menu" or "add an attachment" depending on state.
        attachmentLayout.setOnClickListener(new View.OnClickListener() {	    		
            @Override 
            public void onClick(View _v) {
            	addAttachment();           	
            }
        });
        
        // Tapping the content area opens the title/description dialog. Saving it creates the
        // message if it has no id, or edits it otherwise.
        contentLayout.setOnClickListener(new View.OnClickListener() {	    		
            @Override 
            public void onClick(View _v) {
            	messageTextDialogInit(_v);           	
            }
        });
        
        recipientButton.setOnClickListener(new View.OnClickListener() {	    		
            @Override 
            public void onClick(View _v) {
            	onClickRecipientsButton();         	
            }
        });	
        
        scheduleButton.setOnClickListener(new View.OnClickListener() {	    		
            @Override 
            public void onClick(View _v) {
            	// Two choices: "postpone" opens the date/time dialog, and "now" schedules at the
            	// current time, which scheduleMessageTaskSuccess then reports as sent.
            	AlertHelper.displayTwoButtonAlert(MessageActivityGroup.getInstance(), R.string.alert_message_create_schedule, R.string.alert_message_create_schedule_postpone, new ICallback() {
	        	    @Override public final void call(Object... _params) {
	        	    	sheduleDialogInit();
	        		}
	        	}, R.string.alert_message_create_schedule_now, new ICallback() {
	        	    @Override public final void call(Object... _params) {
	        	    	scheduleMessageTask(new Date());
	        		}
	        	}, true
	        	);
            }
        });
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
			public void onClick(View v) {
            	// The confirmation text names the item by lower-casing the enum constant's name.
            	activityHelper.displayTwoButtonAlert(getString(R.string.alert_delete_request_confirmation, Mixed.TYPE.MESSAGE.name().toLowerCase()), getString(R.string.alert_yes), new ICallback() {
		    		@Override public final void call(Object... _params) {
		    			deleteMessageTask();
		    		}
		    	}, getString(R.string.alert_no), null);
			}
		});
        
        // This overlay is visible only while the record preview is shown with no upload running.
        // It deletes the uploaded record on the server.
        uploadDeleteLayout.setOnClickListener(new View.OnClickListener() {
        	
            @Override
			public void onClick(View v) {
            	activityHelper.displayTwoButtonAlert(getString(R.string.alert_delete_request_confirmation, getString(R.string.record)), getString(R.string.alert_yes), new ICallback() {
		    		@Override public final void call(Object... _params) {
		    			deleteMessageRecordTask();
		    		}
		    	}, getString(R.string.alert_no), null);
			}
		});
        
		progressDeleteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
			public void onClick(View v) {
            	// Acts only after an upload was started. Confirming stops the service, clears all
            	// four upload fields so no pending state is restored, and refetches the message to
            	// show what the server actually holds. The refetch is refused with a toast if
            	// another task is loading.
            	if(uploadIntent!=null) {	
            		activityHelper.displayTwoButtonAlert(getString(R.string.alert_cancel_request_confirmation, getString( (tmpMessageRecord!=null) ? R.string.record : R.string.attachment )), getString(R.string.alert_yes), new ICallback() {
    		    		@Override public final void call(Object... _params) {
    		    			stopService(uploadIntent); 
    		    			tmpMessageRecord = null;
    		    			tmpMessageAttachment = null;
    		    			uploadRequest = null;
    		    			uploadIntent = null;	        			
    		    			getMessageDetailTask();
    		    		}
    		    	}, getString(R.string.alert_no), null);
            	}
			}
        });
	}
	
	/**
	 * Rebuilds every part of the screen from message and the upload fields; it runs after each
	 * server result. The order matters: fragments first, then attachment state, then hiding
	 * progress, then restoring any pending upload over the fresh server copy, and finally the
	 * buttons.
	 */
	private void updateUI() {	
        // A saved message with an uploaded record gets the preview fragment. The one case left
        // alone is when the preview is already shown and an upload is still running, so the
        // in-flight preview is not rebuilt on each redraw.
        if( ( !TextUtils.isEmpty(message.getId()) ) && ( message.getMessageRecord()!=null ) && ( !TextUtils.isEmpty(message.getMessageRecord().getMediaUrl()) ) ) {
        	if( (findViewById(R.id.fragment_message_rec_preview)==null) || (uploadRequest==null) ) {
        		displayRecPreviewFragment();
        	}
        	
        } else if( findViewById(R.id.fragment_message_rec)==null ) {
    		// Otherwise the recorder fragment is shown, unless it is already on screen.
    		displayRecFragment();		
        }        
        
        updateAttachmentUI();
        
        // Progress is hidden by default and shown again below only if an upload is still pending.
        showProgress(false, null);		
        // A pending record whose media URL is now on the server has finished uploading, so its
        // temporary state is dropped. If there is no URL yet, the fresh server copy lacks the
        // local record, so it is put back along with its progress thumbnail, and the delete
        // overlay stays hidden during the upload.
        if(tmpMessageRecord!=null) {
        	if( (message.getMessageRecord()!=null) && (!TextUtils.isEmpty(message.getMessageRecord().getMediaUrl())) ) {
        		tmpMessageRecord = null;
        		uploadRequest = null;
        		displayRecPreviewFragment();	
        		
        	} else if( (message.getMessageRecord()==null) || (TextUtils.isEmpty(message.getMessageRecord().getMediaUrl()))) {
	        	// Without this, a refetch during upload would show the recorder again instead of
	        	// the record being uploaded.
	        	message.setMessageRecord( tmpMessageRecord );
	        	showProgress(true, MediaHelper.createThumbnail(tmpMessageRecord.getThumbnailPreviewUrl()));
	        	
	        	displayRecPreviewFragment();
	        	uploadDeleteLayout.setVisibility(View.GONE);
        	}
        	
        } else if(tmpMessageAttachment!=null) {
        	// Same reconciliation for an attachment: a server URL means the upload has landed,
        	// otherwise the pending attachment is restored into message.
        	if((message.getAttachment()!=null) && (!TextUtils.isEmpty(message.getAttachment().getUrl())) ) {
        		tmpMessageAttachment = null;
        		uploadRequest = null;
        		updateAttachmentUI();	
        		
        	} else if( (message.getAttachment()==null) || (TextUtils.isEmpty(message.getAttachment().getUrl()))) {
	        	message.setAttachment( tmpMessageAttachment );
	        	showProgress(true, null);
	    		updateAttachmentUI();
	    		// Undoes the context-menu registration that updateAttachmentUI may have made, so
	    		// the pending attachment cannot be opened or deleted before it exists on the
	    		// server.
	    		unregisterForContextMenu(attachmentLayout);
        	}
        }
    		        
        recipientButton.setText(getString(R.string.button_message_create_recipients, message.getRecipientsSelectedCount()));        
        
        // An unsaved message gets grey, unclickable recipient and schedule buttons and no delete
        // button. The title and description views keep whatever text they already had.
        if( message.getId()==null ) {
        	recipientButton.setBackgroundResource(R.color.background_grey);
        	recipientButton.setClickable(false);

        	scheduleButton.setBackgroundResource(R.color.background_grey);
        	scheduleButton.setClickable(false);   
        	deleteButton.setVisibility(View.GONE);
        	
        } else if( message.getId()!=null ) {
        	String title = message.getTitle();
    		// An empty title or description is shown as "-", and the title also becomes the
    		// action-bar title.
    		if(TextUtils.isEmpty(title)) { title = "-"; }
        	contentTitleTextView.setText(title);
        	activityTitle = title;
			activityHelper.setActionBarTitle(activityTitle);
        	
        	String description = message.getDescription();
    		if(TextUtils.isEmpty(description)) { description = "-"; }
        	contentDescriptionTextView.setText(description);
        	
        	recipientButton.setBackgroundResource(R.drawable.white_row_bg_selector);
        	recipientButton.setClickable(true);
        	
        	// Same scheduling rule as updateRecipientSelectedCountFromChild: at least one
        	// recipient plus a record with a media URL.
        	if( (message.getRecipientsSelectedCount()>0) && (message.getMessageRecord()!=null) && (!TextUtils.isEmpty(message.getMessageRecord().getMediaUrl())) ) {
        		scheduleButton.setBackgroundResource(R.drawable.white_row_bg_selector);
        		scheduleButton.setClickable(true);
                
        	} else {
        		scheduleButton.setBackgroundResource(R.color.background_grey);
        		scheduleButton.setClickable(false);                
        	}
        	
        	deleteButton.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Shows either the current attachment or the "add attachment" prompt. With an attachment URL,
	 * the MIME type of that path picks a placeholder icon. PDF, Word, Excel and PowerPoint types
	 * get their own icons, while JPEG, portable bitmap and anything else share the default one.
	 * The thumbnail is then loaded over that placeholder, and a tap opens the open/delete context
	 * menu. Without a URL, the menu is unregistered and a tap starts addAttachment.
	 */
	private void updateAttachmentUI() {
		if( (message.getAttachment()!=null) && (!TextUtils.isEmpty(message.getAttachment().getUrl())) ) {
			File attachment = new File(message.getAttachment().getUrl());
			String fileMime = FileUtils.getMimeType(attachment);
            Integer placeholderResId;
            if( fileMime.equalsIgnoreCase("application/pdf") ) {
                placeholderResId = R.drawable.message_attachment_pdf_icon;
            } else if( fileMime.equalsIgnoreCase("application/msword") || fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ) {
                placeholderResId = R.drawable.message_attachment_word_icon;
            } else if( fileMime.equalsIgnoreCase("application/vnd.ms-excel") || fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ) {
                placeholderResId = R.drawable.message_attachment_excel_icon;
            } else if( fileMime.equalsIgnoreCase("application/vnd.ms-powerpoint") ) {
                placeholderResId = R.drawable.message_attachment_powerpoint_icon;
            } else if( fileMime.equalsIgnoreCase("image/jpeg") || fileMime.equalsIgnoreCase("image/x-portable-bitmap")) {
                placeholderResId = R.drawable.message_attachment_default_icon;
            } else {
                placeholderResId = R.drawable.message_attachment_default_icon;
            }
            AppManager.getInstance().getImageManager(this).displayImage(message.getAttachment().getThumbnailPreviewUrl(), attachmentImageView, placeholderResId, null);
            attachmentLayout.setBackgroundColor( getResources().getColor(R.color.black_50) );
            attachmentTextView.setText( message.getAttachment().getOriginalName() );
    		
    		registerForContextMenu(attachmentLayout);
            attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
			    public void onClick(View _v) {
                    openContextMenu(_v);
			    }
            });
    		
		} else {
            attachmentLayout.setBackgroundColor( getResources().getColor(android.R.color.transparent) );
            attachmentImageView.setImageResource(R.drawable.message_create_attachment);
            attachmentTextView.setText(R.string.button_message_create_attachment);
    		
    		unregisterForContextMenu(attachmentLayout);
            attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
			    public void onClick(View _v) {
                	addAttachment();
			    }
            });
		}
	}
	
    /**
     * With no recipients yet, it opens the picker for a result, which onActivityResult turns into
     * addRecipientsTask. With one or more, it opens the recipient list as a child activity and
     * passes the message along.
     */
    private void onClickRecipientsButton() {
    	if( (message.getRecipientsSelectedCount() == 0) ) {
    		Intent addActivityIntent = new Intent(this, AddActivity.class);
	        MessageActivityGroup.getInstance().startActivityForResult(addActivityIntent, AddActivity.requestCode);
	        
    	} else {
    		Intent messageCreateRecipientListActivity = new Intent(this, MessageCreateRecipientListActivity.class);
	        messageCreateRecipientListActivity.putExtra("message", message);
	        MessageActivityGroup.getInstance().startChildActivity("MessageCreateRecipientListActivity", messageCreateRecipientListActivity);
    	}
    }
    
    /**
     * Recorder state: the record-delete overlay is hidden because there is no uploaded record to
     * delete.
     */
    private void displayRecFragment() {
    	Fragment fragment = new RecFragment();
		activityHelper.switchToFragment(fragment);
		
		uploadDeleteLayout.setVisibility(View.GONE);
	}

	/**
	 * The preview receives the current message in its arguments, so what it shows is a snapshot
	 * taken at this call. The overlay for deleting the record becomes visible, and the upload
	 * paths hide it again right after calling this.
	 */
	private void displayRecPreviewFragment() {
		Fragment fragment = new RecPreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("message", message);
		fragment.setArguments(bundle);
		activityHelper.switchToFragment(fragment);
		
		uploadDeleteLayout.setVisibility(View.VISIBLE);
	}
    
    /**
     * Always resets the bar to 0, so each call starts a fresh display. A null thumbnail falls back
     * to the default attachment icon. The label reads as a media upload when tmpMessageRecord is
     * set, and as a generic upload otherwise.
     */
    private void showProgress(boolean _visibile, Bitmap _thumbnail) {
    	if(_thumbnail!=null) {
    		progressThumbnailImageView.setImageBitmap(_thumbnail);
    		
    	} else {
    		progressThumbnailImageView.setImageResource(R.drawable.message_attachment_default_icon);
    	}
    	progressBar.setProgress(0);
        progressText.setText( (tmpMessageRecord!=null) ? R.string.notification_message_create_upload_media : R.string.notification_message_create_upload_in_progress );
    	progressLayout.setVisibility( (_visibile) ? View.VISIBLE : View.GONE  );
    }
    
    /**
     * Hands the attachment URL to any app that can view it, through a chooser with no title,
     * launched from the activity group.
     */
    private void openAttachment() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(message.getAttachment().getUrl()));
	    MessageActivityGroup.getInstance().startActivity(Intent.createChooser(intent, null));
	}
    
    /**
     * Checks run in this order: the customer's right to attach, then a saved message id, then no
     * upload pending. Only when all pass does an informational alert appear, whose OK button opens
     * the attachment picker. The "upgrade" choice opens the subscribe URL and invalidates the
     * logged customer.
     */
    private void addAttachment() {
    	if(!AppManager.getInstance().getLoggedCustomer().getCustomerRights().getCanAddAttachment()) {
    		AlertHelper.displayTwoButtonAlert(activityHelper.getParentActivity(), R.string.alert_message_create_attachement_insufficient_rights, R.string.alert_cancel, null, R.string.alert_upgrade, new ICallback() {
    		    @Override public void call(Object... _params) {
    		    	activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
    				AppManager.getInstance().invalidateLoggedCustomer();
    		    }
    		});
  
		} else if(TextUtils.isEmpty(message.getId())) {
			AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.alert_message_create_attachement_requirement), getString(R.string.alert_ok), null);
			
		} else if(uploadRequest!=null) {
			AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.toast_cannot_add_attachment_now), getString(R.string.alert_ok), null);
			
		} else {
			AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.alert_message_create_attachement_file_allowed), getString(R.string.alert_ok), new ICallback() {
                @Override
                public void call(Object... _params) {
                	MediaHelper.pickAttachment( MessageActivityGroup.getInstance() );
                }
            });
		}
    }    
    
    /**
     * A modal dialog pre-filled with the current title and description. Save trims both, writes
     * them into message, and starts createMessageTask, which creates the message when it has no id
     * and edits it otherwise. The dialog closes right away without waiting for the server.
     */
    private void messageTextDialogInit(View _view) {  
    	final Dialog dialog = new Dialog(activityHelper.getParentActivity());
	    dialog.setContentView(R.layout.dialog_message_create_text);
	    // The dialog title shows the current message title, or "-" when it is empty.
	    dialog.setTitle(   getString(R.string.title_message_create_text, ( TextUtils.isEmpty(message.getTitle()) ) ? "-" : message.getTitle())   );
		final ClearableEditText titleEditText = (ClearableEditText)dialog.findViewById(R.id.text_title);
	    final EditText descriptionEditText = (EditText)dialog.findViewById(R.id.text_description);
	    Button saveButton = (Button)dialog.findViewById(R.id.button_save);
	    
	    titleEditText.setInputType( InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
	    descriptionEditText.setInputType( InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
	    
	    titleEditText.setText(message.getTitle());
	    descriptionEditText.setText(message.getDescription());
		
	    saveButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View _view) {
	        	activityHelper.hideKeyboard(_view);
	        	message.setTitle(titleEditText.getText().toString().trim());
	        	message.setDescription(descriptionEditText.getText().toString().trim());
	        	createMessageTask();
	        	dialog.dismiss();
	        }
	    });
	    
	    dialog.show();	 
    }
    
    /**
     * Without the right to defer messages, it offers an upgrade. Otherwise it opens a date and
     * time picker pre-set to the message's future send date, or, if there is none, to five minutes
     * from now. For example, opened at 14:58 it proposes 15:03.
     */
    private void sheduleDialogInit() {  	
    	if(!AppManager.getInstance().getLoggedCustomer().getCustomerRights().getCanDifferMessage()) {
    		activityHelper.displayTwoButtonAlert(getString(R.string.alert_message_create_schedule_insufficient_rights), getString(R.string.alert_upgrade), new ICallback() {
    		    @Override public void call(Object... _params) {
    		    	activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
    				AppManager.getInstance().invalidateLoggedCustomer();
    		    }
    		}, getString(R.string.alert_cancel), null);
    		
    	} else {
	    	final Dialog dialog = new Dialog(activityHelper.getParentActivity());
		    dialog.setContentView(R.layout.dialog_message_create_schedule);
		    dialog.setTitle(R.string.title_message_create_schedule);
		    
		    final GregorianCalendar scheduledGC = new GregorianCalendar();		    
		    
		    final DatePicker datePicker = (DatePicker)dialog.findViewById(R.id.datePicker_schedule);
		    final TimePicker timePicker = (TimePicker)dialog.findViewById(R.id.timePicker_schedule);		    
		    
		    // A past or missing send date is ignored, so the default is never earlier than now.
		    if(message.getDateToSend() != null && message.getDateToSend().after( scheduledGC.getTime() ) ) {
		    	//1. Set date picker to the message date
		    	scheduledGC.setTime(message.getDateToSend());
		    	
		    } else {	    	
		    	//2. Set date picker to the system one
		    	scheduledGC.add(Calendar.MINUTE, 5);			    	
		    }
		    
		    Calendar cal = Calendar.getInstance();
		    // Midnight of today becomes the earliest selectable day, so past days cannot be
		    // picked. A time earlier today is still possible and is caught on save.
		    cal.set( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0 );
		    datePicker.setMinDate(cal.getTimeInMillis()); //First available day
		    datePicker.updateDate(scheduledGC.get(Calendar.YEAR), scheduledGC.get(Calendar.MONTH), scheduledGC.get(Calendar.DAY_OF_MONTH));	    
		    
		    timePicker.setCurrentHour(scheduledGC.get(Calendar.HOUR_OF_DAY)); //Default hour is the scheduledGC one
		    timePicker.setCurrentMinute( scheduledGC.get(Calendar.MINUTE) );
			
		    Button saveButton = (Button)dialog.findViewById(R.id.button_save);
		    saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View _dialogView) {
		        	// Only date, hour and minute are replaced; seconds stay from when the dialog
		        	// opened.
		        	scheduledGC.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		        	
		        	GregorianCalendar currentGC = (GregorianCalendar)Calendar.getInstance();
		        	// A time before now keeps the dialog open with a toast. For example, picking
		        	// 14:50 at 14:58 is refused, while 15:00 is sent to the server.
		        	if(scheduledGC.before(currentGC)) {
		        		Toast.makeText(activityHelper.getParentActivity(), R.string.toast_cannot_schedule_before_now, Toast.LENGTH_LONG).show();
		        		
		        	} else {
		        		scheduleMessageTask(scheduledGC.getTime());
		        		dialog.dismiss();
		        	}
		        }
		    });
		    
		    dialog.show();
    	}
    }
	    
	//Task: getMessageDetail	
	private void getMessageDetailTask() {
		// Loads the message's current server state. An editable status uses the edit-detail call,
		// and any other status uses the plain sent-detail call. The decision is made from the
		// status of the local copy passed in.
		if(isLoading()) {
    		activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
    		
    	} else {         
			task = new CallbackAsyncTask<Message, Void, Message>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, Message>() {

	         	@Override
				public Message run(Message... _params)
						throws JSONRPCException {
	         		// Runs off the main thread; only the success and error callbacks touch the
	         		// views.
	         		return  (_params[0].getMessageStatus().isEditable()) ?
	         				MessageService.getInstance().getMessageSentDetailEdit(_params[0].getId()) :
	         				MessageService.getInstance().getMessageSentDetail(_params[0].getId());
				}

	         	@Override
				public void success(Message _message) {
					getMessageDetailTaskSuccess(_message);
				}
	
				@Override
				public void error(JSONRPCException _err) {
					getMessageDetailTaskError(_err);
				}
			}, true, false);
			
			((CallbackAsyncTask<Message, Void, Message>) task).execute(message);
    	}
	}
	
	/**
	 * Adopts the server copy and redraws. updateUI then re-applies any pending upload on top of
	 * it.
	 */
	private void getMessageDetailTaskSuccess(Message _message) {
		this.message = _message;
		
		updateUI();
	}
	
    /**
     * Retry fetches again, and quit closes the screen, since there is nothing valid to show.
     * parseTaskError gets the first chance to handle the error; the generic alert appears only
     * when it returns false.
     */
    private void getMessageDetailTaskError(JSONRPCException _err) {
    	Log.e(this.toString()+": getMessageDetailTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	getMessageDetailTask();
    	    }
    	};    	
    	ICallback callbackCancel = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	finish();
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackCancel);
    	}
	}

    //Task: createMessage	
	private void createMessageTask() {
		// Create or edit with no follow-up action.
		createMessageTask(null);
	}
	
	/**
	 * Creates the message when it has no id, or edits title and description when it has one. The
	 * optional callback runs after success, once message carries its server id.
	 */
	@SuppressWarnings("unchecked")
	private void createMessageTask(final ICallback _callback) {
		if(isLoading()) {
    		activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
    		
    	} else {         
			task = new CallbackAsyncTask<Message, Void, AbstractMap.SimpleEntry<Message, Integer>>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, AbstractMap.SimpleEntry<Message, Integer>>() {

	         	@Override
				public AbstractMap.SimpleEntry<Message, Integer> run(Message... _params)
						throws JSONRPCException {	         		
	         		// The create call already returns the message together with the
	         		// remaining-message count. For an edit, the pair is built locally from the
	         		// customer's current count, so the success handler writes back an unchanged
	         		// value. A missing message type is sent as null.
	         		return (TextUtils.isEmpty(_params[0].getId())) ?
	         				MessageService.getInstance().createMessage(_params[0].getTitle(), _params[0].getDescription(), (_params[0].getMessageType()!=null) ? _params[0].getMessageType().getId() : null) :
	         				new AbstractMap.SimpleEntry<Message, Integer>(MessageService.getInstance().editMessage(_params[0].getId(), _params[0].getTitle(), _params[0].getDescription()), AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage());
				}

	         	@Override
				public void success(AbstractMap.SimpleEntry<Message, Integer> _result) {
					createMessageTaskSuccess(_result, _callback);
				}
	
				@Override
				public void error(JSONRPCException _err) {
					createMessageTaskError(_err);
				}
			}, true, false);
			
			((CallbackAsyncTask<Message, Void, AbstractMap.SimpleEntry<Message, Integer>>) task).execute(message);
    	}
	}
	
	/**
	 * Order matters: message and the count are stored and the screen redrawn before the callback
	 * runs. A callback that re-enters uploadMessageRecordTask then finds a non-empty id and goes
	 * on to upload instead of saving again.
	 */
	private void createMessageTaskSuccess(AbstractMap.SimpleEntry<Message, Integer> _result, ICallback _callback) {
		message = _result.getKey();
		AppManager.getInstance().getLoggedCustomer().getCustomerRights().setRemainingMessage( _result.getValue() );
		
		updateUI();
		
		if(_callback!=null) {
			_callback.call();
		}
	}
	
    /**
     * Retry repeats the create or edit, and quit closes the screen.
     */
    private void createMessageTaskError(JSONRPCException _err) {
    	Log.e(this.toString()+": createMessageTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	createMessageTask();
    	    }
    	};    	
    	ICallback callbackCancel = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	finish();
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackCancel);
    	}
	}
    
  //Task: deleteMessageRecord	
  	private void deleteMessageRecordTask() {
  		// Removes the uploaded record on the server, which returns the updated message. The redraw
  		// then finds no media URL and goes back to the recorder fragment.
  		if(isLoading()) {
      		activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
      		
      	} else {         
  			task = new CallbackAsyncTask<Message, Void, Message>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, Message>() {

  	         	@Override
  				public Message run(Message... _params)
  						throws JSONRPCException {	         		
  	         		return MessageService.getInstance().deleteMessageRecord(_params[0].getId());
  				}

  	         	@Override
  				public void success(Message _newMessage) {
  					deleteMessageRecordTaskSuccess(_newMessage);
  				}
  	
  				@Override
  				public void error(JSONRPCException _err) {
  					deleteMessageRecordTaskError(_err);
  				}
  			}, true, false);
  			
  			((CallbackAsyncTask<Message, Void, Message>) task).execute(message);
      	}
  	}
  	
  	/**
  	 * Adopts the updated message and redraws.
  	 */
  	private void deleteMessageRecordTaskSuccess(Message _message) {
		this.message = _message;
				
		updateUI();
  	}
  	
    /**
     * Retry repeats the delete. Cancel passes null, so the alert just closes and the screen stays
     * as it was.
     */
    private void deleteMessageRecordTaskError(JSONRPCException _err) {
    	Log.e(this.toString()+": deleteMessageRecordTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	deleteMessageRecordTask();
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, null)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
    	}
  	}
  	
  	//Task: deleteMessageAttachment	
  	private void deleteMessageAttachmentTask() {
  		// Removes the attachment on the server, which returns the updated message. The redraw then
  		// shows the "add attachment" state again.
  		if(isLoading()) {
      		activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
      		
      	} else {         
  			task = new CallbackAsyncTask<Message, Void, Message>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, Message>() {

  	         	@Override
  				public Message run(Message... _params)
  						throws JSONRPCException {	         		
  	         		return MessageService.getInstance().deleteMessageAttachment(_params[0].getId());
  				}

  	         	@Override
  				public void success(Message _newMessage) {
  					deleteMessageAttachmentTaskSuccess(_newMessage);
  				}
  	
  				@Override
  				public void error(JSONRPCException _err) {
  					deleteMessageAttachmentTaskError(_err);
  				}
  			}, true, false);
  			
  			((CallbackAsyncTask<Message, Void, Message>) task).execute(message);
      	}
  	}
  	
  	/**
  	 * Adopts the updated message and redraws.
  	 */
  	private void deleteMessageAttachmentTaskSuccess(Message _message) {
		this.message = _message;
				
		updateUI();
  	}
  	
    /**
     * Same retry/cancel handling as for a record delete.
     */
    private void deleteMessageAttachmentTaskError(JSONRPCException _err) {
    	Log.e(this.toString()+": deleteMessageAttachmentTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	deleteMessageAttachmentTask();
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, null)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
    	}
  	}
	
  //Task: scheduleMessage	
  	private void scheduleMessageTask(final Date _date) {
  		// The date is passed as the task parameter, but the message id is read from the field when
  		// the task runs.
  		if(isLoading()) {
      		activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
      		
      	} else {         
  			task = new CallbackAsyncTask<Date, Void, Message>(activityHelper.getParentActivity(), new IWebServiceCallback<Date, Message>() {

  	         	@Override
  				public Message run(Date... _params)
  						throws JSONRPCException {	         		
  	         		// The server decides between sending now and holding until the date; the
  	         		// success handler tells which from the returned date.
  	         		return MessageService.getInstance().scheduleMessage(message.getId(), _params[0]);
  				}

  	         	@Override
  				public void success(Message _message) {
  					scheduleMessageTaskSuccess(_message);
  				}
  	
  				@Override
  				public void error(JSONRPCException _err) {
  					scheduleMessageTaskError(_err, _date);
  				}
  			}, true, false);
  			
  			((CallbackAsyncTask<Date, Void, Message>) task).execute(_date);
      	}
  	}
  	
  	/**
  	 * The server's date decides the toast: still in the future means scheduled, anything else
  	 * means sent. For example, "now" sends new Date(), which is no longer after the clock when the
  	 * reply arrives, so it reports sent. The shared list entry is updated before the screen
  	 * closes.
  	 */
  	private void scheduleMessageTaskSuccess(Message _message) {
		message = _message;
				
		if(message.getDateToSend().after(new Date())) {
			activityHelper.displayToast(R.string.toast_message_successfully_scheduled, Toast.LENGTH_SHORT);  		
		} else {
			activityHelper.displayToast(R.string.toast_message_successfully_sent, Toast.LENGTH_SHORT); 
		}
		
		Activity directParent = MessageActivityGroup.getInstance().getDirectParent();		
		if(directParent instanceof MessageListSentActivity) {
			MessageListSentActivity parentActivity = (MessageListSentActivity)directParent;
			
			((Message)mixed.get()).update(message);
			parentActivity.updateMixedFromChild(mixed);
		}
  		
  		finish();
  	}
  	
    /**
     * Retry resends the same date that failed, not a new current time.
     */
    private void scheduleMessageTaskError(JSONRPCException _err, final Date _date) {
    	Log.e(this.toString()+": scheduleMessageTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	scheduleMessageTask(_date);
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, null)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
    	}
  	}
  	
  //Task: deleteMessage	
  	private void deleteMessageTask() {
  		// Deletes the message on the server. The result pairs a flag with the customer's
  		// remaining-message count.
  		if(isLoading()) {
      		activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
      		
      	} else {         
  			task = new CallbackAsyncTask<Message, Void, AbstractMap.SimpleEntry<Boolean, Integer>>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, AbstractMap.SimpleEntry<Boolean, Integer>>() {

  	         	@Override
  				public AbstractMap.SimpleEntry<Boolean, Integer> run(Message... _params)
  						throws JSONRPCException {	         		
  	         		return MessageService.getInstance().deleteMessage(_params[0].getId());
  				}

  	         	@Override
  				public void success(AbstractMap.SimpleEntry<Boolean, Integer> _result) {
  					deleteMessageTaskSuccess(_result);
  				}
  	
  				@Override
  				public void error(JSONRPCException _err) {
  					deleteMessageTaskError(_err);
  				}
  			}, true, false);
  			
  			((CallbackAsyncTask<Message, Void, AbstractMap.SimpleEntry<Boolean, Integer>>) task).execute(message);
      	}
  	}
  	
  	/**
  	 * Only the count from the result is used; it updates the customer's rights. The parent list,
  	 * when it is the direct parent, is asked to drop this message before the screen closes.
  	 */
  	private void deleteMessageTaskSuccess(AbstractMap.SimpleEntry<Boolean, Integer> _result) {
  		activityHelper.displayToast(R.string.toast_message_successfully_deleted, Toast.LENGTH_SHORT);  		
  		AppManager.getInstance().getLoggedCustomer().getCustomerRights().setRemainingMessage( _result.getValue() );
  		
  		Activity directParent = MessageActivityGroup.getInstance().getDirectParent();		
		if(directParent instanceof MessageListSentActivity) {
			MessageListSentActivity parentActivity = (MessageListSentActivity)directParent;
			
			parentActivity.removeMixedFromChild(new Mixed(message));
		}
  		
		finish();
  	}
  	
    /**
     * Retry repeats the delete; cancel keeps the screen as it was.
     */
    private void deleteMessageTaskError(JSONRPCException _err) {
    	Log.e(this.toString()+": deleteMessageTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	deleteMessageTask();
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, null)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
    	}
  	}

	//Upload: uploadMessageRecord
	private void uploadMessageRecordTask(final Uri _uri) {	
		// A message with no id is saved first, and this method runs again from createMessageTask's
		// success callback with the same URI.
		if(TextUtils.isEmpty(message.getId())) { //Automatic save
			createMessageTask(new ICallback() {
                @Override
                public void call(Object... _params) {
                	uploadMessageRecordTask(_uri);
                }
            });
        
		} else {
			// The file name is whatever follows the last '/' in the resolved path. For example,
			// "/sdcard/DCIM/clip.mp4" gives "clip.mp4".
			String recFilePath = FileUtils.getPath(this, _uri);
			String fileName = recFilePath.substring(recFilePath.lastIndexOf('/')+1, recFilePath.length());		
			String fileMime = FileUtils.getMimeType(this, _uri);	
			
			// 2: audio, 1: video
			Integer mediaType = ( fileMime.toLowerCase().startsWith("audio/") ) ? MediaHelper.MEDIA_TYPE_AUDIO : MediaHelper.MEDIA_TYPE_VIDEO;
		
			// Only audio/mpeg, video/mp4 and video/x-sgi-movie are accepted. The alert text
			// depends on whether the MIME type starts with "audio/", so an unsupported audio file
			// gets the audio-specific message.
			if( !fileMime.equalsIgnoreCase("audio/mpeg") && !fileMime.equalsIgnoreCase("video/mp4") && !fileMime.equalsIgnoreCase("video/x-sgi-movie") ) {
		    	AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), R.string.alert_message_create_uncompatible_mime, ( mediaType==MediaHelper.MEDIA_TYPE_AUDIO ) ? R.string.alert_message_create_media_audio_uncompatible_mime_message : R.string.alert_message_create_media_video_uncompatible_mime_message , R.string.alert_ok, null);
			
			} else {
				// A file MediaPlayer cannot open is reported as incompatible, just like a wrong
				// MIME type.
				MediaPlayer mp = MediaPlayer.create(this, _uri);
				if( mp == null ) {
					AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), R.string.alert_message_create_uncompatible_mime, ( mediaType==MediaHelper.MEDIA_TYPE_AUDIO ) ? R.string.alert_message_create_media_audio_uncompatible_mime_message : R.string.alert_message_create_media_video_uncompatible_mime_message , R.string.alert_ok, null);
					return;
				}
				// The conversion to seconds truncates, so a 900 ms clip becomes 0 and is rejected
				// as too short below.
				Long duration = TimeUnit.MILLISECONDS.toSeconds(mp.getDuration());
				mp.release();
				
				if( duration <= 0 ) {
                    AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.alert_message_create_rec_too_short), getString(R.string.alert_ok), null);
				
				} else if( TimeUnit.SECONDS.toMinutes(duration) > (AppManager.getInstance().getLoggedCustomer().getCustomerRights().getMaxMessageDuration()+3)) {
					// Whole minutes are compared with the allowed maximum plus 3. For example,
					// with a maximum of 5, a clip of 8 min 59 s (539 s, 8 minutes) passes, while 9
					// min 00 s (9 minutes, which is more than 8) triggers the upgrade prompt.
					activityHelper.displayTwoButtonAlert(getString(R.string.alert_message_create_rec_too_long), getString(R.string.alert_upgrade), new ICallback() {
			    		    @Override public void call(Object... _params) {
			    		    	activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
			    				AppManager.getInstance().invalidateLoggedCustomer();
			    		    }
			    		}, getString(R.string.alert_cancel), null);
				
				} else {
		    		// Set before the upload starts, so that if startUpload throws,
		    		// uploadMessageTaskError sees a pending record and offers retry.
		    		tmpMessageRecord = new MessageRecord(recFilePath, _uri.toString(), duration);
					
					// The API key and, when one exists, the current session id go in the query
					// string. This ties the upload to the same server session as the JSON-RPC
					// calls.
					uploadRequest = new UploadRequest(activityHelper.getParentActivity(), com.pelsavan.wideovox.core.Constants.getWebserviceUploadRecordUri()+"?ak="+Constants.API_KEY+((JSONRPCHttpClient.session_id != null) ? "&PHPSESSID="+JSONRPCHttpClient.session_id : "")); 
					// The form sends the file under "file", along with the message id, the
					// media-type constant, the duration in seconds, and the device id when one is
					// known.
					uploadRequest.addFileToUpload(recFilePath, "file", fileName, fileMime);
					uploadRequest.addParameter("id_message", message.getId());
					uploadRequest.addParameter("id_message_type", mediaType.toString());
					uploadRequest.addParameter("duration", duration.toString());
					if(AppManager.getInstance().getDeviceID() != null) {
						uploadRequest.addParameter("device_uid", AppManager.getInstance().getDeviceID());
					}
					
					// The upload also shows a system notification, with its own texts for
					// in-progress, success and error.
					uploadRequest.setNotificationConfig(android.R.drawable.ic_menu_upload, getString(R.string.notification_message_create_upload_media), getString(R.string.notification_message_create_upload_media_in_progress), getString(R.string.notification_message_create_upload_media_success), getString(R.string.notification_message_create_upload_error), true);
					
					// Progress and preview are shown only after the service has accepted the
					// request. The record is placed into message so the preview fragment receives
					// it, and the overlay that displayRecPreviewFragment just showed is hidden
					// again for the duration of the upload.
					try {
						uploadIntent = UploadService.startUpload(uploadRequest);
						
				    	showProgress(true, MediaHelper.createThumbnail(recFilePath));
				    	message.setMessageRecord( tmpMessageRecord );	    	
				    	displayRecPreviewFragment();
				    	uploadDeleteLayout.setVisibility(View.GONE);				    	
						
					} catch(Exception exc) {
						Log.e(this.toString()+": AndroidUploadService: ", exc.getLocalizedMessage(), exc);	
						
						uploadMessageTaskError(exc);
					}
				}
			}
		}
	}
	
	//Upload: uploadMessageAttachment
	 	private void uploadMessageAttachmentTask(final Uri _uri) {	
	 			
		// No id check is made here; addAttachment, the only path to the picker shown, already
		// requires a saved message. Retries come from uploadMessageTaskError.
		String attachmentFilePath = FileUtils.getPath(this, _uri);
		String fileMime = FileUtils.getMimeType(this, _uri);
		
		String fileName = attachmentFilePath.substring(attachmentFilePath.lastIndexOf('/')+1, attachmentFilePath.length());
		
		// The allowed types are exactly those updateAttachmentUI has icons for: PDF, Word, Excel,
		// PowerPoint, JPEG and portable bitmap. Any other type gets the incompatible alert and no
		// upload.
		if( !fileMime.equalsIgnoreCase("application/pdf") && !fileMime.equalsIgnoreCase("application/vnd.ms-powerpoint") && !fileMime.equalsIgnoreCase("application/msword") && !fileMime.equalsIgnoreCase("application/vnd.ms-excel") && !fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document") && !fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") && !fileMime.equalsIgnoreCase("image/jpeg") && !fileMime.equalsIgnoreCase("image/x-portable-bitmap") ) {
	    	AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, getString(R.string.alert_message_create_uncompatible_mime), getString(R.string.alert_ok), null);
		
		} else {
    		// The first argument marks the two image types, JPEG and portable bitmap.
    		tmpMessageAttachment = new MessageAttachment(Boolean.valueOf(fileMime.equalsIgnoreCase("image/x-portable-bitmap") || fileMime.equalsIgnoreCase("image/jpeg")), fileName, fileMime, _uri.toString(), attachmentFilePath);
			
			// Same query-string scheme as the record upload, but sent to the attachment endpoint
			// and with the file under "attachment_file".
			uploadRequest = new UploadRequest(activityHelper.getParentActivity(), com.pelsavan.wideovox.core.Constants.getWebserviceUploadAttachmentUri()+"?ak="+Constants.API_KEY+((JSONRPCHttpClient.session_id != null) ? "&PHPSESSID="+JSONRPCHttpClient.session_id : "")); 
			uploadRequest.addFileToUpload(attachmentFilePath, "attachment_file", fileName, fileMime);
			uploadRequest.addParameter("id_message", message.getId());
			
			uploadRequest.setNotificationConfig(android.R.drawable.ic_menu_upload, getString(R.string.notification_message_create_upload_attachment), getString(R.string.notification_message_create_upload_in_progress), getString(R.string.notification_message_create_upload_attachment_success), getString(R.string.notification_message_create_upload_error), true);
			
			// On a successful start, the pending attachment is shown with a generic progress icon,
			// and its context menu is withdrawn until the upload completes.
			try {
				uploadIntent = UploadService.startUpload(uploadRequest);
				
		    	showProgress(true, null);
		    	message.setAttachment( tmpMessageAttachment );	    	
		    	updateAttachmentUI();
	    		unregisterForContextMenu(attachmentLayout);
				
			} catch(Exception exc) {
				Log.e(this.toString()+": AndroidUploadService: ", exc.getLocalizedMessage(), exc);	
				
				uploadMessageTaskError(exc);
			}
		}
	}
	 	
	/**
	 * Driven by the receiver; it only moves the bar. The label and visibility were already set by
	 * showProgress.
	 */
	void uploadMessageTaskProgress(final int _progress) {
		progressBar.setProgress(_progress);
	}
	
	/**
	 * The response body must be JSON with "success" true and a message id. Otherwise its "error"
	 * text goes to the error handler. A valid reply for a different message id is ignored, and the
	 * pending state is left untouched. For the current message, it adopts the server copy, clears
	 * all upload state, and redraws, so updateUI sees the new record or attachment URL.
	 */
	void uploadMessageTaskSuccess(final int _serverResponseCode, final String _serverResponseMessage, final String _responseMessage) {
		Log.d(this.toString()+": uploadMessageRecordTaskSuccess: ", "_serverResponseCode: "+_serverResponseCode+", _serverResponseMessage: "+ _serverResponseMessage+", _responseMessage: "+_responseMessage);
		
		try {
			// The body is trimmed first, so surrounding whitespace does not break parsing;
			// malformed JSON is routed to uploadMessageTaskError.
			JSONObject jsonResponse = new JSONObject(_responseMessage.trim());
			
			Message tmpMessage = new Message(jsonResponse);
			
			if(!jsonResponse.optBoolean(("success")) || tmpMessage==null || TextUtils.isEmpty(tmpMessage.getId())) {
				uploadMessageTaskError(new Exception(jsonResponse.optString(("error"))));
				return;
			}
			
			// The comparison ignores case.
			if(!tmpMessage.getId().equalsIgnoreCase(message.getId())) {
				return;
			}
						
			message = tmpMessage;			
			
		} catch (JSONException e) {
			uploadMessageTaskError(e);
			return;
		}
		
		// Cleared only after message holds the server copy, so updateUI does not restore the
		// temporary record or attachment.
		tmpMessageRecord = null;
		tmpMessageAttachment = null;
		uploadRequest = null;
		
		updateUI();
	}
	
	/**
	 * Acts only when this screen has a pending record or attachment. It drops uploadRequest and
	 * hides progress, but keeps the temporary object so retry can rebuild the upload from its
	 * stored URI. Cancel clears everything and redraws without the pending item.
	 */
	void uploadMessageTaskError(final Exception _err) {
		Log.e(this.toString()+": uploadMessageTaskError: ", _err.getLocalizedMessage());
		
		if(tmpMessageRecord!=null || tmpMessageAttachment!=null) {
			uploadRequest = null;
			showProgress(false, null);

	    	// Record takes precedence if both were somehow set; the URI is parsed back from the
	    	// string stored in the temporary object and run through the same upload path, checks
	    	// included.
	    	ICallback callbackRetry = new ICallback() {
	    	    @Override
				public void call(Object... _params) {
	    	    	if(tmpMessageRecord!=null) {
	    	    		uploadMessageRecordTask(Uri.parse(tmpMessageRecord.getMediaUrl()));
	    	    		
	    	    	} else if(tmpMessageAttachment!=null) {
	    	    		uploadMessageAttachmentTask(Uri.parse(tmpMessageAttachment.getUrl()));
	    	    	}
	    	    }
	    	};   
	    	
	    	// Clearing both temporary objects before updateUI stops the redraw from putting the
	    	// failed upload back onto the screen.
	    	ICallback callbackCancel = new ICallback() {
	    	    @Override
				public void call(Object... _params) {
	    	    	tmpMessageRecord = null;
	    	    	tmpMessageAttachment = null;
	    	    	uploadRequest = null;
	    	    	updateUI();
	    	    }
	    	};  
	    	
	    	activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), callbackCancel);
		}
	}
	
	//Task: addRecipient
  	@SuppressWarnings("unchecked")
	private void addRecipientsTask(final ArrayList<String> _contactIds, final ArrayList<String> _groupIds) {         
			// Sends both id lists as the task parameters, contacts first and groups second. The
			// returned pair holds a list and the new recipient count, and only the count is used.
			task = new CallbackAsyncTask<ArrayList<String>, Void, AbstractMap.SimpleEntry<MixedList, Integer>>(activityHelper.getParentActivity(), new IWebServiceCallback<ArrayList<String>, AbstractMap.SimpleEntry<MixedList, Integer>>() {

	         	@Override
				public AbstractMap.SimpleEntry<MixedList, Integer> run(ArrayList<String>... _params)
						throws JSONRPCException {	         		
	         		// The message id is read from the field when the task runs.
	         		return MessageRecipientService.getInstance().addMessageRecipients(message.getId(), _params[0], _params[1]);
				}

	         	@Override
				public void success(AbstractMap.SimpleEntry<MixedList, Integer> _result) {
					addRecipientsTaskSuccess(_result);
				}
	
				@Override
				public void error(JSONRPCException _err) {
					addRecipientsTaskError(_err, _contactIds, _groupIds);
				}
			}, true, false);
			
			((CallbackAsyncTask<ArrayList<String>, Void, AbstractMap.SimpleEntry<MixedList, Integer>>) task).execute(_contactIds, _groupIds);
	}
	
	/**
	 * Reuses the child-update path, which also sets childInteracted, so the next onResume does not
	 * immediately refetch over the new count.
	 */
	private void addRecipientsTaskSuccess(AbstractMap.SimpleEntry<MixedList, Integer> _result) {
		this.updateRecipientSelectedCountFromChild(_result.getValue());
	}
	
    /**
     * Retry resends the same two id lists; cancel leaves the recipients unchanged.
     */
    private void addRecipientsTaskError(JSONRPCException _err, final ArrayList<String> _contactIds, final ArrayList<String> _groupIds) {
    	Log.e(this.toString()+": addRecipientsTaskError: ", _err.getLocalizedMessage());
    	
    	ICallback callbackRetry = new ICallback() {
    	    @Override
			public void call(Object... _params) {
    	    	addRecipientsTask(_contactIds, _groupIds);
    	    }
    	};    	
    	
    	if(!super.parseTaskError(_err, callbackRetry, null)) {
    		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
    	}
	}
}
