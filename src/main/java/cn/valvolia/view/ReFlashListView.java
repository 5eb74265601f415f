/*
 * A ListView with pull-to-refresh and an auto-shown load-more footer. The header is measured
 * before it is attached and hidden by a negative top padding equal to its height. Dragging down
 * while the first row is visible moves it through the NONE, PULL, RELESE and REFLASHING states,
 * and lifting in RELESE calls onReflash. The owner calls ReflashComplete to hide the header again.
 * When scrolling goes idle with the last row visible, the footer is shown and onLoadMore is
 * called; LoadMoreComplete hides the footer. SetInterface must be called before either callback
 * can fire, because the listener is called without a null check.
 */
package cn.valvolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valvolia.R;

import com.ant.liao.GifView;

public class ReFlashListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Header states: NONE hidden, PULL dragging below the threshold, RELESE past the threshold,
	 * REFLASHING waiting for ReflashComplete.
	 */
	private final int NONE = 0;
	private final int PULL = 1;
	private final int RELESE = 2;
	private final int REFLASHING = 3;
	private View m_viewHeader;
	private View m_viewFooter;
	private int m_nFirstVisibleItem;
	/**
	 * True only when the current gesture began with the first row (the header) visible; it gates
	 * all drag handling in onMove.
	 */
	private boolean m_bRemark;
	private int m_nScrollState;
	private int m_nStartY;
	private int m_nState;
	/**
	 * Set on entering RELESE so that dropping back to PULL plays the reverse arrow rotation once.
	 */
	private boolean m_bBack;
	private int m_nHeaderHeight;
	private IReflashListener m_iReflashListener;
	private TextView m_textUpdateTime;
	private GifView m_viewLoad;
	
	public ReFlashListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitView(context);
	}

	public ReFlashListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitView(context);
	}

	public ReFlashListView(Context context) {
		super(context);
		InitView(context);
	}
	
	private void InitView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		m_viewHeader = inflater.inflate(R.layout.header_layout, null);
		m_textUpdateTime = (TextView) m_viewHeader.findViewById(R.id.text_update_time);
		// The header is not attached yet, so it must be measured by hand to learn its height.
		MeasureView(m_viewHeader);
		m_nHeaderHeight = m_viewHeader.getMeasuredHeight();
		// For example, an 80 px header gets a top padding of -80, which moves its content fully
		// out of view.
		TopPadding(-m_nHeaderHeight);
		this.addHeaderView(m_viewHeader, null, false);
		m_viewFooter = inflater.inflate(R.layout.get_more, null);
		m_viewLoad = (GifView) m_viewFooter.findViewById(R.id.gif_load1);
		m_viewLoad.setGifImage(R.drawable.loading);
		this.addFooterView(m_viewFooter, null, false);
		this.setOnScrollListener(this);
	}
	
	private void MeasureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With a zero parent spec, the width is left unconstrained; height is exact when the
		// layout params give a positive value, otherwise unspecified, so the header reports its
		// natural content height.
		int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int height;
		int tempHeight = p.height;
		if (tempHeight > 0) {
			height = MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY);
		} else {
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(width, height);
	}
	
	private void TopPadding(int topPadding) {
		m_viewHeader.setPadding(m_viewHeader.getPaddingLeft(), topPadding, m_viewHeader.getPaddingRight(), m_viewHeader.getPaddingBottom());
		m_viewHeader.invalidate();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		m_nFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		m_nScrollState = scrollState;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// getCount includes header and footer, so for 10 items the count is 12 and the footer
			// is at position 11; reaching it triggers load-more.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				m_viewFooter.setVisibility(View.VISIBLE);
				m_iReflashListener.onLoadMore();
			} else {
				m_viewFooter.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Drag tracking only starts when the header row is the first visible item, and the
				// start Y is the reference for onMove.
				if (m_nFirstVisibleItem == 0) {
					m_bRemark = true;
					m_nStartY = (int) ev.getY();
				}else {
					m_bRemark = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting past the threshold starts a refresh; lifting below it snaps the header
				// back to hidden.
				if (m_nState == RELESE) {
					m_nState = REFLASHING;
					ReflashViewByState();
					m_iReflashListener.onReflash();
				}else if (m_nState == PULL) {
					m_nState = NONE;
					m_bRemark = false;
					ReflashViewByState();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				onMove(ev);
				break;
		}
		
		return super.onTouchEvent(ev);
	}

	private void onMove(MotionEvent ev) {
		if (!m_bRemark) {
			return;
		}
		int tempY = (int) ev.getY();
		// space is the drag distance from the down point, and the header's top padding follows it,
		// offset by the header height.
		int space = tempY - m_nStartY;
		int topPadding = space - m_nHeaderHeight;
		// Caps the padding: with an 80 px header and a 300 px drag, topPadding 220 minus 80
		// exceeds 50, so it becomes 131, which is header height plus 51.
		if ((topPadding-m_nHeaderHeight) > 50) {
			topPadding=  m_nHeaderHeight+50;
			topPadding++;
		}
		switch (m_nState) {
			case NONE:
				// Any downward movement enters PULL; the padding starts following on the next
				// move.
				if (space > 0) {
					m_nState = PULL;
					ReflashViewByState();
				}
				break;
			case PULL:
				TopPadding(topPadding);
				// Integer halving of the drag: with an 80 px header, space/2 must exceed 90, so
				// space must be at least 182, and the list must be in touch-scroll state.
				if (space/2 > m_nHeaderHeight+10 && m_nScrollState == SCROLL_STATE_TOUCH_SCROLL) {
					m_nState = RELESE;
					m_bBack = true;
					ReflashViewByState();
				}
				break;
			case RELESE:
				TopPadding(topPadding);
				// With the same 80 px header, a drag of 179 px or less gives space/2 below 90 and
				// returns to PULL.
				if (space/2 < m_nHeaderHeight+10) {
					m_nState = PULL;
					ReflashViewByState();
				}else if (space <= 0) {
					m_nState = NONE;
					m_bBack = false;
					ReflashViewByState();
				}
				break;
				
			default:
				break;
		}	
	}
	
	private void ReflashViewByState() {
		TextView tip = (TextView) m_viewHeader.findViewById(R.id.text_tip);
		ImageView arrow = (ImageView) m_viewHeader.findViewById(R.id.image_arrow);
		ProgressBar progress = (ProgressBar) m_viewHeader.findViewById(R.id.progress);
		
		// anim turns the arrow from 0 to 180 degrees about its centre and anim1 turns it back;
		// each lasts 50 ms and fillAfter keeps the end angle.
		RotateAnimation anim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(50);
		anim.setFillAfter(true);
		RotateAnimation anim1 = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim1.setDuration(50);
		anim1.setFillAfter(true);
		
		switch (m_nState) {
			case NONE:
				arrow.clearAnimation();
				TopPadding(-m_nHeaderHeight);
				break;
			case PULL:
				arrow.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				tip.setText("下拉可以刷新！");
				if (m_bBack) {
					m_bBack = false;
					arrow.clearAnimation();
					arrow.setAnimation(anim1);
				}
				break;
			case RELESE:
				arrow.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				tip.setText("松开可以刷新！");
				arrow.clearAnimation();
				arrow.setAnimation(anim);
				break;
			case REFLASHING:
				// A top padding of 30 keeps the header fully visible while refreshing, until
				// ReflashComplete hides it.
				TopPadding(30);
				arrow.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				tip.setText("正在刷新...");
				arrow.clearAnimation();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Call after a refresh finishes; it resets the state and restores the hiding padding.
	 */
	public void ReflashComplete() {
		m_nState = NONE;
		m_bRemark = false;
		ReflashViewByState();
	}
	
	public void ReflashTime(String time) {
		m_textUpdateTime.setText(time);
	}
	
	public void LoadMoreComplete() {
		m_viewFooter.setVisibility(View.GONE);
	}
	
	/**
	 * Detaches the footer, so later load-more triggers only toggle a view that is no longer in the
	 * list.
	 */
	public void RemoveFooterView() {
		removeFooterView(m_viewFooter);
	}
	
	public void SetInterface(IReflashListener iReflashListener) {
		m_iReflashListener = iReflashListener;
	}
	
	public interface IReflashListener {
		public void onReflash();
		public void onLoadMore();
	}
}
