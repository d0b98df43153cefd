/*
 * Paged list of Mixed items, filled either from JSON (each item becomes a Mixed) or by wrapping
 * the items of contact, group, message or other mixed lists. updateList replaces the content and
 * appendList adds to it.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseList;
import com.belrato.core.BaseListMultipage;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MixedList extends BaseListMultipage<Mixed> {

    private static final long serialVersionUID = 3285162050001425654L;


    public MixedList() {
        super();
    }

    public MixedList(final JSONObject _json) {
        super(_json);
    }

    public MixedList(final JSONArray _json) {
        super(_json);
    }

    public MixedList(final MixedList _list) {
        super(_list);
    }

    public MixedList(Serializable _serializableExtra) {
        super(_serializableExtra);
    }

    /**
     * Clears first, so the list ends up holding only the wrapped items of _list.
     */
    public void updateList(final BaseList<?> _list) {
        clear();
        appendList(_list);
    }

    /**
     * Typed lists are walked from the last index down, so a contact list [c0, c1, c2] is appended
     * as c2, c1, c0. A MixedList is added in its own order, and any other BaseList adds nothing.
     */
    public void appendList(final BaseList<?> _list) {
        if (_list instanceof ContactList)
            for (int i=_list.size() - 1; i >= 0; i--) {
                final Contact item = (Contact) _list.get(i);
                add(new Mixed(item));
            }
        else if (_list instanceof GroupList)
            for (int i=_list.size() - 1; i >= 0; i--) {
                final Group item = (Group) _list.get(i);
                add(new Mixed(item));
            }
        else if (_list instanceof MessageList)
            for (int i=_list.size() - 1; i >= 0; i--) {
                final Message item = (Message) _list.get(i);
                add(new Mixed(item));
            }
        else if (_list instanceof MixedList)
            addAll((MixedList)_list);
    }

    @Override
    public Mixed getResultItem(final JSONObject _json) {
        return new Mixed(_json);
    }

    /**
     * While a load is running this does nothing; otherwise it takes a new loader from the
     * callback, stores it in pageLoader and executes it with current_page.
     */
    @Override
    public void getNextPage(final IListPageCallback _iListPageCallback) {
        if (!isLoading()) {
            pageLoader = _iListPageCallback.call();
            pageLoader.execute(current_page);
        }
    }
}
