/*
 * Drives the Contacts tab end to end under Robolectric. Each test logs in and saves two contacts
 * and a group holding one of them. It then opens the tab's home and works through the people and
 * group lists, the detail screens, the create screen, the phone import and the recipient picker.
 * Screen state is read from adapter rows and view visibility; server effects are read from the
 * logged-in account's contacts and groups maps. Screens load asynchronously, so most steps end in
 * settle, rows or waitUntil. Screens started outside the tab are built by hand, and their results
 * are fed back through shadowOf(...).receiveResult.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.host.PhoneContacts;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.ui.activity.AddActivity;
import com.pelsavan.wideovox.ui.activity.ContactCreateActivity;
import com.pelsavan.wideovox.ui.activityGroup.ContactActivityGroup;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;
import com.pelsavan.wideovox.webservice.ContactService;
import com.pelsavan.wideovox.webservice.GroupService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * The Contacts tab: people and groups lists, creation, detail, deletion, phone import, recipient picker.
 */
public class ContactTest extends WideoVoxTestCase {

	/**
	 * The tab host. Its options menu (refresh, add, check all, save) is driven with RoboMenuItem,
	 * and background() pauses and resumes it while a top-level screen is in front.
	 */
	private MainActivity main;
	/**
	 * The tab's activity group. current(group) gives the screen it shows, and its local activity
	 * manager holds the root screen whose buttons open() clicks.
	 */
	private ContactActivityGroup group;
	/**
	 * Server ids of the seeded entries, compared with stored memberships and fields after the UI
	 * acts.
	 */
	private String bobId, zoeId, teamId;

	/** Ann's address book: Zoe Blue, Bob Red and the group Team, with Bob in it */
	@Before
	public void setUpAddressBook() throws Exception {
		// The login comes before any save, so the entries below belong to this account, which
		// ann() reads back.
		logIn("ann@x.y");
		// Zoe is saved before Bob, yet every list expects "Bob Red" before "Zoe Blue", so the
		// order checked is the lists' sort and not insertion order.
		zoeId = ContactService.getInstance().saveContact(new Contact("Zoe", "Blue", "zoe@x.y"), null).getId();
		bobId = ContactService.getInstance().saveContact(new Contact("Bob", "Red", "bob@x.y"), null).getId();
		teamId = GroupService.getInstance().saveGroup(new Group("Team"), null).getId();
		// Team starts with Bob as its only member. The membership checks below start from this
		// set.
		GroupService.getInstance().addContactsToGroup(teamId, new ArrayList<String>(Arrays.asList(bobId)));
		// The home starts only after seeding, so its first load already holds both contacts and
		// the group.
		main = startHome("ContactActivityGroup");
		group = ContactActivityGroup.getInstance();
	}

	/**
	 * The logged-in customer's account on the server. Every check of stored contacts, groups and
	 * members goes through it.
	 */
	private WebServiceStandIn.Account ann() {
		return server.customer("ann@x.y");
	}

	/** Waits for the screen's web task and the address book's loading to end */
	private static void settle(final Activity _screen) throws Exception {
		// Both flags must be down. Checking only the screen would let a test read rows before the
		// shared AddressBook has finished loading.
		waitUntil(() -> !((BaseAsyncActivity) _screen).isLoading() && !AddressBook.getInstance().isLoading());
	}

	/** Clicks a button of the Contacts tab's root screen and returns the screen it opens */
	private Activity open(int _buttonId) throws Exception {
		// The buttons belong to the root screen registered as "ContactActivity". Tests go back
		// with onBackPressed before calling open again.
		group.getLocalActivityManager().getActivity("ContactActivity").findViewById(_buttonId).performClick();
		// The click changes what the group shows, so the opened screen is read from the group
		// afterwards.
		Activity screen = current(group);
		settle(screen);
		return screen;
	}

	/** The names the rows of a list show (scrolled through) */
	private static List<String> names(ListView _list) {
		List<String> names = new ArrayList<String>();
		// The visibility check sits in the loop condition, so a hidden list yields no names at
		// all. Each row view is built with a null convertView, so rows below the screen count too.
		for (int i = 0; _list.getVisibility() == View.VISIBLE && i < _list.getAdapter().getCount(); i++)
			names.add(((TextView) _list.getAdapter().getView(i, null, _list).findViewById(R.id.name)).getText().toString());
		return names;
	}

