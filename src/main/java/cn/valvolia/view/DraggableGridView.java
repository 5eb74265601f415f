/*
 * Children sit in row-major slots of COLUMNS equal cells separated by m_nGap: onMeasure sizes the
 * cells and onLayout places them. onTouchEvent drives the state in m_nPressed, m_bDragging and
 * m_nTarget. A down arms m_longPress, which starts the drag. Moves update m_nTarget and request
 * layout, so onLayout puts the lifted tile under the finger and shifts the others. Up or cancel
 * ends in drop, which moves the child within the view list. getChildDrawingOrder reads the same
 * state to draw the lifted tile on top.
 */
package cn.valvolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Lays its children out as equal tiles in a grid. A tap reports the tile's position to the item
 * click listener (with no AdapterView); a long press lifts the tile, it follows the finger while
 * the others make room, and on release it moves there and the rearrange listener is told.
 */
public class DraggableGridView extends ViewGroup {

	private static final int COLUMNS = 4;

	private int m_nGap;
	private int m_nTouchSlop;
	private int m_nCellWidth;
	private int m_nCellHeight;

	/**
	 * -1 means no tile lies under the current touch.
	 */
	private int m_nPressed = -1;
	/**
	 * The slot the dragged tile would drop into, as an index in the child order after the move.
	 */
	private int m_nTarget = -1;
	private boolean m_bDragging = false;
	private boolean m_bMoved = false;
	private float m_fDownX, m_fDownY, m_fX, m_fY;

	private OnRearrangeListener m_onRearrangeListener;
	private AdapterView.OnItemClickListener m_onItemClickListener;

	/**
	 * Runs after the long-press timeout unless movement past the slop or the end of the touch
	 * removes it first; it reads m_nPressed as a valid child index.
	 */
	private Runnable m_longPress = new Runnable() {
		@Override
		public void run() {
			m_bDragging = true;
			m_nTarget = m_nPressed;
			getChildAt(m_nPressed).setAlpha(0.7f);
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			requestLayout();
		}
	};

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_nGap = (int) (10 * context.getResources().getDisplayMetrics().density);
		m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Without this call, getChildDrawingOrder is not consulted.
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		m_onRearrangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_onItemClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		// For example, a width of 410 with no padding and a 10 px gap gives (410 - 50) / 4 = 90 px
		// cells.
		m_nCellWidth = Math.max((nWidth - getPaddingLeft() - getPaddingRight() - m_nGap * (COLUMNS + 1)) / COLUMNS, 0);
		m_nCellHeight = 0;
		// The first pass leaves height unconstrained to find the tallest child; the second pass
		// forces every tile to that height.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(m_nCellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			m_nCellHeight = Math.max(m_nCellHeight, child.getMeasuredHeight());
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(m_nCellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(m_nCellHeight, MeasureSpec.EXACTLY));
		}
		// This is a rounded-up division: 5 children give 2 rows, and the height is one gap plus
		// each row's cell height and gap.
		int nRows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		int nHeight = getPaddingTop() + getPaddingBottom() + m_nGap + nRows * (m_nCellHeight + m_nGap);
		setMeasuredDimension(nWidth, resolveSize(nHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (m_bDragging && i == m_nPressed) {
				// The lifted tile is centred on the finger.
				int left = (int) m_fX - m_nCellWidth / 2;
				int top = (int) m_fY - m_nCellHeight / 2;
				child.layout(left, top, left + m_nCellWidth, top + m_nCellHeight);
				continue;
			}
			// While dragging, the others stand as if the tile were already moved to the target.
			int nSlot = i;
			if (m_bDragging) {
				// For example, with the tile at 1 pressed and target 3, children 0, 2, 3 and 4
				// take slots 0, 1, 2 and 4. Slot 3 stays empty for the dragged tile.
				if (i > m_nPressed) {
					nSlot--;
				}
				if (nSlot >= m_nTarget) {
					nSlot++;
				}
			}
			int left = getPaddingLeft() + m_nGap + (nSlot % COLUMNS) * (m_nCellWidth + m_nGap);
			int top = getPaddingTop() + m_nGap + (nSlot / COLUMNS) * (m_nCellHeight + m_nGap);
			child.layout(left, top, left + m_nCellWidth, top + m_nCellHeight);
		}
	}

	/** The dragged tile is drawn last, over the others. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (!m_bDragging) {
			return i;
		}
		if (i == childCount - 1) {
			return m_nPressed;
		}
		// For example, with 4 children and child 1 pressed, the drawing order is 0, 2, 3, 1.
		return i >= m_nPressed ? i + 1 : i;
	}

	/** The grid slot under a point; slots past the last tile count as the last. */
	private int slotAt(float x, float y) {
		// The half-gap offset puts each column boundary in the middle of a gap. With 90 px cells
		// and a 10 px gap, x = 104 gives column 0 and x = 106 gives column 1.
		int col = (int) ((x - getPaddingLeft() - m_nGap / 2) / (m_nCellWidth + m_nGap));
		int row = (int) ((y - getPaddingTop() - m_nGap / 2) / (m_nCellHeight + m_nGap));
		col = Math.min(Math.max(col, 0), COLUMNS - 1);
		// For example, with 6 tiles, a point in row 1, column 3 would be slot 7 and is clamped to
		// 5.
		return Math.min(Math.max(row, 0) * COLUMNS + col, getChildCount() - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_fX = event.getX();
		m_fY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = m_fX;
			m_fDownY = m_fY;
			m_bMoved = false;
			m_nPressed = -1;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (m_fX >= child.getLeft() && m_fX < child.getRight() && m_fY >= child.getTop() && m_fY < child.getBottom()) {
					m_nPressed = i;
				}
			}
			if (m_nPressed >= 0) {
				postDelayed(m_longPress, ViewConfiguration.getLongPressTimeout());
			}
			// Returning true keeps the later events of this gesture coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (m_bDragging) {
				m_nTarget = slotAt(m_fX, m_fY);
				requestLayout();
			} else if (Math.abs(m_fX - m_fDownX) > m_nTouchSlop || Math.abs(m_fY - m_fDownY) > m_nTouchSlop) {
				m_bMoved = true;
				removeCallbacks(m_longPress);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The runnable is removed before m_nPressed is reset, so it never runs with -1.
			removeCallbacks(m_longPress);
			if (m_bDragging) {
				// A cancel drops the tile back at its own index, which leaves the order unchanged.
				drop(event.getAction() == MotionEvent.ACTION_UP ? m_nTarget : m_nPressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP && !m_bMoved && m_nPressed >= 0
					&& m_onItemClickListener != null) {
				// There is no AdapterView, so the parent argument is null and the id equals the
				// position.
				m_onItemClickListener.onItemClick(null, getChildAt(m_nPressed), m_nPressed, m_nPressed);
			}
			m_nPressed = -1;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void drop(int nTarget) {
		View child = getChildAt(m_nPressed);
		child.setAlpha(1f);
		m_bDragging = false;
		if (nTarget != m_nPressed) {
			// Removing first shortens the list, so inserting at nTarget places the tile in exactly
			// the slot onLayout left empty. For example, pressed 1 and target 3 end with the tile
			// at index 3.
			removeViewAt(m_nPressed);
			addView(child, nTarget);
			if (m_onRearrangeListener != null) {
				// The listener gets the old index and the new index.
				m_onRearrangeListener.onRearrange(m_nPressed, nTarget);
			}
		}
		requestLayout();
	}
}
