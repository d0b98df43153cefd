/*
 * Shows the customer's sent messages as a paged list, loading each page through MessageService and
 * using a footer row to ask for the next one. Long-press menus let the user open or edit,
 * schedule, delete or duplicate a message. Each server action runs as a CallbackAsyncTask stored
 * in the inherited task field, and is refused with a toast while isLoading() is true. On success
 * the action updates the list and refreshes the adapter; on failure, parseTaskError gets the first
 * chance and a toast or retry alert follows. Child activities edit the list through the public
 * *FromChild methods, and those set childInteracted so that onResume redraws the list rather than
 * reloading it.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belrato.core.BaseListMultipage;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AlertHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.adapter.MessageSentMixedAdapter;
import com.pelsavan.wideovox.webservice.MessageService;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MessageListSentActivity extends BaseAsyncActivity{

	/**
	 * Replaced by a new instance on every initAdapter call, so code must reach the current list
	 * through getList() each time rather than hold on to an old reference.
	 */
	private MessageSentMixedAdapter messageSentMixedAdapter = null;
	private ListView messageListView = null;
	/**
	 * One footer row, reused across reloads; its three children (more text, loading layout,
	 * no-result text) show the paging state, and clicking it loads the next page.
	 */
	private View footerView = null;
	/**
	 * Set by the *FromChild methods and cleared by onResume, which then only redraws, so the
	 * child's edits are not wiped out by a reload.
	 */
	private Boolean childInteracted = false;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
	
		setContentView(R.layout.activity_message_list);
		activityTitle = getString(R.string.title_message_list_sent);
		
        // Builds the list, footer and adapter, and starts loading the first page.
        initUI(_savedInstanceState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		if (_item.getItemId() == R.id.menu_icon_refresh) {
			// Page callbacks read the adapter field when they finish, so a request left running
			// would append its old page to the new list; cancelling first prevents that.
			this.messageSentMixedAdapter.getList().cancelPageLoading();
			this.initAdapter();
			return true;
		}
		return super.onOptionsItemSelected(_item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If a child changed the list, the rows are only redrawn. Otherwise the list is rebuilt
		// from page one, but only when no page is loading and the list is unfinished or empty. A
		// finished, non-empty list is kept as it is.
		if (this.childInteracted) {
			this.childInteracted = false;
			this.messageSentMixedAdapter.notifyDataSetChanged();
		} else if (!this.messageSentMixedAdapter.getList().isLoading() && (!this.messageSentMixedAdapter.getList().isFinished() || this.messageSentMixedAdapter.getList().isEmpty())) {
			this.initAdapter();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops page loading while the screen is hidden; a list left unfinished this way meets the
		// reload condition in onResume.
		this.messageSentMixedAdapter.getList().cancelPageLoading();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // The position counts the footer row as well as the message rows.
	    int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
	    
	    // When the footer is attached it is the last row (count - 1) and holds no message, so it
	    // gets no menu.
	    if (this.messageListView.getFooterViewsCount() > 0 && pos >= this.messageListView.getCount() - 1) {
	    	return;
	    }
	    Message messageItem = (Message) ((Mixed) this.messageListView.getItemAtPosition(pos)).get();
	    
	    // Set context menu header title
	    menu.setHeaderTitle(messageItem.getTitle());

	    // Add edit / open
	    if (messageItem.getMessageStatus().isEditable()){
	    	// Item ids are the hashCode of the label string, and onContextItemSelected recomputes
	    	// them to match. Both "edit" and "open" use the edit id, so both go through the
	    	// item-click path.
	    	menu.add(0, getString(R.string.contextMenu_action_edit).hashCode(), 0, getString(R.string.contextMenu_action_edit));
		} else {
	    	menu.add(0, getString(R.string.contextMenu_action_edit).hashCode(), 0, getString(R.string.contextMenu_action_open));
		}
	    
	    // Editable messages get schedule, but only when their type has a non-empty code, plus
	    // delete. Other messages get duplicate, but only when the status code is "SENDED" in any
	    // case, plus delete.
	    if (messageItem.getMessageStatus().isEditable()){
	    	// Add schedule option
		    if (!(messageItem.getMessageType() == null || TextUtils.isEmpty(messageItem.getMessageType().getCode()))) {
		    	menu.add(0, getString(R.string.contextMenu_action_schedule).hashCode(), 1, getString(R.string.contextMenu_action_schedule));
		    }
		    // Add delete option
	    	menu.add(0, getString(R.string.contextMenu_action_delete).hashCode(), 2, getString(R.string.contextMenu_action_delete));
	    } else {
		    // Add duplicate option
	    	if (messageItem.getMessageStatus() != null && "SENDED".equalsIgnoreCase(messageItem.getMessageStatus().getCode())) {
	    		menu.add(0, getString(R.string.contextMenu_action_duplicate).hashCode(), 1, getString(R.string.contextMenu_action_duplicate));
	    	}
		    // Add delete option
	    	menu.add(0, getString(R.string.contextMenu_action_delete).hashCode(), 2, getString(R.string.contextMenu_action_delete));
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Reads the same row the menu was built for; the footer never gets here because it has no
		// menu.
		final Mixed mixed = (Mixed)this.messageListView.getItemAtPosition(acmi.position);
        
		if (item.getItemId() == getString(R.string.contextMenu_action_edit).hashCode()) {
			// Reuses the list's click listener, so the choice between the create screen and the
			// detail screen stays in one place.
			this.messageListView.performItemClick(acmi.targetView, acmi.position, acmi.id);
        }
		// Schedule
		else if (item.getItemId() == getString(R.string.contextMenu_action_schedule).hashCode()) {
        	// "Postpone" opens the date and time dialog; "now" schedules at once with the current
        	// time.
        	AlertHelper.displayTwoButtonAlert(this.activityHelper.getParentActivity(),
        			R.string.alert_message_create_schedule, R.string.alert_message_create_schedule_postpone,
    				new ICallback() {
						public final void call(Object... _args) {
							MessageListSentActivity.this.sheduleDialogInit(mixed);
						}
					}, R.string.alert_message_create_schedule_now,
					new ICallback() {
						public final void call(Object... _args) {
							MessageListSentActivity.this.scheduleMessageTask(new Date(), mixed);
						}
					}, true);
		}
		// Delete
		else if (item.getItemId() == getString(R.string.contextMenu_action_delete).hashCode()) {
        	// The prompt is filled with the lowercased enum name of the MESSAGE type; only "yes"
        	// has a callback, and it starts the delete.
        	this.activityHelper.displayTwoButtonAlert(
        			this.getString(R.string.alert_delete_request_confirmation, Mixed.TYPE.MESSAGE.name().toLowerCase()),
        			this.getString(R.string.alert_yes),
        			new ICallback() {
        				public void call(Object... _args) {
        					MessageListSentActivity.this.deleteMessageTask(mixed);
        				}
        			},
        			this.getString(R.string.alert_no),
        			null);
        }
		// Duplicate
		else if (item.getItemId() == getString(R.string.contextMenu_action_duplicate).hashCode()) {
			// Duplicating uses up message quota, so with zero or fewer remaining it offers the
			// subscribe page and marks the logged customer as invalid instead.
			if (AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage() <= 0) {            	
				this.activityHelper.displayTwoButtonAlert(
						getString(R.string.alert_message_create_limit_exceded),
						getString(R.string.alert_upgrade),
						new ICallback() {
							public void call(Object... _args) {
								MessageListSentActivity.this.activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
								AppManager.getInstance().invalidateLoggedCustomer();
							}
						},
						getString(R.string.alert_cancel),
						null);
			} else {
				this.duplicateMessageTask(mixed);
			}
		} else {
			// Returning false lets other handlers process menu items not created here.
			return false;
		}
		return true;
	}

	private void initUI(Bundle _savedInstanceState) {
		this.messageListView = (ListView) findViewById(R.id.listView_message_list);
		// Inflated without a parent so that it can be attached with addFooterView.
		this.footerView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_message_footer, null, false);

		this.messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _adapter, View _view, int _position, long _id) {
				// Footer loads the next page, any other item opens the message
				if (_view == MessageListSentActivity.this.footerView) {
					MessageListSentActivity.this.getNextPage();
				} else {
					Mixed mixed = MessageListSentActivity.this.messageSentMixedAdapter.getItem(_position);
					Message message = (Message) mixed.get();
					// Editable messages open in MessageCreateActivity and the rest in
					// MessageDetailSentActivity. The child id is the matching class name, and the
					// row's Mixed is passed under "mixed".
					Intent intent = new Intent(MessageListSentActivity.this,
							message.getMessageStatus().isEditable().booleanValue() ? MessageCreateActivity.class : MessageDetailSentActivity.class);
					String childId = message.getMessageStatus().isEditable().booleanValue() ? "MessageCreateActivity" : "MessageDetailSentActivity";
					intent.putExtra("mixed", mixed);
					MessageActivityGroup.getInstance().startChildActivity(childId, intent);
				}
			}
		});

		initAdapter();
	}

	/**
	 * Always starts from an empty list, so any rows already shown are dropped.
	 */
	private void initAdapter() {
		this.prePopulateMessageListView();
		this.getNextPage();
	}
	
	private void prePopulateMessageListView() {
		// Removing before adding keeps a single copy of the footer when this runs again on refresh
		// or resume.
		this.messageListView.removeFooterView(this.footerView);
		// At the end to ensure added after possible header
		this.messageListView.addFooterView(this.footerView);
		
		MixedList mixedList = new MixedList();
		// The adapter calls back with the row's View as its first argument, which opens that row's
		// context menu.
		this.messageSentMixedAdapter = new MessageSentMixedAdapter(this, mixedList, new ICallback() {
			public void call(Object... _args) {
				// Bring and show context menu
				((View)_args[0]).showContextMenu();
			}
		});
		this.messageListView.setAdapter(this.messageSentMixedAdapter);

		registerForContextMenu(messageListView);
	}

	// PUBLIC FUNCTIONS (CALLED FROM CHILD) START
	public void removeMixedFromChild(Mixed _deletedMixed) {
		// Only changes the data; the row disappears when onResume sees the flag and redraws.
		this.messageSentMixedAdapter.getList().remove(_deletedMixed);
		this.childInteracted = true;
	}
	public void duplicatedMixedFromChild(Mixed _duplicatedMixed) {
		// Puts the copy at the top, as duplicateMessageTaskSuccess does.
		this.messageSentMixedAdapter.getList().add(0, _duplicatedMixed);
		this.childInteracted = true;
	}
	public void updateMixedFromChild(Mixed _updatedMixed) {
		// Finds the entry by Mixed equality and copies the child's values into the existing
		// Message, so the list keeps the same object. The flag is set even when nothing matched.
		Integer idx = this.messageSentMixedAdapter.getList().indexOf(_updatedMixed);
		if (idx >= 0) {
			((Message)this.messageSentMixedAdapter.getList().get(idx).get()).update((Message)_updatedMixed.get());
		}
		this.childInteracted = true;
	}
	// PUBLIC FUNCTIONS (CALLED FROM CHILD) END


	// SCHEDULE FUNCTIONS START
	private void sheduleDialogInit(final Mixed _mixed) {
		// Scheduling needs the can-differ right; without it the user is offered the subscribe page
		// and no dialog opens.
		if (!AppManager.getInstance().getLoggedCustomer().getCustomerRights().getCanDifferMessage()) {
			this.activityHelper.displayTwoButtonAlert(
					getString(R.string.alert_message_create_schedule_insufficient_rights),
					getString(R.string.alert_upgrade),
					new ICallback() {
						public void call(Object... _args) {
							MessageListSentActivity.this.activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
							AppManager.getInstance().invalidateLoggedCustomer();
						}
					},
					getString(R.string.alert_cancel),
					null);
			return;
		}

		final Dialog dialog = new Dialog(this.activityHelper.getParentActivity());
		dialog.setContentView(R.layout.dialog_message_create_schedule);
		dialog.setTitle(R.string.title_message_create_schedule);

		// Get current schedule or insert a new one
		final GregorianCalendar scheduledGC = new GregorianCalendar();
		Message message = (Message)_mixed.get();
		final DatePicker datePicker = (DatePicker)dialog.findViewById(R.id.datePicker_schedule);
		final TimePicker timePicker = (TimePicker)dialog.findViewById(R.id.timePicker_schedule);
		// Use the saved send date if still ahead, otherwise now + 5 minutes
		if (message.getDateToSend() != null && message.getDateToSend().after(scheduledGC.getTime())) {
			scheduledGC.setTime(message.getDateToSend());
		} else {
			scheduledGC.add(GregorianCalendar.MINUTE, 5);
		}
		// Truncate to day begin to validate today
		Calendar cal = Calendar.getInstance(); 
		// Midnight of today is the earliest selectable date, so today can still be chosen while
		// earlier days are blocked.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0); 
		datePicker.setMinDate(cal.getTimeInMillis()); 
		datePicker.updateDate(scheduledGC.get(GregorianCalendar.YEAR), scheduledGC.get(GregorianCalendar.MONTH), scheduledGC.get(GregorianCalendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(scheduledGC.get(GregorianCalendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(scheduledGC.get(GregorianCalendar.MINUTE));

		Button saveButton = (Button) dialog.findViewById(R.id.button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _dialogView) {
				// Only the date, hour and minute come from the pickers; seconds and milliseconds
				// keep their earlier values in scheduledGC.
				scheduledGC.set(
						datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				final GregorianCalendar currentGC = (GregorianCalendar) Calendar.getInstance();
				// A past time shows a toast and leaves the dialog open for correction; a valid
				// time starts the task and closes the dialog.
				if (scheduledGC.before(currentGC)) {
					Toast.makeText(MessageListSentActivity.this.activityHelper.getParentActivity(),
							R.string.toast_cannot_schedule_before_now,
							Toast.LENGTH_LONG).show();
				} else {
					MessageListSentActivity.this.scheduleMessageTask(scheduledGC.getTime(), _mixed);
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}
	// SCHEDULE FUNCTIONS END


	// DELETE FUNCTIONS START
	private void deleteMessageTask(final Mixed _mixed) {
		// Only one action task can run at a time.
		if (this.isLoading()) {
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}

		this.task = new CallbackAsyncTask<>(this.activityHelper.getParentActivity(),
				new IWebServiceCallback<Mixed, AbstractMap.SimpleEntry<Mixed, Integer>>() {

					@Override
					public AbstractMap.SimpleEntry<Mixed, Integer> run(Mixed... _Mixed) throws JSONRPCException {
						// The service returns a pair whose Boolean is ignored; its Integer is the
						// remaining message count. That count is sent with the Mixed so the
						// success handler can remove that exact entry.
						AbstractMap.SimpleEntry<Boolean, Integer> result = MessageService.getInstance().deleteMessage(((Message)_Mixed[0].get()).getId());
						return new AbstractMap.SimpleEntry<Mixed, Integer>(_Mixed[0], result.getValue());
					}
					@Override
					public void success(AbstractMap.SimpleEntry<Mixed, Integer> _result) {
						MessageListSentActivity.this.deleteMessageTaskSuccess(_result);
					}

					@Override
					public void error(JSONRPCException _err) {
						MessageListSentActivity.this.deleteMessageTaskError(_err, _mixed);
					}
			}, true, false);
		((CallbackAsyncTask<Mixed, Integer, AbstractMap.SimpleEntry<Mixed, Integer>>)this.task).execute(_mixed);
	}

	private void deleteMessageTaskSuccess(AbstractMap.SimpleEntry<Mixed, Integer> _result) {
		this.activityHelper.displayToast(R.string.toast_message_successfully_deleted, Toast.LENGTH_SHORT);

		// Removes the entry, saves the server's remaining count, then redraws.
		this.messageSentMixedAdapter.getList().remove(_result.getKey());
		AppManager.getInstance().getLoggedCustomer().getCustomerRights().setRemainingMessage(_result.getValue());
		this.messageSentMixedAdapter.notifyDataSetChanged();
	}

	private void deleteMessageTaskError(final JSONRPCException _err, final Mixed _mixed) {
		Log.e(this.toString() + ": deleteMessageTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... _args) {
				MessageListSentActivity.this.deleteMessageTask(_mixed);
			}
		};
		ICallback callbackCancel = new ICallback() {
			public void call(Object... _args) {
				// Offered as the cancel choice of the base class handling, and it closes this
				// screen.
				MessageListSentActivity.this.finish();
			}
		};

		// Let the base class handle the errors it knows first
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			// Unknown errors only get a toast here, with no retry.
			this.activityHelper.displayToast(R.string.toast_message_failed_to_delete, Toast.LENGTH_LONG);
		}
	}
	// DELETE FUNCTIONS END


	// SCHEDULE MESSAGE FUNCTIONS START
	private void scheduleMessageTask(final Date _date, final Mixed _mixed) {
		if (this.isLoading()) {
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}

		this.task = new CallbackAsyncTask<>(this.activityHelper.getParentActivity(), new IWebServiceCallback<Message, Message>() {

			@Override
			public Message run(Message... _params) throws JSONRPCException {
				// Sends the message id with the chosen date; the server's updated Message is
				// returned.
				return MessageService.getInstance().scheduleMessage(_params[0].getId(), _date);
			}

			@Override
			public void success(Message _newMessage) {
				MessageListSentActivity.this.scheduleMessageTaskSuccess(_newMessage, _mixed);
			}

			@Override
			public void error(final JSONRPCException _err) {
				MessageListSentActivity.this.scheduleMessageTaskError(_err, _date, _mixed);
			}
		}, true, false);

		((CallbackAsyncTask<Message, Message, Message>)this.task).execute((Message)_mixed.get());
	}

	private void scheduleMessageTaskSuccess(Message _newMessage, final Mixed _mixed) {
		((Message)_mixed.get()).update(_newMessage);
		this.messageSentMixedAdapter.notifyDataSetChanged();
	}

	private void scheduleMessageTaskError(final JSONRPCException _err, final Date _date, final Mixed _mixed) {
		Log.e(this.toString() + ": scheduleMessageTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... _args) {
				MessageListSentActivity.this.scheduleMessageTask(_date, _mixed);
			}
		};

		// Let the base class handle the errors it knows first
		if (!super.parseTaskError(_err, callbackRetry, null)) {
			this.activityHelper.displayTwoButtonAlert(
					_err.getLocalizedMessage(),
					this.getString(R.string.alert_retry),
					callbackRetry,
					this.getString(R.string.alert_cancel),
					null);
		}
	}
	// SCHEDULE MESSAGE FUNCTIONS END


	// DUPLICATE MESSAGE FUNCTIONS START
	private void duplicateMessageTask(final Mixed _mixed) {
		if (this.isLoading()) {
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}

		this.task = new CallbackAsyncTask<>(this.activityHelper.getParentActivity(), new IWebServiceCallback<Message, AbstractMap.SimpleEntry<Message, Integer>>() {

			@Override
			public AbstractMap.SimpleEntry<Message, Integer> run(Message... _params) throws JSONRPCException {
				// Returns the new copy together with the updated remaining message count.
				return MessageService.getInstance().duplicateMessage(_params[0].getId());
			}

			@Override
			public void success(AbstractMap.SimpleEntry<Message, Integer> _result) {
				MessageListSentActivity.this.duplicateMessageTaskSuccess(_result);
			}

			@Override
			public void error(final JSONRPCException _err) {
				MessageListSentActivity.this.duplicateMessageTaskError(_err, _mixed);
			}
		}, true, false);

		((CallbackAsyncTask<Message, Integer, AbstractMap.SimpleEntry<Message, Integer>>)this.task).execute((Message)_mixed.get());
	}

	private void duplicateMessageTaskSuccess(AbstractMap.SimpleEntry<Message, Integer> _result) {
		AppManager.getInstance().getLoggedCustomer().getCustomerRights().setRemainingMessage(_result.getValue());
		// The copy is wrapped in a new Mixed and shown first.
		this.messageSentMixedAdapter.getList().add(0, new Mixed(_result.getKey()));
		this.messageSentMixedAdapter.notifyDataSetChanged();
	}

	private void duplicateMessageTaskError(final JSONRPCException _err, final Mixed _mixed) {
		Log.e(this.toString() + ": duplicateMessageTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... _args) {
				MessageListSentActivity.this.duplicateMessageTask(_mixed);
			}
		};
		ICallback callbackCancel = new ICallback() {
			public void call(Object... _args) {
				MessageListSentActivity.this.finish();
			}
		};

		// Let the base class handle the errors it knows first
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			this.activityHelper.displayTwoButtonAlert(
					_err.getLocalizedMessage(),
					this.getString(R.string.alert_retry),
					callbackRetry,
					this.getString(R.string.alert_cancel),
					null);
		}
	}
	// DUPLICATE MESSAGE FUNCTIONS END


	// GET NEXT PAGE FUNCTIONS START
	private void getNextPage() {
		// The footer shows only its loading layout while a page request is running.
		this.footerView.findViewById(R.id.textView_more).setVisibility(View.INVISIBLE);
		this.footerView.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
		this.footerView.findViewById(R.id.textView_noresult).setVisibility(View.INVISIBLE);

		// This callback builds the task for the page the list asks for and returns it to the list
		// without running it.
		this.messageSentMixedAdapter.getList().getNextPage(new BaseListMultipage.IListPageCallback() {

			public CallbackAsyncTask<Integer, Void, BaseListMultipage<?>> call(Integer... _page) {
				return new CallbackAsyncTask<Integer, Void, BaseListMultipage<?>>(MessageListSentActivity.this.activityHelper.getParentActivity(), new IWebServiceCallback<Integer, BaseListMultipage<?>>() {

					@Override
					public MixedList run(Integer... _page) throws JSONRPCException {
						// Asks the service for the page after _page[0], so 0 asks for page 1.
						return MessageService.getInstance().getMessagesSent(_page[0] + 1);
					}

					@Override
					public void success(BaseListMultipage<?> _mixedList) {
						// The list takes in the page before the footer is updated, so the notify
						// in getNextPageSuccess redraws with the new rows.
						MessageListSentActivity.this.messageSentMixedAdapter.getList().getNextPageSuccess((BaseListMultipage<? extends Mixed>) _mixedList);
						MessageListSentActivity.this.getNextPageSuccess((MixedList)_mixedList);
					}

					@Override
					public void error(JSONRPCException _err) {
						MessageListSentActivity.this.messageSentMixedAdapter.getList().getNextPageError(_err);
						MessageListSentActivity.this.getNextPageError(_err);
					}
				}, false, false);
			}
		});
	}

	private void getNextPageSuccess(MixedList _mixedList) {
		// No results shows the no-result text. A last page removes the footer, so no more pages
		// can be asked for. Any other page shows the "more" text again.
		if (!_mixedList.hasResults()) {
			this.footerView.findViewById(R.id.textView_more).setVisibility(View.INVISIBLE);
			this.footerView.findViewById(R.id.layout_loading).setVisibility(View.INVISIBLE);
			this.footerView.findViewById(R.id.textView_noresult).setVisibility(View.VISIBLE);
		} else if (!_mixedList.hasNextPage()) {
			this.messageListView.removeFooterView(this.footerView);
		} else {
			this.footerView.findViewById(R.id.textView_more).setVisibility(View.VISIBLE);
			this.footerView.findViewById(R.id.layout_loading).setVisibility(View.INVISIBLE);
			this.footerView.findViewById(R.id.textView_noresult).setVisibility(View.INVISIBLE);
		}
		this.messageSentMixedAdapter.notifyDataSetChanged();
	}

	private void getNextPageError(final JSONRPCException _err) {
		Log.e(this.toString() + ": getNextPageError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... _args) {
				MessageListSentActivity.this.getNextPage();
			}
		};
		ICallback callbackCancel = new ICallback() {
			public void call(Object... _args) {
				MessageListSentActivity.this.finish();
			}
		};

		// Let the base class handle the errors it knows first
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			// Unknown errors offer retry, which asks for the page again, or quit, which closes the
			// screen.
			this.activityHelper.displayTwoButtonAlert(
					_err.getLocalizedMessage(),
					this.getString(R.string.alert_retry),
					callbackRetry,
					this.getString(R.string.alert_quit),
					callbackCancel);
		}
	}
	// GET NEXT PAGE FUNCTIONS END
}