	/** Waits until the list shows these rows, in this order */
	private static void rows(Activity _screen, int _listId, String... _names) throws Exception {
		final ListView list = (ListView) _screen.findViewById(_listId);
		final List<String> expected = Arrays.asList(_names);
		try {
			// The list is compared whole and in order. For example, "Zoe Blue" alone fails while
			// "Bob Red" is still shown.
			waitUntil(() -> expected.equals(names(list)));
		} catch (AssertionError _timeout) {
			// waitUntil reports a timeout as an AssertionError. Comparing once more with
			// assertEquals replaces it with a failure that shows the expected and the actual rows.
			assertEquals(expected, names(list));
		}
	}

	private static View row(Activity _screen, int _listId, String _name) {
		ListView list = (ListView) _screen.findViewById(_listId);
		// The row is found by its shown name, and a fresh view is built for it so its child views
		// can be clicked or read.
		return list.getAdapter().getView(names(list).indexOf(_name), null, list);
	}

	/** Taps the row, and returns the screen then shown by the tab */
	private Activity tap(Activity _screen, int _listId, String _name) throws Exception {
		ListView list = (ListView) _screen.findViewById(_listId);
		int position = names(list).indexOf(_name);
		// performItemClick needs the row's view and position; the id passed is 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// This waits on the screen that was tapped; the screen it opened is read afterwards from
		// the group.
		settle(_screen);
		return current(group);
	}

	/** Clicks the row's delete icon and confirms */
	private static void delete(Activity _screen, int _listId, String _name, String _type) throws Exception {
		// The latest dialog so far is handed to waitForAlert, which tells it apart from the
		// confirmation this click brings up.
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		// The row's right_fragment view is its delete icon.
		row(_screen, _listId, _name).findViewById(R.id.right_fragment).performClick();
		AlertDialog alert = waitForAlert(previous);
		// _type fills the confirmation text, "contact" or "group", so the check also covers which
		// kind the screen believes it deletes.
		assertEquals(text(R.string.alert_delete_request_confirmation, _type), messageOf(alert));
		click(alert, DialogInterface.BUTTON_POSITIVE);
		settle(_screen);
	}

	/**
	 * Only sets the text. Callers then wait with rows or waitShown for the filtered result.
	 */
	private static void search(Activity _screen, String _text) {
		((EditText) _screen.findViewById(R.id.editText_search)).setText(_text);
	}

	/** The text of the view, or null while it is hidden */
	private static String shown(View _view) {
		// INVISIBLE and GONE both give null, so assertNull(shown(...)) checks that a view is
		// hidden.
		return _view.getVisibility() == View.VISIBLE ? ((TextView) _view).getText().toString() : null;
	}

	/** Waits until the view shows that text */
	private static void waitShown(final View _view, final String _text) throws Exception {
		// _text is the receiver, so a hidden view (null) keeps the wait going instead of throwing.
		waitUntil(() -> _text.equals(shown(_view)));
	}

