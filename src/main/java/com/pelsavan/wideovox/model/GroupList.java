package com.pelsavan.wideovox.model;

import com.belrato.core.BaseList;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a container of {@link Group}s. 
 * <p>
 * In this class, the building and managing of the group's collection is done. 
 * The collection can build from one of the following objects :  
 *  a {@link JSONArray}, 
 *  a {@link Serializable} 
 *  or {@link MixedList}. 
 *  
 * @see {@link Group}
 */

public class GroupList extends BaseList<Group> {

	/**
	 * Needed for Serializable
	 */
	private static final long serialVersionUID = 7471564897654654113L;
	
	/**
	 * Default constructor.
	 */
	public GroupList() {
		super();
	} // GroupList()

	/**
	 * Constructor based on JSON representation of a collection of Groups.
	 * 
	 * @param _json A JSON representation of a collection of Groups.
	 */
	public GroupList(JSONArray _json) {
		super(_json);
	} // GroupList(JSONArray)

	/**
	 * Constructor keeping only the groups of a {@link MixedList}.
	 */
	public GroupList(MixedList _mixedList) {
		super();

		if(_mixedList != null) {
			for(Mixed mixed : _mixedList) {
				// Keeps only GROUP entries. A null list yields an empty list.
				if(mixed.getType() == Mixed.TYPE.GROUP) {
					add((Group)mixed.get());
				}
			}
		}
	} // GroupList(MixedList)

	/**
	 * Constructor based on Serializable representation of a collection of Groups.
	 */	
	public GroupList(Serializable _serializableExtra) {
		super(_serializableExtra);
	} // GroupList(Serializable)
	
	/**
	 * {@inheritDoc}
	 */
	public Group getResultItem(JSONObject _json) {
		return new Group(_json);
	} // getResultItem()
	
	/**
	 * Retrieves the collection of groups given a contact's ID.
	 * 
	 * @param _contactId A contact's ID. 
	 * 
	 * @return A collection of groups given a contact's ID. 
	 */
	public GroupList getGroupList(String _contactId) {
		GroupList partialList = new GroupList();
		
		for (Group group : this) {
			// Membership comes from each group's recipient_ids. The same Group objects are added
			// to the new list.
			if(group.getContactIds().contains(_contactId)) {
				partialList.add(group);
			} // if(...)
		} // for (Group group...
		
		return partialList;
	} // getGroupList(String...)
	
	/**
	 * Retrieves the collection of groups given a list of group IDs.
	 * 
	 * @param _groupIds A list of group IDs. 
	 * 
	 * @return The collection of groups given a list of group IDs.
	 */
	public final GroupList getGroupList(ArrayList<String> _groupIds) {
		GroupList partialList = new GroupList();
		
		// An empty id list returns an empty result without scanning, and a null list throws.
		if(!_groupIds.isEmpty()) {
			for (Group group : this) {
				if(_groupIds.contains(group.getId())) {
					partialList.add(group);
				} // if(...)
			} // for (Group group...
		} // if(...)
		
		return partialList;
	} // getGroupList(ArrayList...)

	/**
	 * Retrieves the group if it exists.
	 * 
	 * @param _group A group to search for.
	 * 
	 * @return The group if it exists, otherwise NULL.
	 */
	public Group get(Group _group) {
		// Matching uses Group.equals, which compares names only. It returns the first stored group
		// with the same name, even if its id differs.
		return (contains(_group) ? get(indexOf(_group)) : null);
	} // get()

} // GroupList
