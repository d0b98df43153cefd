/*
 * Lists received messages page by page. The messages are held in a MixedList and shown through a
 * DeleteMixedAdapter. A single footer row shows "more", loading or no-result state, and tapping it
 * loads the next page. Each page is fetched through the list's getNextPage, which gets a task that
 * calls getMessagesReceived with the page index plus one. The adapter's delete callback starts a
 * delete task, and the removed item is dropped from the list when that task succeeds. A detail
 * screen can call removeMixedFromChild, which makes the next onResume only refilter the list
 * instead of rebuilding it.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrato.core.BaseListMultipage;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.adapter.DeleteMixedAdapter;
import com.pelsavan.wideovox.webservice.MessageService;

public class MessageListReceivedActivity extends BaseAsyncActivity {
	
	// ////////////////////////////////////////////////////////////////
	// MEMBERS
	// ////////////////////////////////////////////////////////////////
	
	private DeleteMixedAdapter deleteAdapter = null;
	private ListView messageListView = null;
	/**
	 * One footer view is reused. Its "more" text, loading layout and no-result text are switched
	 * on and off as paging progresses.
	 */
	private View footerView = null;
	/**
	 * Set by removeMixedFromChild and reset by onResume, which then refilters instead of
	 * reloading.
	 */
	private Boolean childInteracted = false;
	
	// ////////////////////////////////////////////////////////////////
	// INIT
	// ////////////////////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		
		setContentView(R.layout.activity_message_list);
		
		// Static data
		activityTitle = getString(R.string.title_message_list_received);
		
		// Children
		initUI(_savedInstanceState);
	}
	
	// ////////////////////////////////////////////////////////////////
	// INTERACTION
	// ////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean result = false;
		switch (_item.getItemId()) {
			case R.id.menu_icon_refresh:
				// Any page load on the old list is cancelled before a new adapter replaces it. The
				// page callbacks read the deleteAdapter field when they run, so a late result from
				// the old request would otherwise land in the new list.
				deleteAdapter.getList().cancelPageLoading();
				initAdapter();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(_item);
		}
		
		return result;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The child has already removed the item from the list, so only the displayed items need
		// refreshing.
		if (childInteracted) {
			childInteracted = false;
			myNotifyDataSetChanged();
		} else if (!deleteAdapter.getList().isLoading() && (!deleteAdapter.getList().isFinished() || deleteAdapter.getList().isEmpty())) {
			initAdapter();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		deleteAdapter.getList().cancelPageLoading();
	}
	
	// ////////////////////////////////////////////////////////////////
	// UTILS
	// ////////////////////////////////////////////////////////////////
	
	
	private void initUI(Bundle _savedInstanceState) {
		
		// Variables
		messageListView = (ListView)findViewById(R.id.listView_message_list);
		// Inflated with no parent, because it is attached later as the list footer.
		footerView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_message_footer, null, false);
		
		// Listeners
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _adapter, View _view, int _position, long _id) {
				// The footer is also a row of the list, so it is recognised by view identity. Any
				// tap on it, whatever state it shows, requests the next page.
				if (_view == footerView) {
					getNextPage();
				} else {
					// There is no header and the footer comes after all items, so item positions
					// match the adapter's indexes.
					Mixed mixed = deleteAdapter.getItem(_position);
					Intent intent = new Intent(MessageListReceivedActivity.this, MessageDetailReceivedActivity.class);
					intent.putExtra("mixed", mixed);
					
					// The detail screen is started inside the message activity group, not as a
					// standalone activity.
					MessageActivityGroup.getInstance().startChildActivity("MessageDetailReceivedActivity", intent);
				}
			}
		});
		
		// UI
		initAdapter();
	}
	
	
	/**
	 * Always starts from a fresh, empty list and then loads its first page.
	 */
	private void initAdapter() {
		prePopulateMessageListView();
		getNextPage();
	}
	
	private void prePopulateMessageListView() {
		// Removing the footer before adding it avoids a duplicate. This also restores the footer
		// after toggleViewVisibleItems has removed it.
		messageListView.removeFooterView(footerView);
		messageListView.addFooterView(footerView);
		
		MixedList mixedList = new MixedList();
		// The adapter calls this callback with the Mixed to delete as _params[0].
		deleteAdapter = new DeleteMixedAdapter(this, mixedList, new ICallback() {
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void call(Object... _params) {
				// Deletes follow the same one-task-at-a-time rule as the other tasks: while
				// loading, only a toast is shown.
				if (isLoading()) {
					activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
				} else {
					task = new CallbackAsyncTask<Mixed, Void, Mixed>(activityHelper.getParentActivity(),
							new IWebServiceCallback<Mixed, Mixed>() {
						// Callback
						@Override
						public Mixed run(Mixed... _params) throws JSONRPCException {
							// The Mixed wraps a Message, and the recipient link is deleted by its
							// read id. A false result is turned into an exception so that it
							// reaches the error path.
							if (MessageService.getInstance().deleteMessageRecipientLink(((Message)_params[0].get()).getMessageReadId())) {
								// The same Mixed is returned, so the success path removes exactly
								// the entry that was deleted.
								return _params[0];
							} else {
								throw new JSONRPCException();
							}
						}
						
						@Override
						public void success(Mixed _result) {
							deleteTaskSuccess(_result);
						}
						
						@Override
						public void error(JSONRPCException _err) {
							deleteTaskError(_err);
						}
					}, true, false);
					
					((CallbackAsyncTask)task).execute(new Mixed[]{(Mixed)_params[0]});
				}
			}
		});
		messageListView.setAdapter(deleteAdapter);
	}
	
	/**
	 * The entry is removed from the list right away, but the view is refreshed only on the next
	 * onResume.
	 */
	public void removeMixedFromChild(Mixed _deletedMixed) {
		deleteAdapter.getList().remove(_deletedMixed);
		childInteracted = true;
	}
	
	private void myNotifyDataSetChanged() {
		// Running the adapter's filter with an empty string is used to refresh the displayed items
		// from the list.
		deleteAdapter.getFilter().filter("");
	}
	
	private void toggleViewVisibleItems() {
		MixedList mixedList = deleteAdapter.getList();
		
		// No results at all: only the no-result text is shown.
		if (!mixedList.hasResults()) {
			footerView.findViewById(R.id.textView_more).setVisibility(View.INVISIBLE);
			footerView.findViewById(R.id.layout_loading).setVisibility(View.INVISIBLE);
			footerView.findViewById(R.id.textView_noresult).setVisibility(View.VISIBLE);
		} else if (!mixedList.hasNextPage()) {
			messageListView.removeFooterView(footerView);
		} else {
			footerView.findViewById(R.id.textView_more).setVisibility(View.VISIBLE);
			footerView.findViewById(R.id.layout_loading).setVisibility(View.INVISIBLE);
			footerView.findViewById(R.id.textView_noresult).setVisibility(View.INVISIBLE);
		}
	}
	
	private void deleteTaskSuccess(Mixed _mixed) {
		activityHelper.displayToast(R.string.toast_message_successfully_deleted, Toast.LENGTH_SHORT);
		// The entry is removed from the list first, then the view is refreshed from the list.
		deleteAdapter.getList().remove(_mixed);
		myNotifyDataSetChanged();
	}
	
	private void deleteTaskError(JSONRPCException _err) {
		Log.e(toString() + ": deleteTaskError: ", _err.getLocalizedMessage());
		activityHelper.displayToast(R.string.toast_message_failed_to_delete, Toast.LENGTH_LONG);
	}
	
	
	private void getNextPage() {
		// The footer is switched to its loading state before the request starts.
		footerView.findViewById(R.id.textView_more).setVisibility(View.INVISIBLE);
		footerView.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
		footerView.findViewById(R.id.textView_noresult).setVisibility(View.INVISIBLE);
		
		deleteAdapter.getList().getNextPage(new BaseListMultipage.IListPageCallback() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public CallbackAsyncTask<Integer, Void, BaseListMultipage<?>> call(Integer... _page) {
				return new CallbackAsyncTask<Integer, Void, BaseListMultipage<?>>(activityHelper.getParentActivity(),
						new IWebServiceCallback<Integer, BaseListMultipage<?>>() {
					// Callback
					@Override
					public MixedList run(Integer... _params) throws JSONRPCException {
						// The list's page index starts at 0 while the service's starts at 1, so
						// page 0 requests page 1.
						return MessageService.getInstance().getMessagesReceived(_params[0] + 1);
					}
					
					@Override
					public void success(BaseListMultipage<?> _mixedList) {
						// The list takes in the new page before the activity refilters, so the
						// refresh sees the new items.
						deleteAdapter.getList().getNextPageSuccess((MixedList)_mixedList);
						MessageListReceivedActivity.this.getNextPageSuccess((MixedList)_mixedList);
					}
					
					@Override
					public void error(JSONRPCException _err) {
						// The list is told about the failure first, then the user gets a
						// retry/quit choice.
						deleteAdapter.getList().getNextPageError(_err);
						MessageListReceivedActivity.this.getNextPageError(_err);
					}
				}, false, false);
			}
		});
	}
	
	private void getNextPageSuccess(MixedList _mixedList) {
		// The displayed items are refreshed first, then the footer is set from the updated list
		// state.
		myNotifyDataSetChanged();
		toggleViewVisibleItems();
	}
	
	private void getNextPageError(JSONRPCException _err) {
		Log.e(toString() + ": getNextPageError: ", _err.getLocalizedMessage());
		
		ICallback callbackRetry = new ICallback() {
			@Override
			public void call(Object... _params) {
				// Retry requests the same next page again, because the failed page was not added.
				getNextPage();
			}
		};
		ICallback callbackCancel = new ICallback() {
			@Override
			public void call(Object... _params) {
				MessageListReceivedActivity.this.finish();
			}
		};
		// As with the detail screen, the base class handles the error first, and the generic alert
		// is shown only if it declines.
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(),
					getString(R.string.alert_retry), callbackRetry,
					getString(R.string.alert_quit), callbackCancel);
		}
	}
}
