/*
 * Shows one received message and lets the user open its attachment, delete it, or report that it
 * was played. onCreate unwraps the Message from the intent's "mixed" extra, and initUI fills in
 * the title, author and date. onResume then either draws the recording preview, attachment and
 * description through updateUI, or first fetches the full detail from the server and calls
 * updateUI on success. The fetch, delete and played-report tasks all go into the inherited task
 * field, each behind the same isLoading check. Their error handlers offer a retry that simply
 * calls the starter again.
 */
package com.pelsavan.wideovox.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.core.FileUtils;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.fragment.RecPreviewFragment;
import com.pelsavan.wideovox.webservice.MessageService;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * A MessageDetailReceivedActivity class that shows the message detail of the message received.
 */
public class MessageDetailReceivedActivity extends BaseAsyncActivity {

    /**
     * Wrapper received in the intent, kept so a successful delete can hand this same object to the
     * parent list's removeMixedFromChild.
     */
    private Mixed mixed = null;

    /**
     * Starts as the message unwrapped from the intent; getMessageDetailTaskSuccess replaces it
     * with the detail the server returns.
     */
    private Message message = null;

    private ImageView attachmentImageView = null;
    private LinearLayout attachmentLayout = null;
    private TextView attachmentTextView = null;
    private TextView titleTextView = null;
    private TextView authorTextView = null;
    private TextView dateTextView = null;
    private TextView descriptionTextView = null;
    private Button deleteButton = null;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.activity_message_detail_received);

        // The intent must carry a "mixed" extra whose get() returns a Message; otherwise the cast
        // or the null dereference fails before any view is set up.
        mixed = (Mixed) getIntent().getSerializableExtra("mixed");
        message = (Message) mixed.get();

        String text = message.getTitle();
        if (TextUtils.isEmpty(text)) {
            text = "-";
        }
        // Uses the same rule as the title view in initUI, so an empty title shows as "-".
        activityTitle = text;

        // Must run after message is assigned, because initUI reads its title, author and date.
        initUI(_savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A record with a non-empty media URL counts as detail already loaded, so the screen is
        // drawn with no network call. Otherwise a fetch starts, unless a task is running or the
        // activity is finishing. Because onResume runs on every return to this screen, this check
        // is what stops repeated fetches once detail is present.
        if ((message.getMessageRecord() != null) && (!TextUtils.isEmpty(message.getMessageRecord().getMediaUrl())) ) {
            updateUI();
        } else if (!isLoading() && !isFinished()) {
            getMessageDetailTask();
        }
    }

    /**
     * Fills only the fields the list entry already has; the attachment and description are written
     * later by updateUI.
     */
    private void initUI(Bundle _savedInstanceState) {
        attachmentLayout = (LinearLayout) findViewById(R.id.layout_message_attachment);
        attachmentImageView = (ImageView) findViewById(R.id.imageView_message_attachment);
        attachmentTextView = (TextView) findViewById(R.id.textView_message_attachment);

        titleTextView = (TextView) findViewById(R.id.text_message_detail_title);
        authorTextView = (TextView) findViewById(R.id.text_message_detail_author);
        dateTextView = (TextView) findViewById(R.id.text_message_detail_date);

        descriptionTextView = (TextView) findViewById(R.id.text_message_detail_description);
        deleteButton = (Button) findViewById(R.id.button_message_detail_delete);

        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachment();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessageTask();
            }
        });

        /* If title received is empty, show the default text */
        String text = message.getTitle();
        titleTextView.setText(TextUtils.isEmpty(text) ? "-" : text);
        // getAuthor() must not return null here.
        authorTextView.setText(getString(R.string.text_message_received_author, message.getAuthor().getName()));

        // Formats day without padding, abbreviated month and four-digit year, then 24-hour time;
        // an hour of 9 and minute of 5 give "09:05". Both use the app's locale, and the date view
        // is left untouched when no date is set.
        if (message.getDateReceived() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", AppManager.getInstance().getLocale());
            String dateString = sdf.format(message.getDateReceived());
            // Reuses the same formatter, keeping its locale, with only the pattern swapped.
            sdf.applyPattern("HH:mm");
            String timeString = sdf.format(message.getDateReceived());
            dateTextView.setText(getString(R.string.text_message_received_date, getString(R.string.text_datetime, dateString, timeString)));
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void updateUI() {
        // A new fragment is built and switched in on every call, so each resume with loaded detail
        // shows a fresh preview carrying the current message.
        displayRecPreviewFragment();

        // getAttachment() must not be null; the attachment layout is only made visible when the
        // attachment URL is non-empty.
        if (!TextUtils.isEmpty(message.getAttachment().getUrl())) {
            File attachment = new File(message.getAttachment().getUrl());
            // The MIME type is worked out from the URL treated as a file path, and getMimeType
            // must not return null because the comparisons below dereference it.
            String fileMime = FileUtils.getMimeType(attachment);

            Integer fallbackThumbnailResId;
            // Comparisons ignore case; for example "application/vnd.ms-excel" selects the Excel
            // icon, and any type not listed ends in the default icon.
            if (fileMime.equalsIgnoreCase("application/pdf")) {
                fallbackThumbnailResId = R.drawable.message_attachment_pdf_icon;
            } else if (fileMime.equalsIgnoreCase("application/msword") || fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                fallbackThumbnailResId = R.drawable.message_attachment_word_icon;
            } else if (fileMime.equalsIgnoreCase("application/vnd.ms-excel") || fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                fallbackThumbnailResId = R.drawable.message_attachment_excel_icon;
            } else if (fileMime.equalsIgnoreCase("application/vnd.ms-powerpoint") ) {
                fallbackThumbnailResId = R.drawable.message_attachment_powerpoint_icon;
            } else if (fileMime.equalsIgnoreCase("image/jpeg")|| fileMime.equalsIgnoreCase("image/x-portable-bitmap") ){
                fallbackThumbnailResId = R.drawable.message_attachment_default_icon;
            } else {
                fallbackThumbnailResId = R.drawable.message_attachment_default_icon;
            }
            // The chosen icon resource is passed with the thumbnail preview URL, not the
            // attachment URL.
            AppManager.getInstance().getImageManager(this).displayImage(message.getAttachment().getThumbnailPreviewUrl(), attachmentImageView, fallbackThumbnailResId, null);
            attachmentTextView.setText(message.getAttachment().getOriginalName());

            attachmentLayout.setVisibility(View.VISIBLE);
        }

        String text = message.getDescription();
        descriptionTextView.setText(TextUtils.isEmpty(text) ? "-" : text);
    }

    private void displayRecPreviewFragment() {
        Fragment recPreviewFragment = new RecPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", message);
        recPreviewFragment.setArguments(bundle);
        // The fragment reads the message from the "message" argument; activityHelper performs the
        // switch.
        activityHelper.switchToFragment(recPreviewFragment);
    }

    private void openAttachment() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The attachment URL string is parsed as-is into a VIEW intent and wrapped in a chooser
        // with no title; the chooser is launched through the MessageActivityGroup singleton rather
        // than this activity.
        intent.setData(Uri.parse(message.getAttachment().getUrl()));
        MessageActivityGroup.getInstance().startActivity(Intent.createChooser(intent, null));
    }

    private void getMessageDetailTask() {
        // While a task is loading, the request is refused with a toast rather than queued.
        if (isLoading()) {
            activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
        } else {
            task = new CallbackAsyncTask<Message, Void, Message>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, Message>() {
                @Override
                public Message run(Message... _params) throws JSONRPCException {
                    // Looks up the detail by the read id of the single message passed to execute.
                    return MessageService.getInstance().getMessagesReceivedDetail(_params[0].getMessageReadId());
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
            ((CallbackAsyncTask) task).execute(new Message[]{message});
        }
    }

    private void getMessageDetailTaskSuccess(Message _message) {
        // The returned object replaces the whole message, so later tasks, the preview fragment and
        // the next onResume check all use it.
        message = _message;
        updateUI();
    }

    /**
     * The error is logged and parseTaskError gets first chance to handle it. If it returns false,
     * a two-button alert offers Retry, which refetches, or Quit, which finishes, since the screen
     * cannot be completed without the detail.
     */
    private void getMessageDetailTaskError(final JSONRPCException _err) {
        Log.e(this.toString() + ": getMessageDetailTaskError: ", _err.getLocalizedMessage());

        ICallback callbackRetry = new ICallback() {
            @Override
            public void call(Object... params) {
                getMessageDetailTask();
            }
        };
        ICallback callbackCancel = new ICallback() {
            @Override
            public void call(Object... params) {
                finish();
            }
        };
        if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
            activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackCancel);
        }
    }

    /**
     * Reached only through playedMessageFromChild. If another task is loading, the played report
     * is dropped with a toast, not retried later.
     */
    private void recordMessagePlayedTask() {
        if (isLoading()) {
            activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
        } else {
            task = new CallbackAsyncTask<Message, Void, Boolean>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, Boolean>() {
                @Override
                public Boolean run(Message... _params) throws JSONRPCException {
                    // Sends the read id of the message currently held, which may be the fetched
                    // detail.
                    return MessageService.getInstance().recordMessagePlayed(_params[0].getMessageReadId());
                }

                @Override
                public void success(Boolean _success) {
                    recordMessagePlayedTaskSuccess(_success);
                }

                @Override
                public void error(JSONRPCException _err) {
                    recordMessagePlayedTaskError(_err);
                }
            }, true, false);
            ((CallbackAsyncTask) task).execute(new Message[]{message});
        }
    }

    private void recordMessagePlayedTaskSuccess(Boolean _success) {

    }

    /**
     * No cancel callback is given, so dismissing the alert leaves the message screen open.
     */
    private void recordMessagePlayedTaskError(final JSONRPCException _err) {
        Log.e(this.toString() + ": recordMessagePlayedTaskError: ", _err.getLocalizedMessage());

        ICallback callbackRetry = new ICallback() {
            @Override
            public void call(Object... params) {
                recordMessagePlayedTask();
            }
        };
        if (!super.parseTaskError(_err, callbackRetry, null)) {
            activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
        }
    }

    private void deleteMessageTask() {
        if (isLoading()) {
            activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
        } else {
            task = new CallbackAsyncTask<Message, Void, Boolean>(activityHelper.getParentActivity(), new IWebServiceCallback<Message, Boolean>() {
                @Override
                public Boolean run(Message... _params) throws JSONRPCException {
                    // A false result from the service is turned into an exception, so a refused
                    // delete goes through deleteTaskError, not deleteTaskSuccess.
                    boolean result = MessageService.getInstance().deleteMessageRecipientLink(_params[0].getMessageReadId());
                    if (!result) {
                        throw new JSONRPCException();
                    }
                    return true;
                }

                @Override
                public void success(Boolean _success) {
                    deleteTaskSuccess(_success);
                }

                @Override
                public void error(JSONRPCException _err) {
                    deleteTaskError(_err);
                }
            }, true, false);
            ((CallbackAsyncTask) task).execute(new Message[]{message});
        }
    }

    private void deleteTaskSuccess(Boolean _success) {
        // The parent list is updated before finish(), so the deleted entry is already gone when
        // that list is shown again.
        activityHelper.displayToast(R.string.toast_message_successfully_deleted, Toast.LENGTH_SHORT);

         /* Remove the message from the parent list */
        Activity directParent = MessageActivityGroup.getInstance().getDirectParent();
        // Only a MessageListReceivedActivity direct parent gets the removal; any other parent
        // keeps its list unchanged.
        if (directParent instanceof MessageListReceivedActivity) {
            MessageListReceivedActivity parentActivity = (MessageListReceivedActivity) directParent;
            parentActivity.removeMixedFromChild(mixed);
        }

        finish();
    }

    /**
     * When parseTaskError handles the error, its cancel callback finishes the activity. The
     * fallback alert passes null for cancel, so dismissing it keeps the message open.
     */
    private void deleteTaskError(final JSONRPCException _err) {
        Log.e(this.toString() + ": deleteTaskError: ", _err.getLocalizedMessage());

        ICallback callbackRetry = new ICallback(){
            @Override
            public void call(Object... params) {
                deleteMessageTask();
            }
        };
        ICallback callbackCancel = new ICallback(){
            @Override
            public void call(Object... params) {
                finish();
            }
        };
        if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
            activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
        }
    }

    /**
     * Public hook for callers outside this class; it posts to the UI thread, so it may be called
     * from any thread.
     */
    public void playedMessageFromChild() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordMessagePlayedTask();
            }
        });
    }
}
