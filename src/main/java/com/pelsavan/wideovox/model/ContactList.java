package com.pelsavan.wideovox.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belrato.core.BaseList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a container of {@link com.pelsavan.wideovox.model.Contact}
 * 
 */
public class ContactList extends BaseList<Contact> {

	/**
	 * Needed for Serializable
	 */
	private static final long serialVersionUID = 3612525643321356445L;
	private static final String TAG = "ContactList";
	/**
	 * MIMETYPE tells which kind of data row is being read, and that decides how the other columns
	 * of the row are interpreted.
	 */
	private static final String[] PROJECTION = new String[] {
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.Data.MIMETYPE,
    };
	/**
	 * Gathers the names and emails of one raw contact across several data rows, before they are
	 * turned into Contact objects. Emails keep the order they were read in.
	 */
	private class ContactImport {
	    private String id, display_name, firstname, lastname;
	    private ArrayList<String> emails;

	    public ContactImport(String _id) {
	        this.id = _id;
	        this.emails = new ArrayList<String>();
	    }// constructor()

	    public String getId() {
	        return this.id;
	    }

	    public String getDisplayName() {
	        return this.display_name;
	    }

	    public String getFirstname() {
	        return this.firstname;
	    }
	    
	    public String getLastname() {
	        return this.lastname;
	    }
	    
	    public ArrayList<String> getEmails() {
	        return this.emails;
	    }
	    
	    public Boolean hasDisplayName() {
	        return !TextUtils.isEmpty(this.display_name);
	    }
	    
	    public Boolean hasFirstname() {
	        return !TextUtils.isEmpty(this.firstname);
	    }
	    
	    public Boolean hasLastname() {
	        return !TextUtils.isEmpty(this.lastname);
	    }
	    
	    public Boolean hasEmails() {
	        return !this.emails.isEmpty();
	    }

	    public void setDisplayName(String val) {
	        this.display_name = val;
	    }

	    public void setFirstname(String val) {
	        this.firstname = val;
	    }

	    public void setLastname(String val) {
	    	this.lastname = val;
	    }

	    public void addEmail(String email) {
	        this.emails.add(email);
	    }
	}

	/**
	 * Default constructor.
	 */
	public ContactList() {
		super();
	}
	
	/**
	 * Constructor based on JSON representation of a collection of {@link com.pelsavan.wideovox.model.Contact} objects.
	 * 
	 * @param _json A JSON representation of a collection of {@link com.pelsavan.wideovox.model.Contact} objects.
	 */
	public ContactList(JSONArray _json) {
		super(_json);
	} // ContactList(JSONArray)

	/**
	 * Keeps only the entries of type CONTACT and skips other kinds. A null list yields an empty
	 * list.
	 */
	public ContactList(MixedList _mixedList) {
		super();

		if(_mixedList != null) {
			for(Mixed mixed : _mixedList) {
				if(mixed.getType() == Mixed.TYPE.CONTACT) {
					add((Contact)mixed.get());
				}
			}
		}
	} // ContactList(MixedList)

	/**
	 * Constructor based on Serializable representation of a collection of {@link com.pelsavan.wideovox.model.Contact} objects.
	 */	
	public ContactList(Serializable _serializableExtra) {
		super(_serializableExtra);
	} // ContactList(Serializable)
	
	/**
	 * Generate the JSON representation for web-service calls.
	 * <p>
	 * The representation is based on the list elements.
	 * 
	 * @return JSONArray representation.
	 */
	public JSONArray toWebservice() {
		// An empty list gives an empty array, never null.
		JSONArray JSON = new JSONArray();
		if(!this.isEmpty()) {
			for (Contact contact : this) {
				JSON.put(contact.toWebservice());
			}
		}
		return JSON;
	} // toWebservice()
	
