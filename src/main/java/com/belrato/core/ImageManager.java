package com.belrato.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images (http(s) URL or local file path) in the background into ImageViews,
 * with a small in-memory cache.
 */
public class ImageManager {

	private LruCache<String, Bitmap> cache;

	/**
	 * @param _cacheSize size of the memory cache, in megabytes
	 */
	public ImageManager(Context _context, long _cacheSize) {
		cache = new LruCache<String, Bitmap>((int) Math.max(1L, _cacheSize) * 1024 * 1024) {
			@Override
			protected int sizeOf(String _key, Bitmap _bitmap) {
				return _bitmap.getByteCount();
			}
		};
	}

	/**
	 * Shows the placeholder, then the image of _url once loaded (the placeholder stays on failure).
	 * When done, the view is made visible and the progress bar (if any) hidden.
	 */
	public void displayImage(String _url, ImageView _view, int _placeholderResId, ProgressBar _progress) {
		_view.setTag(_url);
		Bitmap bitmap = (_url == null || _url.isEmpty()) ? null : cache.get(_url);
		if (bitmap != null) {
			_view.setImageBitmap(bitmap);
		} else {
			_view.setImageResource(_placeholderResId);
			if (_url != null && !_url.isEmpty()) {
				new LoadTask(_url, _view, _progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			}
		}
		done(_view, _progress);
	}

	private static void done(ImageView _view, ProgressBar _progress) {
		_view.setVisibility(View.VISIBLE);
		if (_progress != null) _progress.setVisibility(View.GONE);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private ImageView view;
		private ProgressBar progress;

		LoadTask(String _url, ImageView _view, ProgressBar _progress) {
			url = _url;
			view = _view;
			progress = _progress;
		}

		@Override
		protected Bitmap doInBackground(Void... _nothing) {
			try {
				if (url.toLowerCase().startsWith("http")) {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				}
				return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap _bitmap) {
			if (_bitmap != null) cache.put(url, _bitmap);
			// the view was reused for another url meanwhile
			if (!url.equals(view.getTag())) return;
			if (_bitmap != null) view.setImageBitmap(_bitmap);
			done(view, progress);
		}
	}
}
