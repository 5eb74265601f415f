/*
 * setBuffer is the one place that rebuilds the children. It keeps a window of adapter positions,
 * records where the window starts in m_nFirstPosition and which child is shown in
 * m_nCurrentScreen, then scrolls to that child. Touch drags move the scroll offset directly. On
 * release, snapToScreen starts the Scroller toward a child index. computeScroll drives the
 * animation, and when it ends it re-centres the window through setBuffer. onScrollChanged adds the
 * window's start to every offset, so the indicator sees scrolling over the whole adapter.
 */
package cn.valvolia.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import cn.valvolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal pager over an adapter's views, one screen each. It keeps only the shown view and
 * sidebuffer views on each side; a swipe or fling snaps to the next or previous screen, and the
 * flow indicator follows the scrolling and is told of each switch.
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View v, int position);
	}

	/**
	 * In pixels per second, the unit computeCurrentVelocity(1000) gives; a release faster than
	 * this moves one screen however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;

	private Adapter m_adapter;
	private int m_nSideBuffer;
	// The adapter position of the first child; the shown child is m_nCurrentScreen.
	private int m_nFirstPosition = 0;
	private int m_nCurrentScreen = 0;
	/**
	 * Child index a snap is heading to; INVALID_SCREEN when none is pending, so computeScroll
	 * rebuilds the buffer only after a snap.
	 */
	private int m_nNextScreen = INVALID_SCREEN;

	private Scroller m_scroller;
	private VelocityTracker m_velocityTracker;
	private int m_nTouchSlop;
	private float m_fLastMotionX;
	private boolean m_bDragging = false;
	private FlowIndicator m_indicator;

	private DataSetObserver m_dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rebuilds around the same adapter position without reuse, so every held view is
			// fetched again with the changed data.
			setBuffer(m_nFirstPosition + m_nCurrentScreen, false);
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		m_nSideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 2);
		a.recycle();
		m_scroller = new Scroller(context);
		m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		m_indicator = flowIndicator;
		m_indicator.setViewFlow(this);
	}

	@Override
	public Adapter getAdapter() {
		return m_adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (m_adapter != null) {
			m_adapter.unregisterDataSetObserver(m_dataSetObserver);
		}
		m_adapter = adapter;
		if (m_adapter != null) {
			m_adapter.registerDataSetObserver(m_dataSetObserver);
		}
		setBuffer(0, false);
	}

	@Override
	public View getSelectedView() {
		// Guards the empty case, where m_nCurrentScreen is 0 but there are no children.
		return m_nCurrentScreen < getChildCount() ? getChildAt(m_nCurrentScreen) : null;
	}

	@Override
	public void setSelection(int position) {
		// Cancels a running snap first; otherwise computeScroll would later rebuild around the old
		// target.
		m_scroller.forceFinished(true);
		m_nNextScreen = INVALID_SCREEN;
		setBuffer(position, true);
	}

	/**
	 * Holds the views around position and shows it; with reuse the views already held for
	 * positions still in range are kept.
	 */
	private void setBuffer(int position, boolean reuse) {
		int nCount = m_adapter == null ? 0 : m_adapter.getCount();
		// Clamps into the adapter. With an empty adapter, min gives -1 and max gives 0, so
		// position is 0. nLast is then -1, the loop adds nothing, and getView is never called.
		// Example: count 10, sidebuffer 2, position 5 gives window 3..7 and current screen 2.
		position = Math.max(0, Math.min(position, nCount - 1));
		int nFirst = Math.max(0, position - m_nSideBuffer);
		int nLast = Math.min(nCount - 1, position + m_nSideBuffer);
		List<View> listView = new ArrayList<View>();
		for (int i = nFirst; i <= nLast; i++) {
			// Maps the absolute position to the old child index. For example, if the old window
			// started at 3 and the new one at 4, position 4 is old child 1.
			int nOld = i - m_nFirstPosition;
			if (reuse && nOld >= 0 && nOld < getChildCount()) {
				listView.add(getChildAt(nOld));
			} else {
				listView.add(m_adapter.getView(i, null, this));
			}
		}
		// Views are collected before removal so that reused children can be added back in their
		// new order.
		removeAllViewsInLayout();
		for (View child : listView) {
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		m_nFirstPosition = nFirst;
		m_nCurrentScreen = position - nFirst;
		// Child i sits at x = i*width, so this shows the current child without animation.
		scrollTo(m_nCurrentScreen * getWidth(), 0);
		requestLayout();
		invalidate();
		if (m_indicator != null && getChildCount() > 0) {
			// The indicator gets the absolute adapter position, not the child index.
			m_indicator.onSwitched(getChildAt(m_nCurrentScreen), position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		int nHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			nHeight = Math.max(nHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(nWidth, resolveSize(nHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nWidth = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children are laid side by side one width apart, which is what the scroll arithmetic
			// elsewhere assumes.
			child.layout(i * nWidth, 0, (i + 1) * nWidth, child.getMeasuredHeight());
		}
		// Skips the jump while a snap is animating, so a layout pass does not cut it short.
		if (changed && m_scroller.isFinished()) {
			scrollTo(m_nCurrentScreen * nWidth, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			m_fLastMotionX = ev.getX();
			// A touch that lands while the scroller is still moving is taken at once, so the user
			// can catch the pager mid-snap.
			m_bDragging = !m_scroller.isFinished();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - m_fLastMotionX) > m_nTouchSlop) {
			m_bDragging = true;
			m_fLastMotionX = ev.getX();
		}
		return m_bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (m_velocityTracker == null) {
			m_velocityTracker = VelocityTracker.obtain();
		}
		m_velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_scroller.forceFinished(true);
			m_fLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int nDelta = (int) (m_fLastMotionX - ev.getX());
			m_fLastMotionX = ev.getX();
			// Scrolling is clamped to the held children, from 0 to the left edge of the last one.
			int nMax = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + nDelta, nMax)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_velocityTracker.computeCurrentVelocity(1000);
			float fVelocity = m_velocityTracker.getXVelocity();
			// Rounds to the nearest child. For example, with width 480 and scrollX 700,
			// (700+240)/480 gives 1. The max(…, 1) avoids division by zero before layout.
			int nScreen = (getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1);
			// A positive velocity means the finger moved right, which goes back one screen.
			if (fVelocity > SNAP_VELOCITY && m_nCurrentScreen > 0) {
				nScreen = m_nCurrentScreen - 1;
			} else if (fVelocity < -SNAP_VELOCITY && m_nCurrentScreen < getChildCount() - 1) {
				nScreen = m_nCurrentScreen + 1;
			}
			snapToScreen(nScreen);
			m_velocityTracker.recycle();
			m_velocityTracker = null;
			m_bDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		m_nNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int nDelta = m_nNextScreen * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, so a 480-pixel snap takes 960 ms.
		m_scroller.startScroll(getScrollX(), 0, nDelta, 0, Math.abs(nDelta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (m_scroller.computeScrollOffset()) {
			scrollTo(m_scroller.getCurrX(), 0);
			postInvalidate();
		} else if (m_nNextScreen != INVALID_SCREEN) {
			// Converts the child index to an adapter position before setBuffer shifts the window
			// and resets m_nFirstPosition.
			int nPosition = m_nFirstPosition + m_nNextScreen;
			m_nNextScreen = INVALID_SCREEN;
			setBuffer(nPosition, true);
		}
	}

	/** The indicator gets positions over the whole adapter, not only over the held views. */
	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (m_indicator != null) {
			// For example, with the window starting at position 3 and a width of 480, 1440 is
			// added to each offset.
			int nOffset = m_nFirstPosition * getWidth();
			m_indicator.onScrolled(h + nOffset, v, oldh + nOffset, oldv);
		}
	}
}
