/*
 * Wraps one Contact, Group, Message or raw JSONObject and tags it with a TYPE derived from the
 * wrapped object's class. compareTo, hashCode, equals and startsWith branch on that tag and cast
 * the wrapped object to match it, so the tag and the object must agree. setType(TYPE) changes the
 * tag without touching the object. Only contacts and groups take part in ordering.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONObject;

public class Mixed extends BaseModel implements Comparable<Mixed> {

    private static final long serialVersionUID = 4689682999451858678L;

    public enum TYPE {
        CONTACT,
        GROUP,
        MESSAGE,
        UNDEFINED
    }

    public TYPE type = TYPE.UNDEFINED;

    private Object object = null;

    public Mixed() {
        super();
    }

    public Mixed(final Object _object) {
        super();
        object = _object;
        setType();
    }

    /**
     * Keys are checked in order, so a payload with both "recipient" and "recipient_group" becomes
     * a Contact. Anything without the checked keys is kept as the raw JSONObject, and its tag
     * stays UNDEFINED.
     */
    public Mixed(final JSONObject _json) {
        super(_json);
        if (_json.has("recipient"))
            this.object = new Contact(_json);
        else if (_json.has("recipient_group"))
            this.object = new Group(_json);
        else if (_json.has("message") || _json.has("message_type"))
            this.object = new Message(_json);
        else
            this.object = _json;
        setType();
    }

    @Override
    public int compareTo(final Mixed _v2) {
        int result = 0;
        switch (type) {
        case CONTACT:
            result = (_v2.getType() == TYPE.CONTACT) ? ((Contact)get()).compareTo((Contact)_v2.get()) : ((Contact)get()).compareTo((Group)_v2.get());
            break;
        case GROUP:
            result = (_v2.getType() == TYPE.CONTACT) ? ((Group)get()).compareTo((Contact)_v2.get()) : ((Group)get()).compareTo((Group)_v2.get());
            break;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        switch (type) {
            case CONTACT:
                hashCode = ((Contact) get()).hashCode();
                break;
            case GROUP:
                hashCode = ((Group) get()).hashCode();
                break;
            default:
                hashCode = super.hashCode();
                break;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof Mixed)){
            return false;
        }else if(obj == this){
            return true;
        } else {
            return (type == TYPE.MESSAGE || ((Mixed) obj).getType() == TYPE.MESSAGE) ? (type == ((Mixed) obj).getType() && ((Message) get()).getId().equals(((Message) ((Mixed) obj).get()).getId()))
                    : (type != TYPE.UNDEFINED && ((Mixed) obj).getType() != TYPE.UNDEFINED && compareTo((Mixed) obj) == 0);
        }
    }

    public final void setType(final TYPE _type) {
        type = _type;
    }
    /**
     * No branch matches other classes, so the tag keeps its previous value; a raw JSONObject keeps
     * UNDEFINED from the field initialiser.
     */
    public final void setType() {
        if (object == null)
            type = TYPE.UNDEFINED;
        else if (object instanceof Contact)
            type = TYPE.CONTACT;
        else if (object instanceof Group)
            type = TYPE.GROUP;
        else if (object instanceof Message)
            type = TYPE.MESSAGE;
    }
    public final TYPE getType() {
        return type;
    }

    public final Object get() { return this.object; }

    /**
     * Contacts and groups delegate to their own prefix test; UNDEFINED returns false.
     */
    public boolean startsWith(final String _constraint) {
        boolean startsWith = false;
        switch (type) {
            case CONTACT:
                startsWith = ((Contact)get()).startsWith(_constraint);
                break;
            case GROUP:
                startsWith = ((Group)get()).startsWith(_constraint);
                break;
            case UNDEFINED:
                break;
            default:
                startsWith = object.equals(_constraint);
                break;
        }
        return startsWith;
    }
}
