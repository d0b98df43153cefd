/*
 * Shows the detail of one sent or scheduled message and lets the user refresh it, share its link,
 * open its attachment, view statistics, duplicate it or delete it. onCreate reads the Mixed
 * wrapper from the intent and fills the header from that copy. onResume and the refresh item then
 * fetch the full message from MessageService, and updateUI redraws the recipients, share intent,
 * attachment and description from the result. Delete and duplicate each run one async task, update
 * the logged customer's remaining message count, notify the parent list when it is a
 * MessageListSentActivity, and finish. All three tasks share the inherited task field and are
 * refused with a toast while isLoading() is true.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import com.pelsavan.wideovox.ui.menu.HomeAwayShareProvider;
import com.pelsavan.wideovox.webservice.MessageService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.Date;

public class MessageDetailSentActivity extends BaseAsyncActivity {

    /**
     * Captured in onPrepareOptionsMenu and read by updateUI to publish the share intent, so the
     * menu must be prepared before a detail fetch succeeds.
     */
    private HomeAwayShareProvider shareActionProvider;

    /**
     * Wrapper received from the list; kept so the same object can be handed back to the parent
     * list when the message is deleted.
     */
    private Mixed mixed = null;
    /**
     * Starts as the message inside mixed and is replaced by the server copy after each successful
     * detail fetch; every task sends this message's id.
     */
    private Message message = null;

    private ImageView attachmentImageView = null;
    private LinearLayout attachmentLayout = null;
    private TextView attachmentTextView = null;
    private TextView titleTextView = null;
    private TextView authorTextView = null;
    private TextView descriptionTextView = null;
    private TextView dateTextView = null;
    private TextView recipientsTextView = null;
    private Button statisticsButton = null;
    private Button duplicateButton = null;
    private Button deleteButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail_sent);

        // Set mixed and message
        mixed = (Mixed) getIntent().getSerializableExtra("mixed");
        // Cast without checks: the intent must carry a Mixed under "mixed" whose get() returns a
        // Message.
        message = (Message) mixed.get();
        String title = message.getTitle();
        // A null or empty title shows as "-", the same fallback initUI uses for the title view.
        if (TextUtils.isEmpty(title)) {
            title = "-";
        }
        activityTitle = title;
        // initUI fills only what the intent's copy already holds; recipients, attachment,
        // description and share wait for updateUI after the fetch.
        initUI(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because the menu is rebuilt on every prepare, and inflating again without
        // it would add duplicate refresh and share items.
        menu.clear();
        getMenuInflater().inflate(R.menu.icon_refresh, menu);
        getMenuInflater().inflate(R.menu.icon_share, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_share);
        // The share item's action provider is cast to HomeAwayShareProvider, so the menu resource
        // must declare that class.
        shareActionProvider = (HomeAwayShareProvider) menuItem.getActionProvider();
        menuItem.setIcon(R.drawable.ic_share);
        return true;
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the title as subject and the share link as body;
     * updateUI rebuilds it on each call, so it follows the latest fetched message.
     */
    private Intent getMessageShareIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, message.getTitle());
        String shareLink = message.getShareLink();
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        return sendIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh re-fetches the detail; getMessageDetailTask itself drops the request with a
            // toast if a task is running.
            case R.id.menu_icon_refresh:
                getMessageDetailTask();
                result = true;
                break;
            default:
                // Other items, including share, fall through to the base handling.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches fresh detail on every return to the screen unless a task is already running or
        // isFinished() reports true.
        if (!isLoading() && !isFinished()) {
            getMessageDetailTask();
        }
    }

    /**
     * Wires views and listeners and fills title, author and date from the intent's message;
     * savedInstanceState is not read.
     */
    private void initUI(Bundle savedInstanceState) {
        // Get View
        attachmentLayout = (LinearLayout) findViewById(R.id.layout_message_attachment);
        attachmentImageView = (ImageView) findViewById(R.id.imageView_message_attachment);
        attachmentTextView = (TextView) findViewById(R.id.textView_message_attachment);
        titleTextView = (TextView) findViewById(R.id.text_message_detail_title);
        authorTextView = (TextView) findViewById(R.id.text_message_detail_author);
        descriptionTextView = (TextView) findViewById(R.id.text_message_detail_description);
        dateTextView = (TextView) findViewById(R.id.text_message_detail_date);
        recipientsTextView = (TextView) findViewById(R.id.text_message_detail_recipients);
        statisticsButton = (Button) findViewById(R.id.button_message_detail_sent_statistics);
        duplicateButton = (Button) findViewById(R.id.button_message_detail_sent_duplicate);
        deleteButton = (Button) findViewById(R.id.button_message_detail_delete);

        // Listener
        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachment();
            }
        });

        statisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current message, which may be the refreshed copy, is passed to the
                // statistics screen, and that screen is started as a child of
                // MessageActivityGroup.
                Intent intent = new Intent(MessageDetailSentActivity.this, MessageDetailSentStatisticsActivity.class);
                intent.putExtra("message", message);
                MessageActivityGroup.getInstance().startChildActivity(
                        MessageDetailSentStatisticsActivity.class.getSimpleName(), intent);
            }
        });

        duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                duplicateMessageTask();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessageTask();
            }
        });

        // initial data
        String title = message.getTitle();
        titleTextView.setText(TextUtils.isEmpty(title) ? "-" : title);
        authorTextView.setText(message.getAuthor().getName());

        // Sent date / programmed date
        Date date = null;
        Integer idStringResource = null;
        // End of sending wins, then start of sending, both labelled as sent; with neither set, the
        // planned send date is shown with the scheduled label. A message with only dateSendStart
        // set therefore shows that start time as its sent date.
        if (message.getDateSendEnd() != null) {
            date = message.getDateSendEnd();
            idStringResource = R.string.text_message_sent_date_sent;
        } else if (message.getDateSendStart() != null) {
            date = message.getDateSendStart();
            idStringResource = R.string.text_message_sent_date_sent;
        } else {
            date = message.getDateToSend();
            idStringResource = R.string.text_message_sent_date_scheduled;
        }
        // One formatter in the app's locale gives the day text, then applyPattern switches the
        // same instance to 24-hour HH:mm for the time text; both are merged through text_datetime
        // into the chosen label.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy", AppManager.getInstance().getLocale());
        String dateText = dateFormatter.format(date);
        dateFormatter.applyPattern("HH:mm");
        String timeText = dateFormatter.format(date);
        dateTextView.setText(getString(idStringResource.intValue(), getString(R.string.text_datetime, dateText, timeText)));
    }

    /**
     * Runs after each successful detail fetch to redraw everything that depends on the server copy
     * of message, including the share intent on shareActionProvider.
     */
    private void updateUI() {
        // recipients
        displayRecPreviewFragment();

        // Share
        shareActionProvider.setShareIntent(getMessageShareIntent());

        // The attachment block runs only when an attachment with a non-empty URL exists; otherwise
        // attachmentLayout keeps the visibility set by the layout.
        if (message.getAttachment() != null && !TextUtils.isEmpty(message.getAttachment().getUrl())) {
            // Attachment
            File file = new File(message.getAttachment().getUrl());
            // The URL is wrapped in a File only so FileUtils.getMimeType can derive the type from
            // it; the type picks the icon id below.
            String fileMime = FileUtils.getMimeType(file);
            Integer id = null;
            // Matches ignore case: PDF, the two Word types, the two Excel types and the
            // application/vnd.ms-powerpoint type get their own icons; every other type, the two
            // image types included, gets the default icon.
            if (fileMime.equalsIgnoreCase("application/pdf")) {
                id = R.drawable.message_attachment_pdf_icon;
            } else if (fileMime.equalsIgnoreCase("application/msword") ||
                    fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                id = R.drawable.message_attachment_word_icon;
            } else if (fileMime.equalsIgnoreCase("application/vnd.ms-excel") ||
                    fileMime.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                id = R.drawable.message_attachment_excel_icon;
            } else if (fileMime.equalsIgnoreCase("application/vnd.ms-powerpoint")) {
                id = R.drawable.message_attachment_powerpoint_icon;
            } else if (fileMime.equalsIgnoreCase("image/jpeg") ||
                    fileMime.equalsIgnoreCase("image/x-portable-bitmap")) {
                // Image are thumbnailed
                id = R.drawable.message_attachment_default_icon;
            } else {
                // Default icon
                id = R.drawable.message_attachment_default_icon;
            }
            // The chosen icon id is passed to the image manager together with the attachment's
            // thumbnail preview URL and the target ImageView.
            AppManager.getInstance().getImageManager(this).displayImage(message.getAttachment().getThumbnailPreviewUrl(), attachmentImageView, id, null);
            attachmentTextView.setText(message.getAttachment().getOriginalName());
            attachmentLayout.setVisibility(View.VISIBLE);
        }

        // description
        String description = message.getDescription();
        // An empty description shows as "-".
        descriptionTextView.setText(description.isEmpty() ? "-" : description);

        // Recipients
        recipientsTextView.setText(getString(R.string.text_message_detail_sent_contacts, message.getRecipientsSelectedCount()));
    }

    /**
     * Display RecPreviewFragment.
     */
    private void displayRecPreviewFragment() {
        // A new RecPreviewFragment carrying the current message is switched in on every updateUI,
        // so each refresh replaces the recipients preview.
        Fragment fragment = new RecPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", message);
        fragment.setArguments(bundle);
        activityHelper.switchToFragment(fragment);
    }

    /**
     * Opens the attachment URL with ACTION_VIEW through a chooser with no title, launched via the
     * MessageActivityGroup.
     */
    private void openAttachment() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(message.getAttachment().getUrl()));
        MessageActivityGroup.getInstance().startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Fetches the sent-message detail for message's id in a CallbackAsyncTask bound to the parent
     * activity; success replaces message and redraws, failure goes to getMessageDetailTaskError.
     */
    private void getMessageDetailTask() {
        // One task at a time: while isLoading() is true the request is dropped with a toast.
        if (isLoading()) {
            activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
            return;
        }
        task = new CallbackAsyncTask<Message, Void, Message>(activityHelper.getParentActivity(),
                new IWebServiceCallback<Message, Message>() {
                    @Override
                    public Message run(Message... _params) throws JSONRPCException {
                        // _params[0] is the message passed to execute below.
                        return MessageService.getInstance().getMessageSentDetail(_params[0].getId());
                    }

                    @Override
                    public void success(Message _message) {
                        getMessageDetailTaskSuccess(_message);
                    }

                    @Override
                    public void error(JSONRPCException _error) {
                        getMessageDetailTaskError(_error);
                    }
                }, true, false);
        ((CallbackAsyncTask<Message, Void, Message>) task).execute(message);
    }

    private void getMessageDetailTaskSuccess(Message _message) {
        // The fetched copy replaces the field, so later share, statistics, delete and duplicate
        // calls use it.
        message = _message;
        updateUI();
    }

    /**
     * Logs the error, then lets parseTaskError handle it with retry and quit callbacks; when it
     * returns false a two-button alert offers retry, which re-runs the fetch, or quit, which
     * finishes the screen.
     */
    private void getMessageDetailTaskError(JSONRPCException _error) {
        Log.e(toString() + ": getMessageDetailTaskError: ", _error.getLocalizedMessage());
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
        // Parse detailed String for exception :
        if (!super.parseTaskError(_error, callbackRetry, callbackCancel)) {
            // Default
            activityHelper.displayTwoButtonAlert(_error.getLocalizedMessage(),
                    getString(R.string.alert_retry), callbackRetry,
                    getString(R.string.alert_quit), callbackCancel);
        }
    }

    /**
     * Deletes the message on the server by id; the result pairs a Boolean with the customer's
     * remaining message count.
     */
    private void deleteMessageTask() {
        if (isLoading()) {
            activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
            return;
        }
        task = new CallbackAsyncTask<Message, Void, SimpleEntry<Boolean, Integer>>(activityHelper.getParentActivity(),
                new IWebServiceCallback<Message, AbstractMap.SimpleEntry<Boolean, Integer>>() {
                    @Override
                    public SimpleEntry<Boolean, Integer> run(Message... _params) throws JSONRPCException {
                        return MessageService.getInstance().deleteMessage(_params[0].getId());
                    }

                    @Override
                    public void success(SimpleEntry<Boolean, Integer> _result) {
                        deleteMessageTaskSuccess(_result);
                    }

                    @Override
                    public void error(JSONRPCException _error) {
                        deleteMessageTaskError(_error);
                    }
                }, true, false);
        ((CallbackAsyncTask<Message, Void, SimpleEntry<Boolean, Integer>>) task).execute(message);
    }

    /**
     * The Integer value of the result is stored as the logged customer's remaining message count
     * before the screen closes.
     */
    private void deleteMessageTaskSuccess(SimpleEntry<Boolean, Integer> _result) {
        activityHelper.displayToast(R.string.toast_message_successfully_deleted, Toast.LENGTH_SHORT);

        // Update remaining message number
        AppManager.getInstance().getLoggedCustomer().getCustomerRights().setRemainingMessage(_result.getValue());

        // Send result to parent activity
        Activity parent = MessageActivityGroup.getInstance().getDirectParent();
        // Only a MessageListSentActivity parent is told to drop the original mixed; under any
        // other parent the list is left as it is.
        if (parent instanceof MessageListSentActivity) {
            MessageListSentActivity messageListSentActivity = (MessageListSentActivity) parent;
            messageListSentActivity.removeMixedFromChild(mixed);
        }

        // Call finish :
        finish();
    }

    /**
     * Unlike the detail error, the fallback here is a long toast with no retry; retry and quit are
     * offered only if parseTaskError uses the callbacks.
     */
    private void deleteMessageTaskError(JSONRPCException _error) {
        Log.e(toString() + ": deleteMessageTaskError: ", _error.getLocalizedMessage());
        ICallback callbackRetry = new ICallback() {
            @Override
            public void call(Object... _params) {
                deleteMessageTask();
            }
        };
        ICallback callbackCancel = new ICallback() {
            @Override
            public void call(Object... _params) {
                finish();
            }
        };
        // Parse detailed String for exception :
        if (!super.parseTaskError(_error, callbackRetry, callbackCancel)) {
            // Default
            activityHelper.displayToast(R.string.toast_message_failed_to_delete, Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks the server to copy the message; the result pairs the new Message with the updated
     * remaining message count.
     */
    private void duplicateMessageTask() {
        if (isLoading()) {
            activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
            return;
        }
        task = new CallbackAsyncTask<Message, Void, SimpleEntry<Message, Integer>>(activityHelper.getParentActivity(),
                new IWebServiceCallback<Message, AbstractMap.SimpleEntry<Message, Integer>>() {
                    @Override
                    public SimpleEntry<Message, Integer> run(Message... _params) throws JSONRPCException {
                        return MessageService.getInstance().duplicateMessage(_params[0].getId());
                    }

                    @Override
                    public void success(SimpleEntry<Message, Integer> _result) {
                        duplicateMessageTaskSuccess(_result);
                    }

                    @Override
                    public void error(JSONRPCException _error) {
                        duplicateMessageTaskError(_error);
                    }
                }, true, false);
        ((CallbackAsyncTask<Message, Void, SimpleEntry<Message, Integer>>) task).execute(message);
    }

    private void duplicateMessageTaskSuccess(SimpleEntry<Message, Integer> _result) {
        activityHelper.displayToast(R.string.toast_message_successfully_duplicated, Toast.LENGTH_SHORT);

        // Update remaining message number
        AppManager.getInstance().getLoggedCustomer().getCustomerRights().setRemainingMessage(_result.getValue());

        // Send result to parent activity
        Activity parent = MessageActivityGroup.getInstance().getDirectParent();
        if (parent instanceof MessageListSentActivity) {
            MessageListSentActivity messageListSentActivity = (MessageListSentActivity) parent;
            // The new message is wrapped in a fresh Mixed and handed to the parent list before
            // this screen finishes.
            messageListSentActivity.duplicatedMixedFromChild(new Mixed(_result.getKey()));
        }

        // Call finish :
        finish();
    }

    /**
     * Same pattern as deleteMessageTaskError: parseTaskError first, otherwise a long failure
     * toast.
     */
    private void duplicateMessageTaskError(JSONRPCException _error) {
        Log.e(toString() + ": duplicateMessageTaskError: ", _error.getLocalizedMessage());
        ICallback callbackRetry = new ICallback() {
            @Override
            public void call(Object... _params) {
                duplicateMessageTask();
            }
        };
        ICallback callbackCancel = new ICallback() {
            @Override
            public void call(Object... _params) {
                finish();
            }
        };
        // Parse detailed String for exception :
        if (!super.parseTaskError(_error, callbackRetry, callbackCancel)) {
            // Default
            activityHelper.displayToast(R.string.toast_message_failed_to_duplicate, Toast.LENGTH_LONG);
        }
    }
}
