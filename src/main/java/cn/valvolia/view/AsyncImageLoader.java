package cn.valvolia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list pictures by URL: from memory, else in the background from the cache folder or the
 * network. Callers tag the ImageView with the URL first; a late picture is set only if the view
 * still carries that URL, since list rows are recycled.
 */
public class AsyncImageLoader {

	/**
	 * Sized in bytes through getByteCount, 8 MiB in all. It is static, so all loaders share it.
	 */
	private static final LruCache<String, Bitmap> m_cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Shared by all loaders, so at most three pictures load at once.
	 */
	private static final ExecutorService m_executor = Executors.newFixedThreadPool(3);

	private File m_dirCache;
	/**
	 * Results are posted to the main thread, which is where the view may be touched.
	 */
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
		m_dirCache = new File(context.getCacheDir(), "images");
		m_dirCache.mkdirs();
	}

	/** Returns the picture if it is in memory; otherwise null, and the view gets it when loaded. */
	public Bitmap loadImage(final ImageView imageView, final String url) {
		Bitmap bitmap = m_cache.get(url);
		if (bitmap != null) {
			// A hit does not touch the view; the caller sets the returned bitmap.
			return bitmap;
		}
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				// Two requests for the same URL made before it is cached both load it.
				final Bitmap loaded = load(url);
				if (loaded == null) {
					return;
				}
				m_cache.put(url, loaded);
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// The row may have been reused for another URL while this loaded.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
		return null;
	}

	/** The cache file if there is one, else the download, kept on disk once it decodes. */
	private Bitmap load(String url) {
		File file = new File(m_dirCache, Integer.toHexString(url.hashCode()));
		try {
			if (file.exists()) {
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decode are written, so a failed or non-image response leaves no file
			// and is fetched again next time.
			if (bitmap != null) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
