package com.belrato.core;

import android.os.AsyncTask;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives multipage array item functionality to any class that needs it
 * alternative api for modifying/retrieving multipage attributes of the class
 *
 * @param <E> the element type
 */
public abstract class BaseListMultipage<E extends BaseModel> extends BaseList<E> implements Serializable 
{
	private static final long serialVersionUID = 1L;

	////////////
	// VARS //
	////////////
	
	/** The results_count. */
	protected Integer results_count = 0;
	
	/** The pages_count. */
	protected Integer pages_count = 0;
	
	/** The current_page. */
	protected Integer current_page = 0;
	
	/** The list page callback. */
	protected IListPageCallback listPageCallback = null;
	
	/** The page loader. */
	protected transient CallbackAsyncTask<Integer, Void, BaseListMultipage<?>> pageLoader = null;
	
	//////////
	// INIT //
	//////////
	
	/**
	 * Instantiates a new base list multipage.
	 */
	public BaseListMultipage() { }
	
	
	/**
	 * Instantiates a new base list multipage.
	 *
	 * @param _list the _list
	 */
	public BaseListMultipage(final BaseListMultipage<? extends E> _list) 
	{
		// Only the items and page meta data are copied. The callback and page loader start out
		// null.
		super(_list);
		this.results_count = _list.results_count;
		this.pages_count = _list.pages_count;
		this.current_page = _list.current_page;
	}
	
	/**
	 * Instantiates a new base list multipage.
	 *
	 * @param _serializableExtra the _serializable extra
	 */
	public BaseListMultipage(final Serializable _serializableExtra) 
	{
		super(_serializableExtra);
		
		// The items were already copied by the ArrayList branch of the super constructor; only the
		// page meta data is copied here.
		if( _serializableExtra instanceof BaseListMultipage ) {
			final BaseListMultipage<? extends E> list = (BaseListMultipage<? extends E>)_serializableExtra;
			this.results_count = list.getResultsCount();
			this.pages_count = list.getPagesCount();
			this.current_page = list.getCurrentPage();
		}
	}
	
	/**
	 * Instantiates a new base list multipage.
	 *
	 * @param _json the _json
	 */
	public BaseListMultipage(final JSONArray _json) {
		super(_json);
	}
	
	/**
	 * Instantiates a new base list multipage.
	 *
	 * @param _json the _json
	 */
	public BaseListMultipage(final JSONObject _json) {
		// A missing or non-array "results" key gives an empty list. optInt returns 0 for missing
		// counts.
		super(_json.optJSONArray("results") != null ? _json.optJSONArray("results") : new JSONArray());
		this.results_count = _json.optInt("results_count");
		this.pages_count = _json.optInt("pages_count");
		this.current_page = _json.optInt("current_page");
	}

	/////////////////////
	// CALLBACK HELPERS //
	/////////////////////
	
	/**
	 * <p>This helper method adds the new results from the current request to this packet of results and updates the page meta data</p>
	 * 
	 * <code>
	 * <pre>
	 * 	@Override
	 * 	public void getNextPageSuccess(BaseListMultipage<? extends BaseModel> _result) {
	 * 		super.getNextPageSuccess(_result);
	 * 		// do additional processing here to not have to write this over again for each result level to handle adding data to the results
	 * 	}
	 * </pre>
	 * </code>
	 * 
	 * @param _result = the new processed result
	 */
	@SuppressWarnings("unchecked")
	public void getNextPageSuccess(final BaseListMultipage<? extends E> _result) 
	{
		if(_result != null) {
			// Items are appended, but the meta data below is replaced by the new page's values
			// rather than summed.
			this.addAll((BaseListMultipage<E>)_result);
			
			// update meta data
			this.current_page = _result.current_page;
			this.results_count = _result.results_count;
			this.pages_count = _result.pages_count;
		}
	}
	
	/**
	 * Gets the next page.
	 *
	 * @param _callback the _callback
	 */
	public abstract void getNextPage(final IListPageCallback _callback);
	
