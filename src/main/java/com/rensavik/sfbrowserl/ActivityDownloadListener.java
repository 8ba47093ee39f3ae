/*
 * Starts a file download through the system DownloadManager when a page asks for one. The activity
 * is held only weakly, so a download that starts after the activity is gone does nothing.
 * Otherwise the listener either asks for the storage permission or queues the request. A queued
 * file goes to the public Downloads folder under a name guessed from the URL, Content-Disposition
 * and MIME type, and a short toast follows. Any exception is logged and answered with an error
 * toast instead of reaching the WebView.
 */
package com.rensavik.sfbrowserl;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hands each download a page starts to the DownloadManager, as the long-press "save image" does.
 */
public class ActivityDownloadListener implements DownloadListener {
    private final WeakReference<Activity> activityRef;

    public ActivityDownloadListener(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Activity activity = activityRef.get();
        // The activity may have been collected since the listener was made, and without it there
        // is no context for the permission request, the service or a toast.
        if (activity == null) {
            return;
        }
        try {
            // Without the storage permission it is requested and nothing is downloaded on this try.
            if (!EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The rationale shown with the request comes from R.string.permission_request, and
                // request code 1 identifies it in the result.
                EasyPermissions.requestPermissions(activity, activity.getResources().getString(R.string.permission_request),
                        1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(activity, activity.getResources().getString(R.string.dl_file), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // DownloadManager.Request refuses URIs that are not http or https, for example.
            Log.d("Download: ", "" + e);
            Toast.makeText(activity, activity.getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }
}
