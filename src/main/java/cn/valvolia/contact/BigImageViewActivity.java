/*
 * Shows one picture from CMTool.PIC_DIR full screen, named by the intent's filename extra,
 * attaches PhotoViewAttacher to the image view, and closes on touch.
 */
package cn.valvolia.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.imageutil.PhotoViewAttacher;

import java.io.File;

public class BigImageViewActivity extends BaseActivity {

	private ImageView m_imageView;
	private Bitmap m_bitmap;
	private String m_fileName;
	private PhotoViewAttacher m_attacher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.big_image);
		
		m_imageView = (ImageView)findViewById(R.id.div_main);
		m_fileName = getIntent().getStringExtra("filename");
		// A missing or empty name finishes the activity, but onCreate carries on, so the attacher
		// is still created.
		if (m_fileName == null || m_fileName.equals("")) {
			finish();
		} else {
			File picFile = new File(CMTool.PIC_DIR, m_fileName);
			// If the file does not exist, the view is left without a bitmap.
			if (picFile.exists()) {
				m_bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());
				m_imageView.setImageBitmap(m_bitmap);
			}
		}
		m_attacher = new PhotoViewAttacher(m_imageView);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the attacher created in onCreate; it is created on every path, so it is not
		// null here.
		m_attacher.cleanup();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes it.
		finish();
		return true;
	}
}
