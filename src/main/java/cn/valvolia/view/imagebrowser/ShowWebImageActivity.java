package cn.valvolia.view.imagebrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.dealhead.GLRequestExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Pages through the pictures of a web page, starting at the one clicked. The WebView screens start
 * it from imageload.js with "image_urls" (every picture's URL, joined with one space) and
 * "position". The save button writes the shown picture's bytes to CMTool.PIC_DIR.
 */
public class ShowWebImageActivity extends Activity {

	private ViewPager m_viewPager;
	private TextView m_textPage;
	private ImageView m_imageDownload;

	private String[] m_urls;
	/** Downloaded bytes per page; null until the page's picture has arrived. */
	private byte[][] m_data;
	/** Pages the pager currently holds, by position, so a finished download finds its views. */
	private SparseArray<View> m_pages = new SparseArray<View>();
	private Handler m_handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_image);

		m_viewPager = (ViewPager) findViewById(R.id.web_image_viewpager);
		m_textPage = (TextView) findViewById(R.id.text_page);
		m_imageDownload = (ImageView) findViewById(R.id.image_download);

		String szUrls = getIntent().getStringExtra("image_urls");
		// A missing extra gives zero pages instead of a null array.
		m_urls = (szUrls == null) ? new String[0] : szUrls.split(" ");
		// One slot per URL, indexed by page position.
		m_data = new byte[m_urls.length][];
		int nPosition = getIntent().getIntExtra("position", 0);

		m_viewPager.setAdapter(new ImagePagerAdapter());
		m_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				ShowPage(position);
			}
		});
		m_viewPager.setCurrentItem(nPosition);
		// ViewPager clamps the requested item to the page range and may not call onPageSelected
		// for the first item. The counter is therefore set from the item it actually chose.
		ShowPage(m_viewPager.getCurrentItem());

		m_imageDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveImage(m_viewPager.getCurrentItem());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// The transition must be overridden after finish for the exit animation to apply.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void ShowPage(int position) {
		// For example, the third of ten pages shows "3/10".
		m_textPage.setText((position + 1) + "/" + m_urls.length);
	}

	/**
	 * Downloads one page's picture (unless its bytes are already kept) and decodes it on the
	 * shared request pool, then hands it to the page on the main thread. Any URL scheme that
	 * URLConnection reads (http, https, file) works.
	 */
	private void LoadImage(final int position) {
		// m_data is read and written only on the main thread, so the kept bytes are taken here
		// before the work moves off it.
		final byte[] kept = m_data[position];
		GLRequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				byte[] data = kept;
				Bitmap bitmap = null;
				try {
					if (data == null)
						data = Download(m_urls[position]);
					bitmap = DecodeFitted(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Bytes are kept only if they decoded. A failed download or an undecodable picture
				// stores null, so the page tries again when it is next created.
				final byte[] result = (bitmap != null) ? data : null;
				final Bitmap resultBitmap = bitmap;
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						OnImageLoaded(position, result, resultBitmap);
					}
				});
			}
		});
	}

	private static byte[] Download(String szUrl) throws IOException {
		URLConnection conn = new URL(szUrl).openConnection();
		// 10 s to connect; each read may then wait up to 20 s.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) != -1;)
			bos.write(buf, 0, n);
		is.close();
		return bos.toByteArray();
	}

	/**
	 * Decodes the picture at no more than twice the screen's longer side, so a large photo does
	 * not exhaust the memory.
	 */
	private Bitmap DecodeFitted(byte[] data) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This pass only reads the picture's size; no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int nScreen = Math.max(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		int nSample = 1;
		// The sample doubles until the longer side fits. For example, an 8000-pixel photo on a
		// 1920 screen stops at 4, giving 2000.
		while (Math.max(opts.outWidth, opts.outHeight) / nSample > 2 * nScreen)
			nSample *= 2;
		// Fresh options turn inJustDecodeBounds off again, so this pass decodes the pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = nSample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private void OnImageLoaded(int position, byte[] data, Bitmap bitmap) {
		// A download can finish after the screen has been left.
		if (isFinishing())
			return;
		m_data[position] = data;
		// The page may have been dropped while loading; its bytes are kept for when it comes back.
		View page = m_pages.get(position);
		if (page != null)
			BindPage(page, bitmap);
		// A failure is reported only for the page being looked at.
		if (data == null && position == m_viewPager.getCurrentItem())
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
	}

	private void BindPage(View page, Bitmap bitmap) {
		GestureImageView image = (GestureImageView) page.findViewById(R.id.image);
		ProgressBar loading = (ProgressBar) page.findViewById(R.id.loading);
		// The spinner is hidden on failure as well, leaving an empty page.
		loading.setVisibility(View.GONE);
		if (bitmap != null)
			image.setImageBitmap(bitmap);
	}

	private void SaveImage(final int position) {
		final byte[] data = m_data[position];
		if (data == null) {
			Toast.makeText(this, "图片尚未加载完成", Toast.LENGTH_SHORT).show();
			return;
		}
		// The same URL always gives the same name, so saving it again overwrites the earlier file.
		final File file = new File(CMTool.PIC_DIR, GetFileName(m_urls[position]));
		GLRequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				boolean bOk = false;
				try {
					// Creates PIC_DIR when it does not exist yet.
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(data);
					fos.close();
					bOk = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String szMsg = bOk ? "图片已保存到 " + file.getAbsolutePath() : "图片保存失败";
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ShowWebImageActivity.this, szMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * The URL's last path segment without query, reduced to safe file name characters, e.g.
	 * "http://h/a/b/pic-1.jpg?x=2" gives "pic-1.jpg"; a URL with no usable name gets its hash.
	 */
	private static String GetFileName(String szUrl) {
		String szName = szUrl.replaceAll("[?#].*$", "");
		szName = szName.substring(szName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "");
		// A name starting with a dot, such as "." or "..", would not make an ordinary file name.
		if (szName.length() == 0 || szName.startsWith("."))
			szName = "web" + Integer.toHexString(szUrl.hashCode()) + ".jpg";
		return szName;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return m_urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(ShowWebImageActivity.this).inflate(
					R.layout.web_image_item, container, false);
			container.addView(page);
			// Recorded so that OnImageLoaded can find the page when its download ends.
			m_pages.put(position, page);
			// A page shown again after being dropped decodes its kept bytes again; only the bytes
			// are kept, not the bitmaps.
			LoadImage(position);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			m_pages.remove(position);
		}
	}
}
