package cn.valvolia.view.imagebrowser;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView whose picture starts fitted and centred, and can be pinched up to MAX_ZOOM times
 * larger, dragged and flung (a FlingAnimation run frame by frame). The picture never leaves a gap
 * at an edge it could fill. While the picture is zoomed a parent pager gets the drag only once the
 * picture stops at its side edge.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_ZOOM = 5f;

	private Matrix m_matrix = new Matrix();
	private float m_fFitScale = 1f;
	private float m_fScale = 1f;
	// Where the centre of the picture is, in view coordinates.
	private float m_fX;
	private float m_fY;

	private ScaleGestureDetector m_scaleDetector;
	private GestureDetector m_gestureDetector;
	private FlingAnimation m_flingAnimation = new FlingAnimation();
	private Animation m_animation;
	private long m_lLastTime;
	private GestureImageViewListener m_listener;

	private Runnable m_animator = new Runnable() {
		@Override
		public void run() {
			long lNow = SystemClock.uptimeMillis();
			// Each update gets the milliseconds elapsed since the previous frame. The null check
			// covers a run that comes after animationStop.
			boolean bMore = m_animation != null && m_animation.update(GestureImageView.this, lNow - m_lLastTime);
			m_lLastTime = lNow;
			if (bMore) {
				postOnAnimation(this);
			} else {
				m_animation = null;
			}
		}
	};

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without MATRIX scaling, setImageMatrix would have no effect on the picture.
		setScaleType(ScaleType.MATRIX);
		m_flingAnimation.setListener(new FlingAnimationListener() {
			@Override
			public void onMove(float x, float y) {
				// The fling reports displacements, not positions. Because moveTo clamps them, a
				// fling that reaches an edge holds the picture there.
				moveTo(m_fX + x, m_fY + y);
			}

			@Override
			public void onComplete() {
			}
		});
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float fOld = m_fScale;
				// The scale stays between fitted and MAX_ZOOM times fitted. For example, a fit of
				// 0.5 allows 0.5 to 2.5.
				m_fScale = Math.max(m_fFitScale, Math.min(m_fScale * detector.getScaleFactor(), m_fFitScale * MAX_ZOOM));
				// The point under the fingers stays under them.
				float fFactor = m_fScale / fOld;
				// The centre's distance from the focus grows by the same factor. For example,
				// focus 100, centre 200 and factor 2 give a centre of 300.
				moveTo(detector.getFocusX() + (m_fX - detector.getFocusX()) * fFactor,
						detector.getFocusY() + (m_fY - detector.getFocusY()) * fFactor);
				if (m_listener != null) {
					m_listener.onScale(m_fScale);
				}
				return true;
			}
		});
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				float fOldX = m_fX;
				moveTo(m_fX - distanceX, m_fY - distanceY);
				ViewParent parent = getParent();
				// A horizontal drag that left the centre unchanged means the picture is held at a
				// side edge or fits the width. The parent may then intercept and turn the page.
				if (parent != null && m_fX == fOldX && distanceX != 0) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				m_flingAnimation.setVelocityX(velocityX);
				m_flingAnimation.setVelocityY(velocityY);
				animationStart(m_flingAnimation);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (m_listener != null) {
					m_listener.onTouch(e.getX(), e.getY());
				}
				return false;
			}
		});
	}

	public void setGestureImageViewListener(GestureImageViewListener listener) {
		m_listener = listener;
	}

	/** Runs the animation once a frame until its update returns false. */
	public void animationStart(Animation animation) {
		m_animation = animation;
		m_lLastTime = SystemClock.uptimeMillis();
		// Removing first keeps a single animator running even when a new animation replaces one
		// already going.
		removeCallbacks(m_animator);
		postOnAnimation(m_animator);
	}

	public void animationStop() {
		removeCallbacks(m_animator);
		m_animation = null;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		reset();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		reset();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset();
	}

	/** Back to the fitted, centred picture. */
	private void reset() {
		Drawable drawable = getDrawable();
		// Before layout the width is 0, and a drawable without its own size reports -1.
		// onSizeChanged calls this again once the view has a size.
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
			return;
		}
		// The smaller ratio makes the whole picture fit. For example, 1000x500 in a 500x500 view
		// gives 0.5.
		m_fFitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		m_fScale = m_fFitScale;
		moveTo(getWidth() / 2f, getHeight() / 2f);
	}

	/** Puts the centre of the picture at x, y as far as the edges allow, and shows it there. */
	private void moveTo(float x, float y) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		m_fX = limit(x, drawable.getIntrinsicWidth() * m_fScale, getWidth());
		m_fY = limit(y, drawable.getIntrinsicHeight() * m_fScale, getHeight());
		m_matrix.setScale(m_fScale, m_fScale);
		// The translation puts the picture's top-left corner half its scaled size before the
		// centre.
		m_matrix.postTranslate(m_fX - drawable.getIntrinsicWidth() * m_fScale / 2, m_fY - drawable.getIntrinsicHeight() * m_fScale / 2);
		setImageMatrix(m_matrix);
		if (m_listener != null) {
			m_listener.onPosition(m_fX, m_fY);
		}
	}

	/** A picture narrower than the view stays centred; a wider one keeps both edges covered. */
	private static float limit(float centre, float size, int viewSize) {
		if (size <= viewSize) {
			return viewSize / 2f;
		}
		// The centre is kept between viewSize - size/2 and size/2. For example, size 1000 in a
		// view of 500 allows 0..500, so neither edge shows a gap.
		return Math.max(viewSize - size / 2, Math.min(centre, size / 2));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch stops any fling still running.
			animationStop();
			if (m_fScale > m_fFitScale && getParent() != null) {
				// While zoomed, the drag belongs to the picture. onScroll hands it back to the
				// parent at a side edge.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		// Both detectors must see every event, or pinches and drags would lose parts of their
		// gestures.
		m_scaleDetector.onTouchEvent(event);
		m_gestureDetector.onTouchEvent(event);
		return true;
	}
}
