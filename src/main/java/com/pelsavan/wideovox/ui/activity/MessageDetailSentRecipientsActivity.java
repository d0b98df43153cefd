/*
 * Lists per-recipient statistics for one sent message, loaded page by page from
 * MessageRecipientService. The message comes from the intent, and the adapter's
 * MessageRecipientStatsList tracks paging. A single footer view serves as the load-more button,
 * the loading indicator and the no-result notice. getNextPage puts the footer in its loading state
 * and gives the list a callback that builds the fetch task; getNextPageSuccess appends the page
 * and sets the footer for what follows.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrato.core.BaseListMultipage;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.MessageRecipientStatsList;
import com.pelsavan.wideovox.ui.adapter.MessageRecipientStatsAdapter;
import com.pelsavan.wideovox.webservice.MessageRecipientService;

public class MessageDetailSentRecipientsActivity extends BaseAsyncActivity {

    private static final String TAG = "MessageDetailSentRecipientsActivity";

    private ListView listView;
    private Message message;
    private MessageRecipientStatsAdapter recipientsAdapter;
    /**
     * Inflated once and reused across adapter resets; its three children are toggled so one state
     * shows at a time.
     */
    private View footerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail_sent_recipients);
        activityTitle = getString(R.string.title_message_sent_statistics);
        message = (Message) getIntent().getSerializableExtra("message");
        initUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume builds the adapter; later resumes rebuild it from the first page unless
        // it is loading, or finished with results. A finished but empty list is therefore fetched
        // again on every resume.
        if (recipientsAdapter == null) {
            initAdapter();
        } else {
            // Reload unless loading or already fully loaded with results
            if (!(recipientsAdapter.getList().isLoading() ||
                    (recipientsAdapter.getList().isFinished() && !recipientsAdapter.getList().isEmpty()))) {
                initAdapter();
            }
        }
    }

    private void initUI(Bundle savedInstanceState) {
        // Get View
        listView = (ListView) findViewById(R.id.listView_message_sent_recipients);

        // add multipage listView footer
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be attached as a ListView footer.
        footerView = inflater.inflate(R.layout.item_message_footer, null, false);

        // on item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the footer reacts to clicks; recipient rows do nothing.
                if (view == footerView) {
                    // On click on footer : loadNextPage
                    getNextPage();
                }
            }
        });
    }

    /**
     * Resets to an empty list and loads the first page, discarding any rows already shown.
     */
    private void initAdapter() {
        // reset adapter
        prePopulateRecipientListView();

        // Launch next page task
        getNextPage();
    }

    private void prePopulateRecipientListView() {
        // add footer to listview :
        listView.removeFooterView(footerView);
        // Removing first keeps a single footer when the adapter is reset and restores it if the
        // last page had removed it; adding it before setAdapter follows the order older ListView
        // versions require.
        listView.addFooterView(footerView);

        // Set recipients adapter :
        MessageRecipientStatsList recipientsList = new MessageRecipientStatsList();
        recipientsAdapter = new MessageRecipientStatsAdapter(this, recipientsList);
        listView.setAdapter(recipientsAdapter);
    }

    /**
     * Shows the loading state in the footer, then gives the list a callback that returns a new
     * CallbackAsyncTask for the page number it is called with; the callback does not execute the
     * task itself.
     */
    @SuppressWarnings("unchecked")
    private void getNextPage() {
        footerView.findViewById(R.id.textView_more).setVisibility(View.INVISIBLE);
        footerView.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.textView_noresult).setVisibility(View.INVISIBLE);
        recipientsAdapter.getList().getNextPage(new BaseListMultipage.IListPageCallback() {
            @Override
            public CallbackAsyncTask<Integer, Void, BaseListMultipage<?>> call(
                            Integer... _params) {
                return  new CallbackAsyncTask<Integer, Void, BaseListMultipage<?>>(
                        activityHelper.getParentActivity(),
                        new IWebServiceCallback<Integer, BaseListMultipage<?>>() {
                            @Override
                            public BaseListMultipage<?> run(Integer... _params) throws JSONRPCException {
                                Log.i(TAG, "current page : " + _params[0]);
                                // _params[0] is logged as the current page and the service is
                                // asked for the page after it, so a current page of 0 requests
                                // page 1.
                                return MessageRecipientService.getInstance().getMessageRecipientStats(message.getId(), _params[0] + 1);
                            }
                            // The cast in success relies on the service returning a
                            // MessageRecipientStatsList.
                            @Override
                            public void success(BaseListMultipage<?> _result) {
                                // We know the return is exactly a MessageRecipientStatsList :
                                getNextPageSuccess((MessageRecipientStatsList) _result);
                            }
                            @Override
                            public void error(JSONRPCException _error) {
                                getNextPageError(_error);
                            }
                        }, false, false
                );
            }
        });
    }

    /**
     * Appends the fetched page and picks one of three footer states: a page without results shows
     * the notice, and a last page with results removes the footer so nothing more can be
     * requested. Otherwise the load-more text returns.
     */
    private void getNextPageSuccess(MessageRecipientStatsList _list) {
        // Append new data to Adapter :
        recipientsAdapter.getList().getNextPageSuccess(_list);
        recipientsAdapter.notifyDataSetChanged();

        // check if missing recipients
        if (!_list.hasResults()) {
            footerView.findViewById(R.id.textView_more).setVisibility(View.INVISIBLE);
            footerView.findViewById(R.id.layout_loading).setVisibility(View.INVISIBLE);
            footerView.findViewById(R.id.textView_noresult).setVisibility(View.VISIBLE);
        } else {
            // Update footer :
            if (!_list.hasNextPage()) {
                listView.removeFooterView(footerView);
            } else {
                footerView.findViewById(R.id.textView_more).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.layout_loading).setVisibility(View.INVISIBLE);
                footerView.findViewById(R.id.textView_noresult).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same retry or quit pattern as the detail screen; retry calls getNextPage again without
     * resetting the list.
     */
    private void getNextPageError(JSONRPCException _error) {
        Log.e(toString() + ": getNextPageError: ", "Fail to get Next page. err: " + _error.getLocalizedMessage());
        ICallback callbackRetry = new ICallback() {
            @Override
            public void call(Object... _params) {
                getNextPage();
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
}
