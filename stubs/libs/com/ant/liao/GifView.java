// Stand-in for the com.ant.liao GifView library (not served by any registry here): a view that plays a GIF resource.
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
	private Movie m_movie;
	private long m_lStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws on software canvases only.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setGifImage(int resId) {
		m_movie = Movie.decodeStream(getResources().openRawResource(resId));
		m_lStart = SystemClock.uptimeMillis();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(m_movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(m_movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_movie == null)
			return;
		int nDuration = m_movie.duration();
		m_movie.setTime(nDuration > 0 ? (int) ((SystemClock.uptimeMillis() - m_lStart) % nDuration) : 0);
		m_movie.draw(canvas, getPaddingLeft(), getPaddingTop());
		if (nDuration > 0)
			postInvalidateOnAnimation();
	}
}