	/**
	 * <p>This helper method resets the page meta data if no results have been loaded</p>
	 * 
	 * <code>
	 * <pre>
	 * 	@Override
	 * 	public void getNextPageError(JSONRPCException _err) {
	 * 		super.getNextPageError(_err);
	 * 		// do custom error handling here to not have to write this over again for each result level to handle adding data to the results
	 * 	}
	 * </pre>
	 * </code>
	 * 
	 * @param _err = the JSONRPCException caused by the current page load
	 */
	public void getNextPageError(final JSONRPCException _err) 
	{
		// The meta data is reset only when no page has loaded, so a failed later page keeps
		// hasNextPage true for a retry.
		if(this.isEmpty()) {
			this.current_page = 0;
			this.results_count = 0;
			this.pages_count = 0;
		}
	}
	
	//////////////////////
	// PROTECTED ACCESS //
	//////////////////////
	
	@Override
	protected final BaseListMultipage<E> getList() { return this; }
	
	////////////
	// PUBLIC //
	////////////
	
	/**
	 * Checks for next page.
	 *
	 * @return true, if successful
	 */
	public final Boolean hasNextPage() {
		// current_page 0 means nothing is loaded yet, so this is false until the first page
		// arrives. For example, page 2 of 5 gives true and page 5 of 5 gives false.
		return this.current_page > 0 && this.pages_count > this.current_page;
	}
	
	/**
	 * Gets the current page.
	 *
	 * @return the current page
	 */
	public final Integer getCurrentPage() { return this.current_page; }
	
	/**
	 * Gets the pages count.
	 *
	 * @return the pages count
	 */
	public final Integer getPagesCount() { return this.pages_count; }
	
	/**
	 * Gets the results count.
	 *
	 * @return the results count
	 */
	public final Integer getResultsCount() { return this.results_count; }
	
	/**
	 * Sets the current page.
	 *
	 * @param _current_page the new current page
	 */
	public final void setCurrentPage(final Integer _current_page) {
		// This must not be null, because hasNextPage unboxes it.
		this.current_page = _current_page;
	}
	
	/**
	 * Sets the pages count.
	 *
	 * @param _pages_count the new pages count
	 */
	public final void setPagesCount(final Integer _pages_count) {
		this.pages_count = _pages_count;
	}
	
	/**
	 * Sets the results count.
	 *
	 * @param _results_count the new results count
	 */
	public final void setResultsCount(final Integer _results_count) {
		this.results_count = _results_count;
	}
	
	/**
	 * Checks if is loading.
	 *
	 * @return true, if is loading
	 */
	public final Boolean isLoading() {
		// A task that is pending or running counts as loading. A task that is null, cancelled or
		// finished does not.
		return (this.pageLoader != null && !this.pageLoader.isCancelled() && this.pageLoader.getStatus() != AsyncTask.Status.FINISHED) ? true : false; 
	}
	
	/**
	 * Checks if is finished.
	 *
	 * @return true, if is finished
	 */
	public boolean isFinished() {
		// Unlike isLoading, cancellation is not checked. A null loader gives false.
		return this.pageLoader != null && this.pageLoader.getStatus() == AsyncTask.Status.FINISHED;
	}
	
	/**
	 * Checks for results.
	 *
	 * @return true, if successful
	 */
	public final Boolean hasResults() {
		// This relies on the reported count, not on how many items are held.
		return this.results_count > 0;
	}
	
	/**
	 * Cancel page loading.
	 *
	 * @return true, if successful
	 */
	public final Boolean cancelPageLoading() {
		// cancel(true) may interrupt the running worker thread. The result is false when nothing
		// is loading.
		return this.isLoading() ? this.pageLoader.cancel(true) : false;
	}

	
	//////////////
	// INTERFACES //
	//////////////
	
	/**
	 * Callback that starts loading the given page.
	 */
	public interface IListPageCallback {
		
		/**
		 * Call.
		 *
		 * @param _page the _page
		 * @return the callback async task
		 */
		public CallbackAsyncTask<Integer, Void, BaseListMultipage<?>> call(Integer... _page);
	}
}
