/*
 * The wheel's state is the current item plus a pixel offset. Drags feed doScroll directly, while
 * flings and the final snap run a Scroller whose positions m_animate feeds into doScroll one frame
 * at a time. doScroll turns whole rows of offset into item changes through setCurrentItem, which
 * tells the changing listeners. justify scrolls any leftover offset to zero, and once the offset
 * is zero it reports to the scrolling listeners that scrolling has finished. The first drag or
 * fling of a gesture reports that scrolling has started.
 */
package cn.valvolia.timeutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.valvolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items: the middle row is the current item, with the label
 * beside it. Dragging or flinging turns it; it always comes to rest on an item. Cyclic wheels go
 * round past the last item to the first.
 */
public class WheelView extends View {

	/**
	 * Five rows decide the measured height, and onDraw paints one extra row beyond each edge.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * The gap appears twice in the width around the item, and once more between the item and the
	 * label.
	 */
	private static final int LABEL_GAP = 8;

	private WheelAdapter m_adapter;
	private int m_nCurrentItem = 0;
	private boolean m_bCyclic = false;
	private String m_szLabel;
	private int m_nTextSize = 24;

	// How far the wheel is turned past the current item, in pixels (positive: towards later items).
	private int m_nScrollOffset = 0;
	private int m_nLastY;
	private boolean m_bScrolling = false;

	private Paint m_paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable m_drawableBg;
	private Drawable m_drawableVal;
	private Scroller m_scroller;
	private GestureDetector m_gestureDetector;

	private List<OnWheelChangedListener> m_listChanging = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> m_listScrolling = new ArrayList<OnWheelScrollListener>();

