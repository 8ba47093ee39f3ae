/*
 * Downloads one image URL off the main thread with Picasso and hands the drawable, or null on
 * failure, to an optional callback along with the tile it belongs to. doInBackground runs
 * loadBitmap, and onPostExecute passes the result to deliverResult on the UI thread. When the
 * first download throws below API 21, loadBitmap retries once through an OkHttp client built on a
 * fresh TLS context.
 */
package com.rensavik.sfbrowserl.speed_dial;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.rensavik.sfbrowserl.InheritApplication;
import com.rensavik.sfbrowserl.TlsSocketFactory;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class FaviconLoadTask extends AsyncTask<Drawable, Void, Drawable> {

    private final SpeedDialItem item;
    private final FaviconCallback callback;
    private final String url;
    public FaviconLoadTask(String url, FaviconCallback callback, SpeedDialItem item)
    {
        this.url = url;
        this.callback = callback;
        this.item = item;
    }

    @Override
    protected Drawable doInBackground(Drawable... drawables)
    {
        return loadBitmap(drawables);
    }

    @Override
    protected void onPostExecute(Drawable drawable)
    {
        deliverResult(drawable);
    }


    /**
     * The drawables argument is ignored; the URL comes from the constructor. The blocking Picasso
     * get is acceptable because it runs on the background thread.
     */
    protected Drawable loadBitmap(Drawable... drawable)
    {
        try {
            return new BitmapDrawable(Picasso.get().load(url).get());
        } catch (Exception e) {
            try {
                // Below API 21, retry with an OkHttp client built on a fresh TLS context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return null;

                SSLContext sc = SSLContext.getInstance("TLS");
                // Null arguments select the default key managers, trust managers and random
                // source.
                sc.init(null, null, null);

                SSLSocketFactory sf = null;

                // Up to API 19 the factory is wrapped in TlsSocketFactory; API 20 uses it as is.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    sf = new TlsSocketFactory(sc.getSocketFactory());
                } else {
                    sf = sc.getSocketFactory();
                }

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .sslSocketFactory(sf, defaultTrustManager())
                        .build();

                // A new Picasso instance is built for every retry and is not set as the shared
                // singleton.
                Picasso picasso = new Picasso.Builder(InheritApplication.getContext())
                        .downloader(new OkHttp3Downloader(okHttpClient))
                        .build();

                return new BitmapDrawable(picasso.load(url).get());
            } catch (Exception e2) {
                return null;
            }
        }
    }

    protected void deliverResult(Drawable drawable)
    {
        if (callback != null) callback.onIconLoaded(drawable, item);
    }

    /**
     * Takes the first trust manager from a factory initialized with the default key store; logs
     * and returns null if the algorithm or key store is unavailable.
     */
    public X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            return (X509TrustManager) trustManagers[0];
        } catch (NoSuchAlgorithmException e) {
            Log.e(this.getClass().getSimpleName(), "not trust manager available", e);
        } catch (KeyStoreException e) {
            Log.e(this.getClass().getSimpleName(), "not trust manager available", e);
        }
        return null;
    }

}
