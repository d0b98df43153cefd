package com.pelsavan.wideovox.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * File helpers: extensions, MIME types and real paths of Uris.
 */
public class FileUtils {

	public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/** MIME types the app checks for, by extension (MimeTypeMap may give others or none) */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("movie", "video/x-sgi-movie");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("pbm", "image/x-portable-bitmap");
	}

	private FileUtils() {
	}

	/**
	 * @return the extension with its dot (".mp4"), "" if none, null for null
	 */
	public static String getExtension(String _path) {
		if (_path == null) return null;
		int dot = _path.lastIndexOf('.');
		return (dot >= 0 && dot > _path.lastIndexOf('/')) ? _path.substring(dot) : "";
	}

	/**
	 * @return true when _url is a local path or Uri (not http/https)
	 */
	public static boolean isLocal(String _url) {
		return _url != null && !_url.toLowerCase(Locale.US).startsWith("http://") && !_url.toLowerCase(Locale.US).startsWith("https://");
	}

	/**
	 * @return the MIME type from the file's extension, never null
	 */
	public static String getMimeType(File _file) {
		return getMimeTypeFromPath(_file.getName());
	}

	/**
	 * @return the MIME type of a file:// or content:// Uri, never null
	 */
	public static String getMimeType(Context _context, Uri _uri) {
		String mimeType = getMimeTypeFromPath(getPath(_context, _uri));
		if (DEFAULT_MIME_TYPE.equals(mimeType) && "content".equalsIgnoreCase(_uri.getScheme())) {
			String type = _context.getContentResolver().getType(_uri);
			if (type != null) mimeType = type;
		}
		return mimeType;
	}

	private static String getMimeTypeFromPath(String _path) {
		String ext = getExtension(_path);
		if (ext == null || ext.length() < 2) return DEFAULT_MIME_TYPE;
		ext = ext.substring(1).toLowerCase(Locale.US);
		String mimeType = MIME_TYPES.get(ext);
		if (mimeType == null) mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
	}

	/**
	 * @return the filesystem path of a file:// or content:// Uri (or a plain path), never null;
	 * the Uri's path (or text) when no file is known
	 */
	public static String getPath(Context _context, Uri _uri) {
		String path = null;
		if ("content".equalsIgnoreCase(_uri.getScheme())) {
			Uri contentUri = _uri;
			String selection = null;
			String[] selectionArgs = null;
			if (DocumentsContract.isDocumentUri(_context, _uri)) {
				String[] split = DocumentsContract.getDocumentId(_uri).split(":");
				if ("com.android.externalstorage.documents".equals(_uri.getAuthority())) {
					return ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0]) + "/" + (split.length > 1 ? split[1] : "");
				} else if ("com.android.providers.downloads.documents".equals(_uri.getAuthority())) {
					try {
						contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[split.length - 1]));
					} catch (NumberFormatException e) {
						// not an id: query the document itself
					}
				} else if ("com.android.providers.media.documents".equals(_uri.getAuthority()) && split.length > 1) {
					if ("image".equals(split[0])) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(split[0])) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(split[0])) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					selection = "_id=?";
					selectionArgs = new String[] { split[1] };
				}
			}
			path = getDataColumn(_context, contentUri, selection, selectionArgs);
		}
		if (path == null) path = _uri.getPath();
		return path != null ? path : _uri.toString();
	}

	private static String getDataColumn(Context _context, Uri _uri, String _selection, String[] _selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(_uri, new String[] { MediaStore.MediaColumns.DATA }, _selection, _selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			// no _data column or no provider
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
}
