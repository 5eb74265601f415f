/*
 * Draws a user avatar clipped to a square with rounded corners. The avatar comes either from a
 * slice of one of two shared sprite sheets, picked per instance by the first userheader attribute
 * and cut out by setHeader, or from any bitmap given to setBitmap. Both paths store the result in
 * m_drawBitmap and invalidate. onDraw then passes that bitmap through createRoundConerImage at the
 * view's width and draws it, with a gray rounded border when m_bBorder is set.
 */
package cn.valvolia.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

public class UserHeaderView extends View
{

	public UserHeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray t =  context.obtainStyledAttributes(attrs, R.styleable.userheader);
		m_bBig = t.getBoolean(0, false);
		// The sheets are static, so they are decoded once and shared by every instance; a reload
		// happens only while either one is null.
		if (m_bigBitmap == null || m_bitmap == null) {
			m_bigBitmap = decodeResource(context.getResources(), R.drawable.header_big);
			m_bitmap = decodeResource(context.getResources(), R.drawable.header);
		}
			
		t.recycle();

	}
	
	/**
	 * Reads the resource's own density into a TypedValue and uses it as the target density, so the
	 * decoder does not rescale to the screen density and pixel sizes stay as they are in the file.
	 */
	private Bitmap decodeResource(Resources resources, int id) {
		TypedValue value = new TypedValue();
		resources.openRawResource(id, value);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTargetDensity = value.density;
		return BitmapFactory.decodeResource(resources, id, opts);
	}
	
	public void setHeader(long nHeader) {

		if (m_bBig) {
			final int nHeight = m_bigBitmap.getHeight();
			// The sheet is split into 56 equal-width slices; for example, a 5600 px wide sheet
			// gives 100 px slices.
			final int nWidth = m_bigBitmap.getWidth() / 56;
			// The slice index sets the left edge: with 100 px slices, header 3 starts at x = 300.
			m_drawBitmap = Bitmap.createBitmap(m_bigBitmap, (int)nHeader * nWidth, 0, nHeight, nWidth);

		}
		else {
			final int nHeight = m_bitmap.getHeight();
			final int nWidth = m_bitmap.getWidth() / 56;
			m_drawBitmap = Bitmap.createBitmap(m_bitmap, (int)nHeader * nWidth, 0, nHeight, nWidth);
		}

		this.invalidate();

	}
	
	public void setHeader(long nHeader, float scale) {
		if (m_bBig) {
			final int nHeight = m_bigBitmap.getHeight();
			final int nWidth = m_bigBitmap.getWidth() / 56;
			m_drawBitmap = Bitmap.createBitmap(m_bigBitmap, (int)nHeader * nWidth, 0, nHeight, nWidth);

		}
		else {
			final int nHeight = m_bitmap.getHeight();
			final int nWidth = m_bitmap.getWidth() / 56;
			m_drawBitmap = Bitmap.createBitmap(m_bitmap, (int)nHeader * nWidth, 0, nHeight, nWidth);
		}
		this.invalidate();
	}
	
	public void setHeader(MyApplication app, ImsUserInfo userInfo, float scale) {
		
	}
	
	public void setBitmap(Bitmap bitmap, float scale) {
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// The matrix rescales the whole bitmap; for example, scale 0.5 turns a 200×200 bitmap
			// into 100×100 before drawing.
			m_drawBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			this.invalidate();
		}
	}
	
	public void Reset() {
		// Does not invalidate; once the view next draws, it shows nothing while m_drawBitmap is
		// null.
		m_drawBitmap = null;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (m_drawBitmap == null) return;

		if (m_bBorder)
		{
			float fRx = 5.0f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawColor(Color.WHITE);
			canvas.drawRoundRect(new RectF(0 ,0, getWidth(), getHeight()), fRx, fRx, paint);
		}
		int nAdjust = 0;
		// The 2 px inset keeps the clipped avatar inside the 1 px border stroke.
		if (m_bBorder) nAdjust = 2;

		canvas.save();
		Rect bound = new Rect();
		bound.left = nAdjust;
		bound.top = nAdjust;
		bound.right = getWidth() - nAdjust;
		bound.bottom = getHeight() - nAdjust;
		canvas.clipRect(bound);
		// The view's width is the side of the square image, so a view taller than it is wide
		// leaves the bottom empty.
		canvas.drawBitmap( createRoundConerImage(m_drawBitmap, getWidth()), 0, 0, null);
		canvas.restore();
	}
	
	public static Bitmap createRoundConerImage(Bitmap source, int length) {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);// 设置画笔无锯齿
		paint.setColor(Color.parseColor("#ffffff"));

		// ARGB_8888 gives an alpha channel, so the area outside the rounded rectangle stays
		// transparent.
		final Bitmap target = Bitmap.createBitmap(length, length,
				Bitmap.Config.ARGB_8888); // 创建一个空的bitmap画布

		final Canvas canvas = new Canvas(target);

		final RectF rect = new RectF(0, 0, length, length);
		float pixel = 9.0f;
		canvas.drawRoundRect(rect, pixel, pixel, paint);

		// 设定两张图片相交模式，该模式表示仅绘制两图层的相交处，且绘制出的相交处图形为后绘制图层的重合部分
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// With SRC_IN, only the source pixels inside the white rounded rectangle drawn above are
		// kept; the source is drawn unscaled at the top-left corner.
		canvas.drawBitmap(source, 0, 0, paint);
		return target;
	}

	private boolean m_bBorder;
	private boolean m_bBig;
	
	private Bitmap m_drawBitmap;	

	private static Bitmap m_bigBitmap;
	private static Bitmap m_bitmap;
}