	/** The app leaves the front for a top-level screen (true), or comes back to it (false) */
	private void background(boolean _leave) {
		// ActivityGroup's own onPause or onResume is called by reflection on the tab host. This
		// mirrors the host leaving the front while the create screen or the picker shows, and
		// coming back.
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, _leave ? "onPause" : "onResume");
	}

	/** Builds a top-level screen the app started, as Android would */
	private static <T extends Activity> T build(Class<T> _class, Intent _intent) {
		// The intent must target _class before the screen is built, so a test fails at once if the
		// app started another screen.
		assertEquals(_class.getName(), _intent.getComponent().getClassName());
		// setup() runs the lifecycle through resume, so the views can be read and clicked.
		return Robolectric.buildActivity(_class, _intent).setup().get();
	}

	/** Fills the create screen (started by the app with that intent) and saves; returns it once it closed */
	private static ContactCreateActivity create(Intent _intent, String _prefilled, String _firstname) throws Exception {
		final ContactCreateActivity create = build(ContactCreateActivity.class, _intent);
		EditText field = (EditText) create.findViewById(_firstname == null ? R.id.text_name : R.id.text_email);
		assertEquals(_prefilled, field.getText().toString());
		if (_firstname != null)
			((EditText) create.findViewById(R.id.text_firstname)).setText(_firstname);
		create.findViewById(R.id.button_save).performClick();
		// The screen is returned only once it is finishing. Callers then check the server or read
		// its result.
		waitUntil(() -> create.isFinishing());
		return create;
	}

	private TreeSet<String> members(String _groupId) {
		// A TreeSet, so memberships are compared regardless of their stored order.
		return new TreeSet<String>(ann().groups.get(_groupId).memberIds);
	}

	private String idOf(String _email) {
		// Linear search of the account's contacts by e-mail. Gives null when none matches.
		for (WebServiceStandIn.Contact contact : ann().contacts.values())
			if (contact.email.equals(_email))
				return contact.id;
		return null;
	}

	@Test
	public void listsShowTheAddressBookSortedFilterAndRefresh() throws Exception {
		Activity people = open(R.id.button_contact_list_people);
		rows(people, R.id.listView_contact_list_X, "Bob Red", "Zoe Blue");
		search(people, "z");
		rows(people, R.id.listView_contact_list_X, "Zoe Blue");
		search(people, "qq");
		waitShown(people.findViewById(R.id.textView_no_results), "No results");
		assertNull(shown(people.findViewById(R.id.button_add)));
		search(people, "new@x.y");
		waitShown(people.findViewById(R.id.button_add), text(R.string.button_add_contact));
		assertNull(shown(people.findViewById(R.id.textView_no_results)));

		// Back returns to the root screen, whose buttons open() needs.
		group.onBackPressed();
		Activity groups = open(R.id.button_contact_list_group);
		rows(groups, R.id.listView_contact_list_X, "Team");
		search(groups, "qq");
		waitShown(groups.findViewById(R.id.button_add), text(R.string.button_add_group));
		search(groups, "");
		// Saved through the service only, so "Alpha" can appear solely through the menu refresh.
		GroupService.getInstance().saveGroup(new Group("Alpha"), null);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_refresh));
		rows(groups, R.id.listView_contact_list_X, "Alpha", "Team");
	}

	/**
	 * The searched text prefills the create screen: the e-mail of a new contact, or the name of a
	 * new group. Both are saved on the server and listed once the search is cleared.
	 */
	@Test
	public void createAContactAndAGroupFromTheListPrefilledWithTheSearch() throws Exception {
		Activity people = open(R.id.button_contact_list_people);
		search(people, "neo@x.y");
		waitShown(people.findViewById(R.id.button_add), text(R.string.button_add_contact));
		people.findViewById(R.id.button_add).performClick();
		// The create screen is started from the application, outside the tab, so the host is
		// paused while it shows and resumed once it has closed.
		background(true);
		create(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "neo@x.y", "Neo");
		assertEquals("Neo", ann().contacts.get(idOf("neo@x.y")).firstname);
		background(false);
		search(people, "");
		rows(people, R.id.listView_contact_list_X, "Bob Red", "Neo", "Zoe Blue");

		group.onBackPressed();
		Activity groups = open(R.id.button_contact_list_group);
		search(groups, "Fam");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_add));
		background(true);
		create(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "Fam", null);
		// 2 groups: Team and the new Fam.
		assertEquals(2, ann().groups.size());
		background(false);
		search(groups, "");
		rows(groups, R.id.listView_contact_list_X, "Fam", "Team");
	}

	/**
	 * The search "bob" is no e-mail. Saving reports it as invalid, and an emptied field as
	 * required. The screen stays open and the account keeps its 2 contacts.
	 */
	@Test
	public void createRefusesAMissingOrMalformedEmail() throws Exception {
		Activity people = open(R.id.button_contact_list_people);
		search(people, "bob");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_add));
		ContactCreateActivity create = build(ContactCreateActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		EditText email = (EditText) create.findViewById(R.id.text_email);
		create.findViewById(R.id.button_save).performClick();
		assertEquals(text(R.string.error_invalid_email), email.getError().toString());
		email.setText("");
		create.findViewById(R.id.button_save).performClick();
		assertEquals(text(R.string.error_field_required), email.getError().toString());
		waitUntil(() -> true);
		assertFalse(create.isFinishing());
		assertEquals(2, ann().contacts.size());
	}

	/**
	 * A contact's detail saves edits and links the contact to groups through the picker. A group's
	 * detail renames the group and unlinks members. Each change shows on the server and in the
	 * lists.
	 */
	@Test
	public void detailEditsAndLinksAContactAndAGroup() throws Exception {
		Activity people = open(R.id.button_contact_list_people);
		rows(people, R.id.listView_contact_list_X, "Bob Red", "Zoe Blue");
		Activity detail = tap(people, R.id.listView_contact_list_X, "Zoe Blue");
		assertEquals("zoe@x.y", ((EditText) detail.findViewById(R.id.text_email)).getText().toString());
		((EditText) detail.findViewById(R.id.text_job)).setText("Boss");
		detail.findViewById(R.id.button_save).performClick();
		settle(detail);
		assertEquals("Boss", ann().contacts.get(zoeId).job);

		// Add Zoe to Team through the picker, which lists the groups she is not in; then remove her from it
		detail.findViewById(R.id.button_add).performClick();
		// The picker is started for result by the group, not by the detail screen, so its result
		// is handed to the group.
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		background(true);
		AddActivity add = build(AddActivity.class, started.intent);
		rows(add, R.id.listView_add, "Team");
		tap(add, R.id.listView_add, "Team");
		add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_accept));
		assertTrue(add.isFinishing());
		background(false);
		// Gives the group the picker's result code and intent, as Android does after the picker
		// finished.
		shadowOf((Activity) group).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle(detail);
		// Team now holds both Bob and Zoe.
		assertEquals(new TreeSet<String>(Arrays.asList(bobId, zoeId)), members(teamId));
		rows(detail, R.id.listView_contact_detail, "Team");
		// On a contact's detail the rows are groups, so the confirmation says "group". Removing
		// the row only takes her out of Team.
		delete(detail, R.id.listView_contact_detail, "Team", "group");
		assertEquals(new TreeSet<String>(Arrays.asList(bobId)), members(teamId));
		rows(detail, R.id.listView_contact_detail);
		group.onBackPressed();
		final View zoe = row(people, R.id.listView_contact_list_X, "Zoe Blue");
		// Back on the people list, the row's job text must show the saved "Boss".
		waitShown(zoe.findViewById(R.id.job), "Boss");

		// The group: rename it, remove Bob
		group.onBackPressed();
		Activity groups = open(R.id.button_contact_list_group);
		rows(groups, R.id.listView_contact_list_X, "Team");
		Activity teamDetail = tap(groups, R.id.listView_contact_list_X, "Team");
		rows(teamDetail, R.id.listView_contact_detail, "Bob Red");
		((EditText) teamDetail.findViewById(R.id.text_name)).setText("Crew");
		teamDetail.findViewById(R.id.button_save).performClick();
		settle(teamDetail);
		assertEquals("Crew", ann().groups.get(teamId).name);
		// On a group's detail the rows are contacts, so the confirmation says "contact". Removing
		// Bob leaves Team with 0 members.
		delete(teamDetail, R.id.listView_contact_detail, "Bob Red", "contact");
		assertEquals(0, members(teamId).size());
		rows(teamDetail, R.id.listView_contact_detail);
		group.onBackPressed();
		rows(groups, R.id.listView_contact_list_X, "Crew");
		// The list row's count text shows the member number, here 0.
		waitShown(row(groups, R.id.listView_contact_list_X, "Crew").findViewById(R.id.count), text(R.string.text_contact_detail_group_number, 0));
	}

	/**
	 * A confirmed delete removes the entry on the server and from the list. Deleting the group
	 * leaves the remaining contact in place: 1 contact.
	 */
	@Test
	public void deleteAContactAndAGroupAfterTheConfirmation() throws Exception {
		Activity people = open(R.id.button_contact_list_people);
		rows(people, R.id.listView_contact_list_X, "Bob Red", "Zoe Blue");
		delete(people, R.id.listView_contact_list_X, "Zoe Blue", "contact");
		assertFalse(ann().contacts.containsKey(zoeId));
		rows(people, R.id.listView_contact_list_X, "Bob Red");

		group.onBackPressed();
		Activity groups = open(R.id.button_contact_list_group);
		rows(groups, R.id.listView_contact_list_X, "Team");
		delete(groups, R.id.listView_contact_list_X, "Team", "group");
		assertTrue(ann().groups.isEmpty());
		rows(groups, R.id.listView_contact_list_X);
		assertEquals(1, ann().contacts.size());
	}

	@Test
	public void importListsTheNewPhoneContactsWithAnEmailAndSavesThemInTheImportGroup() throws Exception {
		PhoneContacts phone = PhoneContacts.install();
		phone.add("Bob Red", "Bob", "Red", "bob@x.y");
		phone.add("Kim Ho", "Kim", "Ho", "kim@x.y");
		phone.add("Lea Ma", "Lea", "Ma", "lea@x.y");
		phone.add("No Mail", "No", "Mail");
		final Activity importScreen = open(R.id.button_contact_import);
		// Of the 4 phone entries, "Bob Red" is already in the address book and "No Mail" has no
		// e-mail, so only 2 are offered.
		rows(importScreen, R.id.listView_add, "Kim Ho", "Lea Ma");
		// Twelve more on the phone since, shown after the refresh: check all takes the rows below the screen too
		for (int i = 10; i < 22; i++)
			phone.add("Max " + i, "Max", "" + i, "max" + i + "@x.y");
		// i runs from 10 to 21, adding 12 entries, so the refresh must show 2 + 12 = 14 rows.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_refresh));
		final ListView list = (ListView) importScreen.findViewById(R.id.listView_add);
		// The screen must also have finished loading before check all, or rows still arriving
		// could be missed.
		waitUntil(() -> list.getAdapter().getCount() == 14 && !((BaseAsyncActivity) importScreen).isLoading());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_check_all));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_icon_save));
		// Saving closes the import screen, and only then is the server read.
		waitUntil(() -> importScreen.isDestroyed());
		WebServiceStandIn.Group imported = null;
		// The group that receives the import is named like the import screen's title.
		for (WebServiceStandIn.Group each : ann().groups.values())
			if (each.name.equals(text(R.string.title_contact_import)))
				imported = each;
		// All 14 checked rows became members, the last added one (max21) among them.
		assertEquals(14, imported.memberIds.size());
		assertTrue(imported.memberIds.containsAll(Arrays.asList(idOf("kim@x.y"), idOf("lea@x.y"), idOf("max21@x.y"))));
		assertEquals("Kim", ann().contacts.get(idOf("kim@x.y")).firstname);
		// 2 seeded contacts plus 14 imported make 16.
		assertEquals(16, ann().contacts.size());
	}

	/**
	 * The picker offers only entries that are not yet chosen, and it can create a contact. The
	 * created contact comes back already checked with the others, and the group gets all of them.
	 */
	@Test
	public void pickerListsWhatIsNotChosenAndReturnsTheCheckedOnesAndACreatedContact() throws Exception {
		Activity groups = open(R.id.button_contact_list_group);
		rows(groups, R.id.listView_contact_list_X, "Team");
		Activity teamDetail = tap(groups, R.id.listView_contact_list_X, "Team");
		rows(teamDetail, R.id.listView_contact_detail, "Bob Red");
		teamDetail.findViewById(R.id.button_add).performClick();
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		background(true);
		AddActivity add = build(AddActivity.class, started.intent);
		// Bob is already in Team, so only Zoe is offered.
		rows(add, R.id.listView_add, "Zoe Blue");
		tap(add, R.id.listView_add, "Zoe Blue");

		// Create Kim from the picker: she comes back checked, with Zoe
		search(add, "kim@x.y");
		waitShown(add.findViewById(R.id.button_add), text(R.string.button_add_contact));
		add.findViewById(R.id.button_add).performClick();
		IntentForResult creating = shadowOf(add).getNextStartedActivityForResult();
		// The picker starts the create screen with request code 50, and the create screen's result
		// goes to the picker, not to the group.
		assertEquals(50, creating.requestCode);
		ContactCreateActivity create = create(creating.intent, "kim@x.y", "Kim");
		shadowOf(add).receiveResult(creating.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		// The picker finishes by itself once the created contact has come back.
		assertTrue(add.isFinishing());
		background(false);
		shadowOf((Activity) group).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle(teamDetail);
		// Team now has 3 members: Bob, Zoe and the new Kim.
		assertEquals(new TreeSet<String>(Arrays.asList(bobId, zoeId, idOf("kim@x.y"))), members(teamId));
		// Kim was created with a first name only, so her row reads "Kim".
		rows(teamDetail, R.id.listView_contact_detail, "Bob Red", "Kim", "Zoe Blue");
	}

	@Test
	public void entriesAreTheSameByEmailOrGroupNameAndNeverAcrossKinds() throws Exception {
		// A group made by its name only is the server's group of that name, in a hash set too
		Group team = new Group(new JSONObject("{\"recipient_group\":{\"id_recipient_group\":\"7\",\"name\":\"Team\"}}"));
		// The parsed group carries id "7" and the built one no id, yet the hash set finds it. So
		// equals and hashCode both go by name.
		assertTrue(new HashSet<Group>(Arrays.asList(new Group("Team"))).contains(team));
		// A contact without an e-mail is only itself
		Contact kim = new Contact("Kim", "Lee", null);
		assertFalse(kim.equals(new Contact("Bob", "Red", "bob@x.y")));
		// A contact without an e-mail differs from one with an e-mail, but it still equals itself
		// and is found in a hash set.
		assertTrue(new HashSet<Contact>(Arrays.asList(kim)).contains(kim));
		// A contact is never a message or an undefined entry
		Mixed message = new Mixed(new Message(new JSONObject("{\"message\":{\"id_message\":\"1\",\"title\":\"Kim Lee\"}}")));
		// The message's title matches the contact's full name, and the two are still unequal,
		// whichever side equals is called on.
		assertFalse(new Mixed(kim).equals(message));
		assertFalse(message.equals(new Mixed(kim)));
		// A Mixed built from an empty JSON object is not equal to a contact either.
		assertFalse(new Mixed(kim).equals(new Mixed(new JSONObject())));
	}
}