	/**
	 * Builds the list from the device address book in three queries: visible contacts, then their
	 * raw contacts that are not deleted, then the email and structured-name data rows of those raw
	 * contacts. One Contact is added per distinct email, so a raw contact without a usable email
	 * produces nothing.
	 */
	public ContactList(ContentResolver _cr) {

	    // récupère les IDs des contacts visibles.
	    Cursor cCur = _cr.query(ContactsContract.Contacts.CONTENT_URI, // URI.
	        new String[]{ContactsContract.Contacts._ID}, // Colonne.
	        "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1)", // Clause WHERE.
	          null, // Paramètres de clause.
	          null); // Ordre de tri.

	    // Ids are joined with "', '" so that wrapping them in "('" and "')" gives a quoted SQL
	    // list. For example, ids 3 and 7 become IN ('3', '7'). An empty string means no contact is
	    // visible.
	    String contactids = "";

	    // Traite les résultas
	    int idColumnIndex = cCur.getColumnIndex(ContactsContract.Contacts._ID);
	    while (cCur.moveToNext())
	    {
	        String id = cCur.getString(idColumnIndex);
	        if(!contactids.isEmpty()) {
	            contactids +=  "', '"; // separateur SQL
	        } // if...

	        contactids +=  id;
	    } // while...

	    // nettoyage.
	    cCur.close();

	    // When no contact is visible the later queries are skipped and the list stays empty.
	    if(!contactids.isEmpty()) {
	        // récupère les ids raw.
	        Cursor rCur = _cr.query(ContactsContract.RawContacts.CONTENT_URI, // URI.
	            new String[]{ContactsContract.RawContacts._ID},
	            "(" + ContactsContract.RawContacts.CONTACT_ID + " IN ('" +
	                contactids + "') AND " +
	                ContactsContract.RawContacts.DELETED + "=0)", // clause WHERE.
	            null, //params clause
	            null); // order clause

	        // Same quoted-list format as contactids, built from raw contact ids.
	        String rawids = "";

	        // visite les données raw.
	        idColumnIndex = rCur.getColumnIndex(ContactsContract.RawContacts._ID);
	        while (rCur.moveToNext())
	        {
	            String id = rCur.getString(idColumnIndex);
	            if(!rawids.isEmpty()) {
	                rawids +=  "', '"; // separateur SQL
	            } // if...

	            rawids +=  id;
	        } // while...

	        // clean.
	        rCur.close();

            // Skipped when every visible contact has only deleted raw contacts.
            if(!rawids.isEmpty()) {
                // charge le contenu stocké.
                String selection = "(" + ContactsContract.Data.RAW_CONTACT_ID + " IN ('" +
                    rawids + "') AND " + // clause WHERE.

                    // restrict only emails and names
                    ContactsContract.Data.MIMETYPE + " IN(" +
                        "'" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "', " +
                        "'" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')" +
                    " )";

                // load contact infos
                Cursor pCur = _cr.query(ContactsContract.Data.CONTENT_URI, // URI
                    PROJECTION, // columns
                    selection, // selection (clause WHERE)
                    null, //selection args
                    null); // order clause

				// Keyed by raw contact id, so rows of the same raw contact merge into one entry. A
				// person linked from several raw contacts gives several entries.
				HashMap<String, ContactImport> contacts = new HashMap<String, ContactImport>();

				idColumnIndex = pCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
				int mimeTypeColumnIndex = pCur.getColumnIndex(ContactsContract.Data.MIMETYPE);
				int displayNameColumnIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int emailColumnIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
				int lastnameColumnIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
				int firstnameColumnIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
				Log.i(TAG, "indexes found");

                Log.i(TAG, String.format("rows count : %d", pCur.getCount()));
                ArrayList<String> allEmails = new ArrayList<String>();

				// No sort order is requested, so each name field keeps the first non-empty value
				// seen for its raw contact.
				while (pCur.moveToNext())
				{
					String id = pCur.getString(idColumnIndex);
					String mime = pCur.getString(mimeTypeColumnIndex);

					// contact courant. 
					ContactImport contact = contacts.get(id);

					// alimenter la collection.
					if(contact == null) {
						contact = new ContactImport(id);
						contacts.put(id, contact);
					} // if(contact...

                    // A name row fills only the fields still empty. Each finally block stores null
                    // if the read throws, and the exception still leaves the constructor.
                    if( 0 == mime.compareTo(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        if(!contact.hasDisplayName()) {

                            String display = null;
                            try {
                                display = pCur.getString(displayNameColumnIndex);
                            } finally {
                                contact.setDisplayName(display);
                            }

                        }

                        // ajoute le prénom.
                        if(!contact.hasFirstname()) {

                            String firstname = null;
                            try {
                                firstname = pCur.getString(firstnameColumnIndex);
                                if(firstname != null) {
                                    Log.i(TAG, "firstname " + firstname);
                                }
                            } finally {
                                contact.setFirstname(firstname);
                            }

                        } // if(!contact.hasFirstname())

                        // ajoute le nom de famille.
                        if(!contact.hasLastname()) {

                            String lastname = null;
                            try {
                                lastname = pCur.getString(lastnameColumnIndex);
                            } finally {
                                contact.setLastname(lastname);
                            }

                        } // if(!contact.hasLastname())

                    } else if( 0 == mime.compareTo(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
						// email
						Boolean dataLoaded = false;
						String email = null;

						try {
							email = pCur.getString(emailColumnIndex);
						} catch (Throwable e) {
							if(dataLoaded && (email != null) && (email.indexOf("@") != -1) && !allEmails.contains(email)) {
								allEmails.add(email);
								contact.addEmail(email);
							} // if(...)
							throw e;
						} // catch

						// charge l'information.
						if((email != null) && (email.indexOf("@") != -1) && !allEmails.contains(email)) {
							allEmails.add(email);
							contact.addEmail(email);
						} // if(...)
						
					} // if(...)

				} // while(pCur.moveToNext());

				// The cursor can be closed here because the map now holds everything needed to
				// build the Contacts.
				pCur.close();

				// ferme la requete SQL et ajoute tous les contacts.
				for (Iterator<ContactImport> iterator = contacts.values().iterator(); iterator.hasNext();) {
					ContactImport contact = iterator.next();
					if(contact.hasEmails()) {
						String firstname = "";
						// Given and family names win when either is present. The display name is
						// only a fallback for the first name, and the last name is passed as is,
						// possibly null.
						if(contact.hasFirstname() || contact.hasLastname()) {
							firstname = contact.getFirstname();
						} else {
							firstname = contact.getDisplayName();
						} // if(contact...

						String lastname = contact.getLastname();

						// One Contact per email, all sharing the same names.
						for (Iterator<String> iteratorEmail = contact.getEmails().iterator(); iteratorEmail.hasNext();) {
							add(new Contact(firstname, lastname, iteratorEmail.next()));
						} // for(Iterator...
					} // if(...)

				} // for(Iterator...
					
			} // if(!rawids.isEmpty())
	    } // if(!contactids.isEmpty())
	} // ContactList(ContentResolver)
	
	/**
	 * {@inheritDoc}
	 */
	public Contact getResultItem(JSONObject _json) {
		return new Contact(_json);
	} // getResultItem()
	
	/**
	 * Retrieves the collection of contacts given a group's ID.
	 * 
	 * @param _groupId A group's ID. 
	 * 
	 * @return A collection of contacts given a group's ID. 
	 */
	public ContactList getContactList(String _groupId) {
		// Membership is read from each contact's own group ids. The same Contact objects are added
		// to the new list.
		ContactList partialList = new ContactList();
		
		for (Contact contact : this) {
			if(contact.getGroupIds().contains(_groupId)) {
				partialList.add(contact);
			} // if(...)
		} // for (Contact contact...
		
		return partialList;
	} // getContactList(String...)
	
	/**
	 * Retrieves the collection of contacts given a list of contact IDs.
	 * 
	 * @param _contactIds A list of contact IDs. 
	 * 
	 * @return The collection of contacts given a list of contact IDs.
	 */
	public final ContactList getContactList(ArrayList<String> _contactIds) {
		ContactList partialList = new ContactList();
		
		// An empty id list returns an empty result without scanning, and a null list throws. The
		// result follows this list's order, not the order of _contactIds.
		if(!_contactIds.isEmpty()) {
			for (Contact contact : this) {
				if(_contactIds.contains(contact.getId())) {
					partialList.add(contact);
				} // if(...)
			} // for (Contact contact...
		} // if(...)
		
		return partialList;
	} // getContactList(ArrayList...)

	/**
	 * Retrieves the contact if it exists.
	 * 
	 * @param _contact A contact to search for.
	 * 
	 * @return The contact if it exists, otherwise NULL.
	 */
	public Contact get(Contact _contact) {
		// Matching goes through contains and indexOf, so it follows Contact.equals. Returns the
		// stored element, which may be another instance than the argument.
		return (contains(_contact) ? get(indexOf(_contact)) : null);
	}

} // ContactList
