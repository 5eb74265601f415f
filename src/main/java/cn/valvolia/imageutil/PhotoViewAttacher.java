package cn.valvolia.imageutil;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable through its image matrix: the picture starts fitted and centred;
 * pinch zooms it between MIN_SCALE and MAX_SCALE times, a drag pans it, and a double tap steps the
 * zoom (fit, MID_SCALE, MAX_SCALE, back to fit) around the tapped point. The picture never leaves
 * a gap at an edge it could fill. cleanup() lets go of the view.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	/**
	 * These scales are relative to the fitted picture in m_suppMatrix, so 1 means fitted.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3f;
	private static final long ZOOM_DURATION = 200;

	private ImageView m_imageView;
	// The fitted picture, and the user's zoom and pan on top of it.
	private final Matrix m_baseMatrix = new Matrix();
	private final Matrix m_suppMatrix = new Matrix();
	/**
	 * Rebuilt as m_baseMatrix followed by m_suppMatrix each time the picture is displayed.
	 */
	private final Matrix m_drawMatrix = new Matrix();
	private final float[] m_values = new float[9];
	private ScaleGestureDetector m_scaleDetector;
	private GestureDetector m_gestureDetector;

	public PhotoViewAttacher(ImageView imageView) {
		m_imageView = imageView;
		m_imageView.setScaleType(ImageView.ScaleType.MATRIX);
		m_imageView.setOnTouchListener(this);
		m_imageView.addOnLayoutChangeListener(this);
		m_scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float fScale = getScale();
				// The clamp is applied to the resulting scale. Example: at 2.8 with a pinch factor
				// of 1.2, the target is 3, so the step is 3/2.8.
				float fTarget = Math.max(MIN_SCALE, Math.min(fScale * detector.getScaleFactor(), MAX_SCALE));
				m_suppMatrix.postScale(fTarget / fScale, fTarget / fScale, detector.getFocusX(), detector.getFocusY());
				checkAndDisplay();
				return true;
			}
		});
		m_gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				m_suppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndDisplay();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float fScale = getScale();
				// Below 1.75 the tap goes to 1.75, below 3 it goes to 3, and otherwise it returns
				// to 1.
				float fTarget = fScale < MID_SCALE ? MID_SCALE : fScale < MAX_SCALE ? MAX_SCALE : MIN_SCALE;
				Compat.postOnAnimation(m_imageView, new AnimatedZoom(fScale, fTarget, e.getX(), e.getY()));
				return true;
			}
		});
		update();
	}

	/** Lets go of the view: no more touch or layout handling. */
	public void cleanup() {
		if (m_imageView != null) {
			m_imageView.setOnTouchListener(null);
			m_imageView.removeOnLayoutChangeListener(this);
		}
		m_imageView = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (m_imageView == null || m_imageView.getDrawable() == null) {
			return false;
		}
		// Both detectors see every event, so a pinch and a drag can act within the same gesture.
		m_scaleDetector.onTouchEvent(event);
		m_gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	/** The zoom over the fitted picture. */
	private float getScale() {
		m_suppMatrix.getValues(m_values);
		// Valid because m_suppMatrix only ever gets uniform scales and translations, with no
		// rotation.
		return m_values[Matrix.MSCALE_X];
	}

	/** Fits the picture to the view again, unzoomed. */
	private void update() {
		Drawable drawable = m_imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		// CENTER keeps the aspect ratio and shows the whole picture. Before layout the view is
		// 0x0, so onLayoutChange fits it again once the size is known.
		m_baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, m_imageView.getWidth(), m_imageView.getHeight()), Matrix.ScaleToFit.CENTER);
		// Any zoom and pan are dropped on every refit.
		m_suppMatrix.reset();
		checkAndDisplay();
	}

	/** Pulls the picture back so that it centres where it is smaller than the view and leaves no gap where it is larger. */
	private void checkAndDisplay() {
		Drawable drawable = m_imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		m_drawMatrix.set(m_baseMatrix);
		m_drawMatrix.postConcat(m_suppMatrix);
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		m_drawMatrix.mapRect(rect);
		float dx = shift(rect.left, rect.right, m_imageView.getWidth());
		float dy = shift(rect.top, rect.bottom, m_imageView.getHeight());
		// The correction is written into m_suppMatrix, so the next gesture starts from the
		// corrected position.
		m_suppMatrix.postTranslate(dx, dy);
		m_drawMatrix.postTranslate(dx, dy);
		m_imageView.setImageMatrix(m_drawMatrix);
	}

	private static float shift(float start, float end, int viewSize) {
		// A picture no larger than the view is centred. Example: 600 wide in a 1080 view with its
		// left edge at 100 gives (1080-600)/2-100 = 140, so the left edge moves to 240.
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	/** Zooms from one scale to another around a point over ZOOM_DURATION, a frame at a time. */
	private class AnimatedZoom implements Runnable {
		private final float m_fFrom, m_fTo, m_fFocusX, m_fFocusY;
		private final long m_lStart = SystemClock.uptimeMillis();

		AnimatedZoom(float from, float to, float focusX, float focusY) {
			m_fFrom = from;
			m_fTo = to;
			m_fFocusX = focusX;
			m_fFocusY = focusY;
		}

		@Override
		public void run() {
			// Calling cleanup() in the middle of an animation ends it.
			if (m_imageView == null) {
				return;
			}
			float t = Math.min(1f, (SystemClock.uptimeMillis() - m_lStart) / (float) ZOOM_DURATION);
			// Each step is taken relative to the current scale, so every frame lands on the
			// interpolated scale, and t = 1 lands exactly on m_fTo.
			float fDelta = (m_fFrom + (m_fTo - m_fFrom) * t) / getScale();
			m_suppMatrix.postScale(fDelta, fDelta, m_fFocusX, m_fFocusY);
			checkAndDisplay();
			if (t < 1f) {
				Compat.postOnAnimation(m_imageView, this);
			}
		}
	}
}
