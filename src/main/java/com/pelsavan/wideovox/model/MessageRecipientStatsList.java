/*
 * Paged list of recipient statistics; getResultItem turns each JSON item into a
 * MessageRecipientStats, and getNextPage starts the loader that fetches a page.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseListMultipage;

import org.json.JSONObject;

public class MessageRecipientStatsList extends BaseListMultipage<MessageRecipientStats> {

    private static final long serialVersionUID = -732717958267773839L;

    public MessageRecipientStatsList() {
        super();
    }

    public MessageRecipientStatsList(JSONObject _json) {
        super(_json);
    }

    /**
     * While a load is running this does nothing; otherwise it asks the callback for a fresh
     * loader, keeps it in pageLoader and executes it with current_page.
     */
    @Override
    public void getNextPage(final IListPageCallback _iListPageCallback) {
        if (!isLoading()) {
            pageLoader = _iListPageCallback.call();
            pageLoader.execute(current_page);
        }
    }

    @Override
    public MessageRecipientStats getResultItem(final JSONObject _json) {
        return new MessageRecipientStats(_json);
    }
}
