/*
 * An EditText that shows the system clear icon as its right compound drawable while it holds text.
 * A tap on that icon empties the field. A TextWatcher updates the icon after each edit, and
 * onTouchEvent treats a release over the icon strip as a clear.
 */
package com.pelsavan.wideovox.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button on the right while it holds text; tapping the button empties the field
 */
public class ClearableEditText extends EditText {
	private Drawable clearDrawable;

	public ClearableEditText(Context _context) {
		super(_context);
		init();
	}

	public ClearableEditText(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		init();
	}

	public ClearableEditText(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
		init();
	}

	private void init() {
		clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The bounds must be set by hand because setCompoundDrawables uses a drawable's bounds,
		// and this drawable would otherwise have zero size.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence _s, int _start, int _count, int _after) {
			}

			@Override
			public void onTextChanged(CharSequence _s, int _start, int _before, int _count) {
			}

			@Override
			public void afterTextChanged(Editable _s) {
				updateClearButton();
			}
		});
		// Text set by the super constructor, for example from XML, arrived before the watcher
		// existed, so the icon state is set once here.
		updateClearButton();
	}

	/**
	 * Shows the clear button only while there is text
	 */
	private void updateClearButton() {
		Drawable[] drawables = getCompoundDrawables();
		// Only the right drawable (index 2) is replaced; the left, top and bottom drawables are
		// kept.
		setCompoundDrawables(drawables[0], drawables[1], (length() > 0) ? clearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent _event) {
		// Counts as a clear only when the icon is showing and the finger is released inside the
		// strip whose width equals the icon's width, left of the right padding. The event is then
		// consumed, so the release does not move the cursor.
		if (_event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& _event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(_event);
	}
}
