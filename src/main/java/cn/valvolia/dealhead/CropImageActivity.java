package cn.valvolia.dealhead;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops a picture to a square header photo. Input extra "path" (the picture file); the picture is
 * fitted so its shorter side fills the square frame and can be dragged under it and rotated in
 * quarter turns. Save writes the framed square as a JPEG and returns RESULT_OK with its "path";
 * cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

	/** Longest side the picture is decoded at. */
	private static final int MAX_DECODE_SIDE = 1024;
	/** Longest side of the saved header photo. */
	private static final int MAX_OUT_SIDE = 300;

	private ImageView m_imageView;
	private View m_viewFrame;
	private Bitmap m_bitmap;
	private Matrix m_matrix = new Matrix();
	/** Side of the crop frame in view pixels; 0 until the view has been laid out. */
	private int m_nFrameSide;
	private float m_fLastX, m_fLastY;
	private boolean m_bSaving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gl_modify_avatar);

		m_imageView = (ImageView) findViewById(R.id.gl_modify_avatar_image);
		m_viewFrame = findViewById(R.id.gl_modify_avatar_frame);

		String szPath = getIntent().getStringExtra("path");
		// A missing path and an unreadable file both end in RESULT_CANCELED.
		m_bitmap = (szPath == null) ? null : DecodeBounded(szPath);
		if (m_bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		m_imageView.setImageBitmap(m_bitmap);

		m_imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The picture is refitted only when the view changes size. A refit throws away the
				// user's drag.
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
					FitImage();
			}
		});
		m_imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The last position is stored on every event, including ACTION_DOWN, so each move
				// is measured from the previous event.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					m_matrix.postTranslate(event.getX() - m_fLastX, event.getY() - m_fLastY);
					KeepFrameCovered();
				}
				m_fLastX = event.getX();
				m_fLastY = event.getY();
				return true;
			}
		});

		findViewById(R.id.gl_modify_avatar_rotate_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rotate(-90);
			}
		});
		findViewById(R.id.gl_modify_avatar_rotate_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rotate(90);
			}
		});
		findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.gl_modify_avatar_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Save();
			}
		});
	}

	/**
	 * Decodes with a power-of-two sample size that brings the longest side to at most
	 * MAX_DECODE_SIDE; null if the file is not a picture.
	 */
	private static Bitmap DecodeBounded(String szPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(szPath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int nSample = 1;
		// Example: a 4000x3000 picture. Sample 2 leaves 2000, which is over 1024; sample 4 leaves
		// 1000, so nSample is 4.
		while (Math.max(opts.outWidth, opts.outHeight) / nSample > MAX_DECODE_SIDE)
			nSample *= 2;
		// New options, so the second decode is no longer a bounds-only decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = nSample;
		return BitmapFactory.decodeFile(szPath, opts);
	}

	/**
	 * Sizes the frame to 80% of the view's shorter side and centres the picture scaled so that its
	 * shorter side just fills the frame.
	 */
	private void FitImage() {
		int w = m_imageView.getWidth();
		int h = m_imageView.getHeight();
		if (w == 0 || h == 0)
			return;
		// Example: a 1080x1920 view gives a frame side of 864.
		int nSide = (int) (Math.min(w, h) * 0.8f);
		if (nSide != m_nFrameSide) {
			m_nFrameSide = nSide;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) m_viewFrame.getLayoutParams();
			lp.width = nSide;
			lp.height = nSide;
			m_viewFrame.setLayoutParams(lp);
		}
		// Scaling by the shorter side makes the picture cover the frame on both axes. Example:
		// 1000 px as the shorter side and an 864 frame give a scale of 0.864.
		float fScale = (float) nSide / Math.min(m_bitmap.getWidth(), m_bitmap.getHeight());
		m_matrix.setScale(fScale, fScale);
		m_matrix.postTranslate((w - m_bitmap.getWidth() * fScale) / 2,
				(h - m_bitmap.getHeight() * fScale) / 2);
		m_imageView.setImageMatrix(m_matrix);
	}

	/** The frame's square in view coordinates, centred in the image view. */
	private RectF GetFrameRect() {
		float fLeft = (m_imageView.getWidth() - m_nFrameSide) / 2f;
		float fTop = (m_imageView.getHeight() - m_nFrameSide) / 2f;
		return new RectF(fLeft, fTop, fLeft + m_nFrameSide, fTop + m_nFrameSide);
	}

	/** Moves the picture back so that it covers the whole frame after a drag. */
	private void KeepFrameCovered() {
		RectF image = new RectF(0, 0, m_bitmap.getWidth(), m_bitmap.getHeight());
		m_matrix.mapRect(image);
		RectF frame = GetFrameRect();
		float dx = 0, dy = 0;
		// Since the picture is at least as large as the frame, only one edge per axis can fall
		// short. Moving that edge back cannot uncover the opposite edge.
		if (image.left > frame.left)
			dx = frame.left - image.left;
		else if (image.right < frame.right)
			dx = frame.right - image.right;
		if (image.top > frame.top)
			dy = frame.top - image.top;
		else if (image.bottom < frame.bottom)
			dy = frame.bottom - image.bottom;
		m_matrix.postTranslate(dx, dy);
		m_imageView.setImageMatrix(m_matrix);
	}

	private void Rotate(int nDegrees) {
		Matrix rotate = new Matrix();
		rotate.postRotate(nDegrees);
		// A quarter turn swaps width and height, so FitImage recomputes the scale, and the pan is
		// reset.
		m_bitmap = Bitmap.createBitmap(m_bitmap, 0, 0, m_bitmap.getWidth(), m_bitmap.getHeight(),
				rotate, true);
		m_imageView.setImageBitmap(m_bitmap);
		FitImage();
	}

	/**
	 * The framed square in picture pixels. Before the first layout there is no frame yet, and the
	 * centred square of the picture is taken.
	 */
	private Bitmap CropFramed() {
		int nBw = m_bitmap.getWidth();
		int nBh = m_bitmap.getHeight();
		int nSide = Math.min(nBw, nBh);
		int x = (nBw - nSide) / 2;
		int y = (nBh - nSide) / 2;
		if (m_nFrameSide > 0) {
			Matrix inverse = new Matrix();
			m_matrix.invert(inverse);
			RectF rect = GetFrameRect();
			inverse.mapRect(rect);
			// The frame is mapped back into picture pixels, then clamped to the bitmap so that
			// rounding cannot push createBitmap past an edge. Example: an 864 frame at scale 0.864
			// gives a side of 1000.
			nSide = Math.min(Math.round(rect.width()), nSide);
			x = Math.max(0, Math.min(Math.round(rect.left), nBw - nSide));
			y = Math.max(0, Math.min(Math.round(rect.top), nBh - nSide));
		}
		Bitmap crop = Bitmap.createBitmap(m_bitmap, x, y, nSide, nSide);
		// Crops of MAX_OUT_SIDE or smaller keep their size.
		if (nSide > MAX_OUT_SIDE)
			crop = Bitmap.createScaledBitmap(crop, MAX_OUT_SIDE, MAX_OUT_SIDE, true);
		return crop;
	}

	/** Writes the crop on the request pool and returns its path once the file is complete. */
	private void Save() {
		// Ignores further taps while a save is running. OnSaved clears the flag, so a retry after
		// a failure is possible.
		if (m_bSaving)
			return;
		m_bSaving = true;
		final Bitmap crop = CropFramed();
		// Every save overwrites this same file.
		final File file = new File(CMTool.PIC_DIR, "crop-header.jpg");
		GLRequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				boolean bOk = false;
				try {
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					bOk = crop.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean bSaved = bOk;
				// The Toast, setResult and finish in OnSaved must run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OnSaved(bSaved, file);
					}
				});
			}
		});
	}

	private void OnSaved(boolean bSaved, File file) {
		m_bSaving = false;
		if (!bSaved) {
			Toast.makeText(this, "头像保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("path", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
}
