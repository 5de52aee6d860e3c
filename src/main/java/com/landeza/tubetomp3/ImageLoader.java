package com.landeza.tubetomp3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads thumbnails in the background. Pending loads wait in a queue that one worker thread
 * empties; each picture is set on its view on the UI thread, and kept in the memory cache when
 * the caller asks for it.
 */
public class ImageLoader {

	private static ImageLoader instance;

	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final LinkedList<PendingLoad> queue = new LinkedList<PendingLoad>();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private Thread worker;

	private static class PendingLoad {
		ImageView view;
		String url;
		boolean keep;
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * A view shows the picture of the last url asked for it: a recycled row that was given another
	 * url meanwhile is left alone.
	 */
	public void load(ImageView view, String url, boolean keep) {
		if (url == null || url.length() == 0) {
			return;
		}
		view.setTag(url);
		Bitmap bitmap;
		synchronized (cache) {
			bitmap = cache.get(url);
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		PendingLoad pending = new PendingLoad();
		pending.view = view;
		pending.url = url;
		pending.keep = keep;
		synchronized (queue) {
			queue.add(pending);
			queue.notify();
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						work();
					}
				});
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	public void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	private void work() {
		while (true) {
			final PendingLoad pending;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				pending = queue.removeFirst();
			}
			final Bitmap bitmap = fetch(pending.url);
			if (bitmap == null) {
				continue;
			}
			if (pending.keep) {
				synchronized (cache) {
					cache.put(pending.url, bitmap);
				}
			}
			uiHandler.post(new Runnable() {
				public void run() {
					if (pending.url.equals(pending.view.getTag())) {
						pending.view.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	private static Bitmap fetch(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			InputStream stream = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
