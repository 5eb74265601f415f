/*
 * The constructor reads the styleable attributes into paints and sizes. onSizeChanged fits
 * m_rectCircle to the view, and onDraw paints the fill, rim, optional contour, bar and text inside
 * that rectangle. While m_bSpinning is set, each onDraw advances m_nProgress and schedules the
 * next invalidate, so the animation is a self-rescheduling draw loop that spin starts and
 * stopSpinning ends.
 */
package cn.valvolia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.valvolia.R;

/**
 * A round loading indicator: a bar of barLength degrees runs round a rim while spinning, by spinSpeed
 * degrees every delayMillis, with an optional text in the middle. Styled by the ProgressWheel attributes.
 */
public class ProgressWheel extends View {

	private int m_nBarLength;
	private int m_nBarWidth;
	private int m_nRimWidth;
	private int m_nRadius;
	private int m_nContourSize;
	private int m_nSpinSpeed;
	private int m_nDelayMillis;
	private String m_szText;

	private Paint m_paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint m_paintRim = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint m_paintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint m_paintContour = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint m_paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF m_rectCircle = new RectF();

	private int m_nProgress = 0;
	private boolean m_bSpinning = false;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		m_szText = a.getString(R.styleable.ProgressWheel_text);
		m_paintText.setColor(a.getColor(R.styleable.ProgressWheel_textColor, 0xFF000000));
		// When an attribute is unset, the fallback sizes are plain pixels: text 20, rim 20, radius
		// 80, bar width 20.
		m_paintText.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 20));
		m_paintBar.setColor(a.getColor(R.styleable.ProgressWheel_barColor, 0xAA000000));
		m_paintRim.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, 0xAADDDDDD));
		m_nRimWidth = (int) a.getDimension(R.styleable.ProgressWheel_rimWidth, 20);
		m_nSpinSpeed = a.getInt(R.styleable.ProgressWheel_spinSpeed, 2);
		m_nDelayMillis = a.getInt(R.styleable.ProgressWheel_delayMillis, 0);
		m_paintCircle.setColor(a.getColor(R.styleable.ProgressWheel_circleColor, 0x00000000));
		m_nRadius = (int) a.getDimension(R.styleable.ProgressWheel_radius, 80);
		m_nBarWidth = (int) a.getDimension(R.styleable.ProgressWheel_barWidth, 20);
		m_nBarLength = (int) a.getDimension(R.styleable.ProgressWheel_barLength, 60);
		m_paintContour.setColor(a.getColor(R.styleable.ProgressWheel_contourColor, 0xAA000000));
		m_nContourSize = (int) a.getDimension(R.styleable.ProgressWheel_contourSize, 0);
		a.recycle();

		m_paintBar.setStyle(Paint.Style.STROKE);
		m_paintBar.setStrokeWidth(m_nBarWidth);
		m_paintRim.setStyle(Paint.Style.STROKE);
		m_paintRim.setStrokeWidth(m_nRimWidth);
		m_paintContour.setStyle(Paint.Style.STROKE);
		m_paintContour.setStrokeWidth(m_nContourSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The wheel is centred in the smaller side; radius is an upper bound for it.
		float half = Math.min(Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f, m_nRadius);
		// Strokes are centred on the path, so insetting by half the thicker stroke keeps it inside
		// the wheel's square.
		float inset = Math.max(m_nBarWidth, m_nRimWidth) / 2f;
		float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
		m_rectCircle.set(cx - half + inset, cy - half + inset, cx + half - inset, cy + half - inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The circle paint keeps Paint's default fill style, so this fills the disc with
		// circleColor, which is transparent by default.
		canvas.drawArc(m_rectCircle, 360, 360, false, m_paintCircle);
		canvas.drawArc(m_rectCircle, 360, 360, false, m_paintRim);
		if (m_nContourSize > 0) {
			canvas.drawArc(m_rectCircle, 360, 360, false, m_paintContour);
		}
		if (m_bSpinning) {
			// Canvas angle 0 points to 3 o'clock, so the -90 puts progress 0 at 12 o'clock; the
			// bar then sweeps m_nBarLength degrees clockwise.
			canvas.drawArc(m_rectCircle, m_nProgress - 90, m_nBarLength, false, m_paintBar);
		}
		if (m_szText != null && m_szText.length() > 0) {
			float x = m_rectCircle.centerX() - m_paintText.measureText(m_szText) / 2;
			float y = m_rectCircle.centerY() - (m_paintText.descent() + m_paintText.ascent()) / 2;
			canvas.drawText(m_szText, x, y, m_paintText);
		}
		if (m_bSpinning) {
			// Progress wraps at 360. With the default spinSpeed of 2, one turn takes 180 frames.
			m_nProgress = (m_nProgress + m_nSpinSpeed) % 360;
			// The next frame is scheduled only while spinning, so after stopSpinning the chain
			// ends at the next draw. With delayMillis 0 the redraw is scheduled without delay.
			postInvalidateDelayed(m_nDelayMillis);
		}
	}

	/** Puts the bar back at the top; the text stays. */
	public void resetCount() {
		// When not spinning, the bar is not drawn at all, so only the next spin shows the reset.
		m_nProgress = 0;
		invalidate();
	}

	/** Turns the bar round and round until stopSpinning. */
	public void spin() {
		m_bSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		m_bSpinning = false;
		// Resetting here makes the next spin start at the top.
		m_nProgress = 0;
		invalidate();
	}
}