	private Runnable m_animate = new Runnable() {
		@Override
		public void run() {
			// getCurrY counts from 0 at the start of each fling or snap, so its difference from
			// m_nLastY gives this frame's step. This is why m_nLastY is reset to 0 before each one
			// starts.
			m_scroller.computeScrollOffset();
			int y = m_scroller.getCurrY();
			doScroll(y - m_nLastY);
			m_nLastY = y;
			if (!m_scroller.isFinished()) {
				postOnAnimation(this);
			} else {
				// After a fling this starts the snap. After a snap the offset is zero, so this
				// reports that scrolling has finished.
				justify();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_drawableBg = context.getResources().getDrawable(R.drawable.wheel_bg);
		m_drawableVal = context.getResources().getDrawable(R.drawable.wheel_val);
		m_scroller = new Scroller(context);
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Without true on down, GestureDetector would deliver no scroll or fling for the
				// gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is positive when the finger moves up, which raises the offset and
				// brings later items into view.
				doScroll((int) distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				m_nLastY = 0;
				// The velocity is negated so that an upward fling, which has a negative velocityY,
				// also moves towards later items. The bounds are so wide that only friction stops
				// the fling; at the ends of a wheel that is not cyclic, doScroll holds it back.
				m_scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				postOnAnimation(m_animate);
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		m_adapter = adapter;
		m_nScrollOffset = 0;
		// The current item is pulled into the new range without telling the listeners. For
		// example, index 30 (day 31) with a 30-day adapter becomes index 29.
		if (m_nCurrentItem >= adapter.getItemsCount()) {
			m_nCurrentItem = adapter.getItemsCount() - 1;
		}
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		m_bCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		m_szLabel = label;
		requestLayout();
		invalidate();
	}

	/** Text size in pixels; the rows are twice as high. */
	public void setTextSize(int textSize) {
		m_nTextSize = textSize;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return m_nCurrentItem;
	}

	/** Shows the item at index and tells the changing listeners if it is another one. */
	public void setCurrentItem(int index) {
		if (m_adapter == null || m_adapter.getItemsCount() == 0) {
			return;
		}
		int nCount = m_adapter.getItemsCount();
		// Cyclic wheels wrap: with 12 items, -1 becomes 11 and 13 becomes 1. Other wheels clamp to
		// 0 through count - 1.
		index = m_bCyclic ? ((index % nCount) + nCount) % nCount : Math.max(0, Math.min(index, nCount - 1));
		if (index != m_nCurrentItem) {
			int nOld = m_nCurrentItem;
			m_nCurrentItem = index;
			for (OnWheelChangedListener listener : m_listChanging) {
				listener.onChanged(this, nOld, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		m_listChanging.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		m_listScrolling.add(listener);
	}

	private int getItemHeight() {
		// The height is at least 1 so that the division by it in doScroll cannot be by zero when
		// the text size is 0.
		return Math.max(m_nTextSize * 2, 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		m_paintText.setTextSize(m_nTextSize);
		int nLength = m_adapter == null ? 0 : m_adapter.getMaximumLength();
		// Every character is taken as wide as a "0", so "%02d" items are measured as two zeros.
		int nWidth = (int) (nLength * m_paintText.measureText("0")) + getPaddingLeft() + getPaddingRight() + LABEL_GAP * 2;
		if (m_szLabel != null) {
			nWidth += LABEL_GAP + (int) m_paintText.measureText(m_szLabel);
		}
		int nHeight = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec), resolveSize(nHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		m_drawableBg.setBounds(0, 0, getWidth(), getHeight());
		m_drawableBg.draw(canvas);
		int h = getItemHeight();
		int nCenter = getHeight() / 2;
		m_drawableVal.setBounds(0, nCenter - h / 2, getWidth(), nCenter + h / 2);
		m_drawableVal.draw(canvas);
		if (m_adapter == null || m_adapter.getItemsCount() == 0) {
			return;
		}
		m_paintText.setTextSize(m_nTextSize);
		float fLabelWidth = m_szLabel == null ? 0 : LABEL_GAP + m_paintText.measureText(m_szLabel);
		float fX = (getWidth() - fLabelWidth) / 2;
		// This shifts the text from a row's centre to a baseline that centres it vertically.
		// ascent is negative, so the sum is usually negative and the shift positive.
		float fBaseline = -(m_paintText.descent() + m_paintText.ascent()) / 2;
		int nCount = m_adapter.getItemsCount();
		// nHalf is 5 / 2 + 1 = 3, so rows -3 to 3 are drawn. These seven rows cover the five
		// visible ones and the rows sliding in while the offset is not zero.
		int nHalf = VISIBLE_ITEMS / 2 + 1;
		for (int i = -nHalf; i <= nHalf; i++) {
			int nIndex = m_nCurrentItem + i;
			if (m_bCyclic) {
				nIndex = ((nIndex % nCount) + nCount) % nCount;
			} else if (nIndex < 0 || nIndex >= nCount) {
				continue;
			}
			String szItem = m_adapter.getItem(nIndex);
			m_paintText.setColor(i == 0 ? 0xFF000000 : 0xFF999999);
			// With h 48 and an offset of 20, every row is drawn 20 pixels higher than its resting
			// place.
			canvas.drawText(szItem, fX - m_paintText.measureText(szItem) / 2, nCenter + i * h - m_nScrollOffset + fBaseline, m_paintText);
		}
		if (m_szLabel != null) {
			m_paintText.setColor(0xFF000000);
			// The label is placed beside the widest possible item, so it does not move when the
			// value changes.
			float fItemWidth = m_adapter.getMaximumLength() * m_paintText.measureText("0");
			canvas.drawText(m_szLabel, fX + fItemWidth / 2 + LABEL_GAP, nCenter + fBaseline, m_paintText);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_adapter == null) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch stops any fling or snap where it is, and the gesture carries on from
			// that offset.
			m_scroller.forceFinished(true);
			removeCallbacks(m_animate);
		}
		m_gestureDetector.onTouchEvent(event);
		// The wheel snaps here only if no fling was started; after a fling, m_animate snaps once
		// the fling ends.
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				&& m_scroller.isFinished()) {
			justify();
		}
		return true;
	}

	private void startScrolling() {
		if (!m_bScrolling) {
			m_bScrolling = true;
			for (OnWheelScrollListener listener : m_listScrolling) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private boolean canMove(int nStep) {
		int nIndex = m_nCurrentItem + nStep;
		return m_bCyclic || (nIndex >= 0 && nIndex < m_adapter.getItemsCount());
	}

	/** Turns the wheel by delta pixels; whole rows passed move the current item. */
	private void doScroll(int delta) {
		int h = getItemHeight();
		m_nScrollOffset += delta;
		// Integer division truncates towards zero: with h 48, an offset of 100 gives a step of 2
		// and leaves 4, and -100 gives -2 and leaves -4.
		int nStep = m_nScrollOffset / h;
		if (!m_bCyclic) {
			// Steps are clamped so that a wheel that is not cyclic never moves past an end. The
			// offset left over is trimmed just below.
			nStep = Math.max(-m_nCurrentItem, Math.min(nStep, m_adapter.getItemsCount() - 1 - m_nCurrentItem));
		}
		m_nScrollOffset -= nStep * h;
		setCurrentItem(m_nCurrentItem + nStep);
		// At either end of a wheel that is not cyclic it turns half a row further at most.
		if (!canMove(m_nScrollOffset > 0 ? 1 : -1)) {
			// With h 48, a drag past the last item leaves the offset at 24 at most, and justify
			// then pulls it back.
			m_nScrollOffset = Math.max(-h / 2, Math.min(m_nScrollOffset, h / 2));
		}
		invalidate();
	}

	/** Brings the wheel to rest on the nearest item, then tells the scrolling listeners. */
	private void justify() {
		int h = getItemHeight();
		if (m_nScrollOffset == 0) {
			if (m_bScrolling) {
				m_bScrolling = false;
				for (OnWheelScrollListener listener : m_listScrolling) {
					listener.onScrollingFinished(this);
				}
			}
			return;
		}
		int nDistance = -m_nScrollOffset;
		// More than half a row turned, with a neighbour to go to, snaps forward. With h 48, an
		// offset of 30 scrolls 18 more and steps one item, while 20 scrolls back by -20.
		if (Math.abs(m_nScrollOffset) > h / 2 && canMove(m_nScrollOffset > 0 ? 1 : -1)) {
			nDistance = m_nScrollOffset > 0 ? h - m_nScrollOffset : -h - m_nScrollOffset;
		}
		m_nLastY = 0;
		m_scroller.startScroll(0, 0, 0, nDistance, 200);
		postOnAnimation(m_animate);
	}
}
