package com.pelsavan.wideovox.model;

import android.util.Log;

import com.belrato.core.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a group with its information.
 * 
 *
 */
public class Group extends BaseModel implements Comparable<Group> {

	/**
	 * Needed for Serializable
	 */
	private static final long serialVersionUID = 3125546210054454551L;
	/**
	 * Group unique identifier.
	 */
	private String id_recipient_group = null;
	/**
	 * Group name.
	 */
	private String name = null;
	/**
	 * Group recipient count.
	 */
	private Integer recipient_count = null;
	/**
	 * A collection of Contact Ids in the group.
	 */
	private ArrayList<String> recipient_ids = new ArrayList<String>();
	/**
	 * Default constructor.
	 */
	public Group() {
		super();
	} // Group()

	/**
	 * Copies the fields but shares the recipient_ids list, so an id added through one group shows
	 * in the other.
	 */
	public Group(Group _group) {
		super();

		this.id_recipient_group = _group.id_recipient_group;
		this.name = _group.name;
		this.recipient_count = _group.recipient_count;
		this.recipient_ids = _group.recipient_ids;
	} // Group()

	public Group(String _name) {
		super();

		this.name = _name;
	} // Group()
	
	/**
	 * The name is read first from the top level, then replaced by recipient_group.name when that
	 * is present and not null. Without a "recipient_group" object, the id, count and ids keep
	 * their defaults.
	 */
	public Group(JSONObject _json) {
		super(_json.has("recipient_group") ? _json.optJSONObject("recipient_group") : new JSONObject());
		
		this.name = (_json.isNull("name") ? null : _json.optString("name"));

		JSONObject jsonGroup = _json.optJSONObject("recipient_group");
		if(jsonGroup != null) {
			if(!jsonGroup.isNull("name")) {
				this.name = jsonGroup.optString("name");
			}
			this.id_recipient_group = jsonGroup.optString("id_recipient_group");
			// optInt gives 0 when the key is missing, so the count is 0 here rather than null.
			this.recipient_count = jsonGroup.optInt("recipient_count");

			// Récupère les recipient_ids.
			JSONArray jsonContactIds = jsonGroup.optJSONArray("recipient_ids");
			if(jsonContactIds != null) {
				// Walks the array backwards, so ids are stored in reverse: ["a","b","c"] becomes
				// [c, b, a]. toWebservice writes them in stored order.
				for(int i = jsonContactIds.length() -1; i >= 0; i--) {
					this.recipient_ids.add(jsonContactIds.opt(i).toString());
				} // for
			} // if(jsonContactIds...
		} // if
	} // Group()
	
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj){
        // Two groups are equal when their names are equal; id and members are ignored.
        // GroupList.get relies on this.
        if(obj == null || !(obj instanceof Group)) {
            return false;
        } // if(obj == null ...

        if(obj == this) {
            return true;
        } // if(obj == this)

        // Check for the name only
        return (this.name.equals(((Group)obj).name));
    } // equals(Object obj)

	/**
	 * {@inheritDoc}
	 */
	public int compareTo(Group _group) {
		// Orders by name ignoring case, unlike equals, which is case-sensitive. "Team" and "team"
		// compare as 0 but are not equal.
		return (this.getName().compareToIgnoreCase(_group.getName()));
	} // compareTo()
	
	/**
	 * Compares the group's name with the contact's compare string, ignoring case.
	 */
	public int compareTo(Contact _contact) {
		// Same case-insensitive ordering as compareTo(Group), against the contact's compare
		// string.
		return (this.getName().compareToIgnoreCase(_contact.getCompareString()));
	} // compareTo()
		
	/**
	 * Returns a hash code value for the object. 
 	 * <p>
	 * The hashcode is computed based on the group name, which equals compares.  
	 */
	public int hashCode() {
		// Kept consistent with equals: equal names give equal hash codes, and a null name hashes
		// to 0.
		return this.name != null ? this.name.hashCode() : 0;
	} // hashCode()
	
	/**
	 * Generate the JSON representation for web-service calls.
	 * 
	 * @return The JSON representation, or NULL on failure.
	 */
	public JSONObject toWebservice() {
		JSONObject JSON = new JSONObject();
		try {
			JSON.put("id_recipient_group", id_recipient_group);
			JSON.put("name", this.name);
			JSON.put("recipient_count", this.recipient_count);
			JSONArray jArray = new JSONArray();
			for(String contact_id: this.recipient_ids){
			    jArray.put(contact_id);
			}
			JSON.put("recipient_ids", jArray);
		} catch(JSONException _err) {
			Log.e("Group: toWebservice: ", "Failed to generate the JSON for web-service call. " + _err.getLocalizedMessage());
			JSON = null;
		} // try/catch
		return JSON;
	} // toWebservice()

	/**
	 * Is the group's name something starting with <b>_constraint</b>.
	 * 
	 * @param _constraint The constraint to check for.
	 * 
	 * @return Is the group's name something starting with <b>_constraint</b>.
	 */
	public boolean startsWith(String _constraint) {
		// Case-insensitive prefix test. An empty constraint matches every group.
		return (this.name.toLowerCase().startsWith(_constraint.toLowerCase()));
	} // startsWith()

	/**
	 * @return The id.
	 * 
	 * @see {@link #id_recipient_group}
	 */
	public final String getId() {
		return this.id_recipient_group;
	} // getId()
	
	/**
	 * @return The groupName.
	 * 
	 * @see {@link #name}
	 */
	public final String getName() {
		return this.name;
	} // getName()

	/**
	 * @param _name Sets the _name.
	 * 
	 * @see {@link #name}
	 */
	public final void setName(String _name) {
		this.name = _name;
	} // setName()

	/**
	 * @return The contactCount.
	 * 
	 * @see {@link #recipient_count}
	 */
	public final Integer getContactCount() {
		return this.recipient_count;
	} // getContactCount()

	/**
	 * @param _recipient_count Sets the _recipient_count.
	 * 
	 * @see {@link #recipient_count}
	 */
	public final void setContactCount(Integer _recipient_count) {
		this.recipient_count = _recipient_count;
	} // setContactCount()

	/**
	 * Sets the contact ids.
	 * 
	 * @param _recipient_ids The contact ids to set.
	 * 
	 * @see {@link #recipient_ids}
	 */
	public final void setContactIds(ArrayList<String> _recipient_ids) {
		this.recipient_ids = _recipient_ids;
	} // setContactIds()
	
	/**
	 * @return The contact ids.
	 * 
	 * @see {@link #recipient_ids}
	 */
	public final ArrayList<String> getContactIds() {
		return this.recipient_ids;
	} // getContactIds()

} // Group
