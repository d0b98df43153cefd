/*
 * Gathers static media helpers. It creates timestamped output files in the public music, pictures
 * or movies folders, launches pickers, recorders and the camera with the MEDIA_TYPE constants as
 * request codes, and builds thumbnail bitmaps. A thumbnail comes either synchronously from a local
 * file, chosen by the MIME type of its extension, or from a URL on a background task that reports
 * back through an IAsyncCallback.
 */
package com.pelsavan.wideovox.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belrato.core.IAsyncCallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.ui.activity.RecordAudioActivity;
import com.pelsavan.wideovox.ui.activity.RecordVideoActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import lombok.SneakyThrows;

/* Helper class for media management */
public class MediaHelper {
    /**
     * These values double as startActivityForResult request codes, so onActivityResult tells the
     * media kind by requestCode; pickAudio and recordAudio both use 2, pickVideo and recordVideo
     * both use 1.
     */
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_ATTACHMENT = 3;
    public static final int MEDIA_TYPE_IMAGE = 4;
    public static final int MEDIA_TYPE_UNDEFINED = 666;

    public static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // A HashMap keeps one value per key, so each later put for the same extension replaces the
        // earlier one: .mp3 ends as audio/x-mpeg-3, .jpg and .jpeg as image/jpeg.
        MIME_TYPES.put(".mp3", "audio/mpeg3");
        MIME_TYPES.put(".mp3", "audio/x-mpeg-3");
        MIME_TYPES.put(".mp4", "video/mp4");
        MIME_TYPES.put(".pdf", "application/pdf");
        MIME_TYPES.put(".jpg", "image/pjpeg");
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".jpeg", "image/pjpeg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
    }

    /**
     * Matches the end of the whole URI string case-sensitively, so photo.JPG returns null; no key
     * is a suffix of another, so HashMap's unordered iteration cannot change the result.
     */
    public static final String getType(Uri uri) {
        String str = uri.toString();
        for (String extension : MIME_TYPES.keySet()) {
            if (str.endsWith(extension)) {
                return MIME_TYPES.get(extension);
            }
        }

        return null;
    }

    // return output file uri, null when no file can be made
    public static final Uri getOutputMediaFileUri(int type, String _appName){
        final File mediaFile = getOutputMediaFile(type, _appName);
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }

    /**
     * Only the audio, image and video types produce a file; attachment, undefined or any other
     * value leaves both locals null and returns null. Only the directory is created, not the file,
     * and names have one-second resolution, so two calls within one second give the same path.
     */
    private static File getOutputMediaFile(int type, String _appName) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaStorageDir = null;
        File mediaFile = null;
        switch( type ) {
            case MediaHelper.MEDIA_TYPE_AUDIO:
                // Folder is the public music directory plus _appName; image and video follow the
                // same pattern with their own folders, prefixes and extensions.
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), _appName);
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "SND_" + timeStamp + ".mp3");
                break;
            case MediaHelper.MEDIA_TYPE_IMAGE:
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), _appName);
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
                break;
            case MediaHelper.MEDIA_TYPE_VIDEO:
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), _appName);
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
                break;
        }

        // create media directory if not exist
        if( mediaStorageDir != null && ! mediaStorageDir.exists() ){
            // A directory that cannot be made yields null, which getOutputMediaFileUri passes on
            // as a null Uri.
            if( ! mediaStorageDir.mkdirs() ){
                Log.d("getOutputMediaFile", "failed to create directory: " + mediaStorageDir.getPath());
                return null;
            }
        }

        return mediaFile;
    }

    /*
        pick an audio file from phone storage
     */
    public static void pickAudio(Activity _activity) {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("audio/*");
        // EXTRA_LOCAL_ONLY asks for content already on the device.
        fileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        _activity.startActivityForResult(fileIntent, MEDIA_TYPE_AUDIO);
    }

    /*
        launch an audio recorder
     */
    public static void recordAudio(Activity _activity) {
        // Starts the app's own recorder activity; its result arrives under the same request code
        // as pickAudio.
        Intent recordMusicIntent = new Intent(_activity, RecordAudioActivity.class);
        _activity.startActivityForResult(recordMusicIntent, MediaHelper.MEDIA_TYPE_AUDIO);
    }

    /*
        launch a camera photo
     */
    public static void recordImage(Activity _activity) {
        // set image file from appName
        Uri mediaFileUri = MediaHelper.getOutputMediaFileUri(MediaHelper.MEDIA_TYPE_IMAGE, AppManager.getInstance().getAppConfig().getAppName());

        // create a new Intent
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Asks the camera for landscape; the photo is written to mediaFileUri and the result
        // returns under MEDIA_TYPE_IMAGE.
        cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // set the image file name
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);

        // call take-a-picture Intent
        _activity.startActivityForResult(cameraIntent, MediaHelper.MEDIA_TYPE_IMAGE);
    }

    /*
        pick a video file from phone storage
     */
    public static void pickVideo(Activity _activity) {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("video/*");
        fileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        _activity.startActivityForResult(fileIntent, MediaHelper.MEDIA_TYPE_VIDEO);
    }

    /*
        launch a camera video
     */
    public static void recordVideo(Activity _activity) {
        Intent recordVideoIntent = new Intent(_activity, RecordVideoActivity.class);
        _activity.startActivityForResult(recordVideoIntent, MediaHelper.MEDIA_TYPE_VIDEO);
    }

    /*
        pick attachment file from phone storage
     */
    public static void pickAttachment(Activity _activity) {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted; the result carries MEDIA_TYPE_ATTACHMENT as request code.
        fileIntent.setType("*/*");
        fileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        _activity.startActivityForResult(fileIntent, MediaHelper.MEDIA_TYPE_ATTACHMENT);
    }

    /**
     * Create thumbnail image for an attachment or online bitmap
     *
     * @param _source : File path or online path
     * @param _callback
     * @return
     */
    public static AsyncTask<URL, Void, Bitmap> getThumbnail(String _source, IAsyncCallback<Bitmap> _callback) {
        // Stays null for local files and malformed URLs, so a non-null return means an online load
        // has started.
        AsyncTask<URL, Void, Bitmap> task = null;

        // online bitmap
        if(_source.toLowerCase().startsWith("http")) {
            // Reached when _source starts with http in any case, which includes https; a null
            // _source has already thrown at toLowerCase.
            URL url = null;
            try {
                url = new URL(_source);
            } catch (MalformedURLException e) {
                if(_callback != null) {
                    // A malformed URL is reported through the callback and no task starts.
                    _callback.error(new JSONRPCException("MediaHelper: getThumbnail failed", e));
                }
            }
            if(url != null) {
                task = new MediaHelper.getOnlineBitmapTask(_callback);
                task.execute(url);
            }
        }
        // File bitmap
        else {
            // Local files are decoded on the calling thread, so the callback fires before
            // getThumbnail returns.
            Bitmap thumbnail = createThumbnail(_source);

            // callback error or success
            if(_callback != null) {
                if (thumbnail != null) {
                    _callback.success(thumbnail);
                } else {
                    _callback.error(new JSONRPCException("MediaHelper: getThumbnail failed"));
                }
            }
        }

        return task;
    }
    /**
    * Get thumbnail of specific attachment or online image
    *
    * @param _source : File path or online path
    * @return
    */
    public static Bitmap createThumbnail(String _source) {
        // Example: if getExtension returns .mp4, the dot is dropped, MimeTypeMap gives video/mp4
        // and a video thumbnail is made; audio, PDF or unknown types match no branch and return
        // null.
        Bitmap previewBitmap = null;
        // Android uses MimeTypes to map extensions so need to remove the starting "."
        String ext = FileUtils.getExtension(_source);
        String mimeType = null;
        // Requiring more than one character keeps a bare dot from becoming an empty extension
        // lookup.
        if(ext != null && ext.length() > 1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
        }

        if(mimeType != null) {
            if(mimeType.toLowerCase().contains("video")) {
                previewBitmap = MediaHelper.createVideoThumbnail(_source);
            } else if(mimeType.toLowerCase().contains("image")) {
                previewBitmap = MediaHelper.createImageThumbnail(_source);
            }
        }
        return previewBitmap;
    }

    /*
        try to extract image stored with audio record
     */
    @SneakyThrows
    public static Bitmap createAlbumThumbnail(String filePath) {
        // Lombok's @SneakyThrows lets checked exceptions escape undeclared; the finally block
        // releases the retriever on success and on failure.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap albumart = null;
        try {
            mmr.setDataSource(filePath);

            byte[] data = mmr.getEmbeddedPicture();
            // No embedded picture, or bytes BitmapFactory cannot decode, give null.
            albumart = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        } finally {
            mmr.release();
        }

        return albumart;
    }

    /*
        return embedded picture of the record, or a frame of the video if there is none
     */
    @SneakyThrows
    public static Bitmap createVideoThumbnail(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap videoBitmap = null;
        try {
            mmr.setDataSource(filePath);

            // prefer the embedded picture, fall back to a frame of the video
            byte[] data = mmr.getEmbeddedPicture();
            if(data != null) {
                videoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            else {
                // With no time given the retriever picks the frame position itself, and the result
                // may be null.
                videoBitmap = mmr.getFrameAtTime();
            }
        } finally {
            mmr.release();
        }

        return videoBitmap;
    }

    public static Bitmap createImageThumbnail(String filePath) {
        // Decodes at full size on the calling thread; null when the file is missing or not a
        // decodable image.
        return BitmapFactory.decodeFile(filePath);
    }

    // extends AsyncTask: load bitmap from online image
    private static class getOnlineBitmapTask extends AsyncTask<URL, Void, Bitmap> {
        /**
         * Set only by the constructor; when null, results are dropped.
         */
        private IAsyncCallback<Bitmap> callback = null;
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the UI
         * thread, an order AsyncTask guarantees.
         */
        private JSONRPCException error;

        public getOnlineBitmapTask(IAsyncCallback<Bitmap> _callback) {
            callback = _callback;
        }

        /**
         * Only urls[0] is loaded; further URLs are ignored.
         */
        protected Bitmap doInBackground(URL... urls) {
            /* a network operation */
            Bitmap previewBitmap = null;

            try {
                URLConnection conn = urls[0].openConnection();
                InputStream in = conn.getInputStream();
                // decodeStream returns null for undecodable data without throwing, so no error is
                // recorded in that case.
                previewBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch(IOException _err) {
                error = new JSONRPCException("MediaHelper: getOnlineBitmapTask failed", _err);
            }
            return previewBitmap;
        }

        protected void onPostExecute(Bitmap _previewBitmap) {
            // An I/O failure goes to error(); every other outcome, including a null bitmap, goes
            // to success().
            if(error != null) {
                if(callback != null) {
                    callback.error(error);
                }
            } else {
                if(callback != null) {
                    callback.success(_previewBitmap);
                }
            }
        }

    }
}
