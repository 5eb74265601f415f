/*
 * Keeps the right compound drawable in step with the text through setDelIcon, called by a text
 * watcher and at construction. onTouchEvent treats a lifted touch over that drawable's width at
 * the right edge as a request to clear the text.
 */
package cn.valvolia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.valvolia.R;

/**
 * Search box that shows a clear icon at its right end while it holds text; a tap on the icon
 * empties it.
 */
public class EditTextSearchDel extends EditText {

	private Drawable m_drawableDel;

	public EditTextSearchDel(Context context) {
		super(context);
		init();
	}

	public EditTextSearchDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextSearchDel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		m_drawableDel = getResources().getDrawable(R.drawable.delete);
		// Bounds are required because setCompoundDrawables draws each drawable with its own
		// bounds.
		m_drawableDel.setBounds(0, 0, m_drawableDel.getIntrinsicWidth(), m_drawableDel.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDelIcon();
			}
		});
		// This covers any text the super constructor already set from attributes.
		setDelIcon();
	}

	private void setDelIcon() {
		Drawable[] d = getCompoundDrawables();
		// The left, top and bottom drawables are kept as they were.
		setCompoundDrawables(d[0], d[1], length() > 0 ? m_drawableDel : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - m_drawableDel.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
