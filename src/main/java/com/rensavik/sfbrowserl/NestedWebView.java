/*
 * Extends WebView with nested-scrolling support, handing vertical drags to an enclosing scrolling
 * parent through a NestedScrollingChildHelper. It turns the activity's SwipeRefreshLayout on only
 * for a downward drag while the page sits at its top. A long press on a link or image opens a
 * bottom sheet, with separate layouts and listeners for image links, plain images and text links.
 * Opening in a new tab stores the URL in the static newTabUrl, sets the new-tab-requested flag in
 * MainActivity.companion and sends a local "FUN_EXTRA" broadcast asking for "CreateNewTab"; the
 * URL can then be read through getNewTabUrl.
 */
package com.rensavik.sfbrowserl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import pub.devrel.easypermissions.EasyPermissions;

public class NestedWebView extends WebView {

    /**
     * The finger's y from the previous event in view coordinates, shifted by any movement of the
     * view so that the next delta stays true.
     */
    private int lastTouchY;

    /**
     * How far the view has moved in the window during the current gesture. It is reset on each
     * ACTION_DOWN and added to the copied event so that WebView sees steady coordinates.
     */
    private int nestedOffsetY;

    /**
     * Filled by the helper with the view's shift in the window; index 1 holds y.
     */
    private final int[] scrollOffset = new int[2];

    /**
     * Filled by the parent during a pre-scroll; index 1 is the part of dy it took.
     */
    private final int[] scrollConsumed = new int[2];

    /**
     * Weak, so this view does not keep the refresh layout alive.
     */
    private WeakReference<SwipeRefreshLayout> swipeLayout;

    /**
     * Static, so one value is shared by every NestedWebView and the latest setter wins.
     */
    private static String newTabUrl;

    private NestedScrollingChildHelper scrollHelper;

    /**
     * Returns its argument so that a caller can store and use the URL in one expression.
     */
    static String setNewTabUrl(String url) {
        newTabUrl = url;
        return url;
    }

    /**
     * Constructor receives activity for swipe layout
     */

    public NestedWebView(final WeakReference<Activity> activity) {
        super(activity.get());
        // The activity must be non-null here, and its content must contain R.id.swipeLayout,
        // because onTouchEvent uses this layout on every down and move event.
        swipeLayout = new WeakReference<>(activity.get().findViewById(R.id.swipeLayout));
        scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Works on a copy so that offsets can be applied without altering the event the caller
        // owns.
        final MotionEvent vtev = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) event.getY();
        // Shifts the copy by the offset gathered so far in this gesture; on a down event the
        // offset is zero.
        vtev.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with pull-to-refresh off; only the move case below can turn
                // it back on.
                swipeLayout.get().setEnabled(false);
                lastTouchY = eventY;
                // Starts a vertical nested scroll so that the parent can take part in this
                // gesture.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                // A page at or above the top is moved down to 1 pixel before the drag begins.
                if (getScrollY() <= 0) {
                    scrollTo(0, 1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a lastTouchY of 500 and an eventY of 470 give
                // a deltaY of 30.
                int deltaY = lastTouchY - eventY;
                // A downward drag with the page at the very top and the setting on enables the
                // refresh layout and skips nested dispatch for this event. The copy still reaches
                // WebView below.
                if (getScrollY() == 0 && eventY > lastTouchY && MainActivity.companion.isPullToRefreshEnabled()) {
                    swipeLayout.get().setEnabled(true);
                    break;
                } else {
                    swipeLayout.get().setEnabled(false);
                }
                // The parent gets first pick: with a deltaY of 30 and a scrollConsumed[1] of 10,
                // 20 is left. lastTouchY, the event copy and nestedOffsetY are then corrected by
                // the view's shift, so later deltas are measured from where the view now is.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    lastTouchY = eventY - scrollOffset[1];
                    vtev.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // Whatever is left in deltaY is offered to the parent as unconsumed. If that moves
                // the view again, the same three corrections are made.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the nested scroll so that the parent stops tracking this gesture;
                // nestedOffsetY stays as it is until the next down event.
                stopNestedScroll();
                break;
        }
        performClick();
        // WebView scrolls from the corrected copy, not from the raw event.
        return super.onTouchEvent(vtev);
    }

    /**
     * These overrides route the whole nested-scrolling child API through scrollHelper, which holds
     * the parent found by startNestedScroll.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Handles long touch events in WebView
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // The sheet appears only when the hit test carries an extra, such as a link or image URL;
        // otherwise only the default menu handling runs.
        super.onCreateContextMenu(menu);
        final HitTestResult hitTestResult = getHitTestResult();
        if (hitTestResult.getExtra() != null) {
            final BottomSheetDialog bottomSheet = new BottomSheetDialog(getContext());
            bottomSheet.setContentView(R.layout.bottom_sheet_dialog);
            bottomSheet.setCancelable(true);
            showContextMenuOptions(bottomSheet, hitTestResult);
            bottomSheet.show();
        }
    }

    /**
     * New tab URL for when new tab is created
     */

    public static String getNewTabUrl() {
        // Null until some new-tab action has set it.
        return newTabUrl;
    }

    /**
     * Checks if download manager is enabled
     */

    private static boolean isDownloadManagerEnabled(Context context) {
        // Reports whether the system downloads provider is switched on; the states not listed
        // below, such as DEFAULT and ENABLED, count as on.
        String packageName = "com.android.providers.downloads";
        int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
        boolean result;
        // Above Jelly Bean MR2, DISABLED_UNTIL_USED also counts as off; at or below it, only
        // DISABLED and DISABLED_USER do.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } else {
            result = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        }
        return result;
    }

    /**
     * Populates bottom sheet & adds appropriate OnClickListeners to buttons
     */

    private void showContextMenuOptions(final BottomSheetDialog bottomSheet, final HitTestResult hitTestResult) {

        // The sheet title shows the raw extra, which is a link or an image URL.
        TextView textView = bottomSheet.findViewById(R.id.bottomSheetTitle);
        textView.setText(hitTestResult.getExtra());
        LinearLayout linearLayout = bottomSheet.findViewById(R.id.bottomSheetLayout);

        // For an image inside a link, the extra is the image source, so the link actions must ask
        // WebView for the href.
        if (hitTestResult.getType() == HitTestResult.IMAGE_ANCHOR_TYPE ||
                hitTestResult.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            linearLayout.addView(LayoutInflater.from(getContext()).inflate(R.layout.img_result, null, false));

            final Button openNewTabButton = bottomSheet.findViewById(R.id.ir_openNewTab);
            final OnClickListener openNewTabListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // requestFocusNodeHref fills the message with the focused link's "url" and
                    // sends it to NewTabHandler, which opens the tab once the reply arrives. The
                    // handler is bound to the UI thread because it is made in a click callback.
                    Handler handler = new NewTabHandler(NestedWebView.this);
                    Message message = handler.obtainMessage();
                    requestFocusNodeHref(message);
                    bottomSheet.dismiss();
                }
            };
            openNewTabButton.setOnClickListener(openNewTabListener);

            Button copyLinkButton = bottomSheet.findViewById(R.id.ir_copyLink);
            final OnClickListener copyLinkListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The extra is the image source, so the link is asked of WebView, as for a new
                    // tab, and copied when its reply arrives.
                    Message message = new Handler() {
                        @Override
                        public void handleMessage(Message reply) {
                            String url = reply.getData().getString("url");
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData urlLink = ClipData.newPlainText(getContext().getResources().getString(R.string.link_copied), url);
                            clipboard.setPrimaryClip(urlLink);
                            Toast.makeText(v.getContext(), getResources().getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                        }
                    }.obtainMessage();
                    // The copy happens later, in handleMessage, not during this click.
                    requestFocusNodeHref(message);
                    bottomSheet.dismiss();
                }
            };
            copyLinkButton.setOnClickListener(copyLinkListener);

            Button imgNewTabButton = bottomSheet.findViewById(R.id.ir_imgNewTab);
            final OnClickListener newTabImageListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the image itself, using the extra as the new tab's URL.
                    setNewTabUrl(hitTestResult.getExtra());
                    MainActivity.companion.setNewTabRequested(true);
                    Intent intent = new Intent("FUN_EXTRA").putExtra("SentBroadcast", "CreateNewTab");
                    LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(intent);
                    bottomSheet.dismiss();
                }
            };
            imgNewTabButton.setOnClickListener(newTabImageListener);

            final Button saveImageButton = bottomSheet.findViewById(R.id.ir_saveImg);
            final OnClickListener saveImageListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The sheet closes first, whatever the outcome below.
                    bottomSheet.dismiss();
                    final String url = hitTestResult.getExtra();
                    // If the downloads provider is off, a dialog offers its settings screen
                    // instead.
                    if (isDownloadManagerEnabled(v.getContext())) {
                        try {
                            // From API 23, a missing storage permission triggers a runtime request
                            // and this tap downloads nothing, so the user has to tap again. Below
                            // 23 the download goes ahead.
                            if (!EasyPermissions.hasPermissions(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                EasyPermissions.requestPermissions((Activity) v.getContext(), getResources().getString(R.string.permission_request),
                                        1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The file name is guessed from the URL and its MIME type, so
                                // ".../cat.png" is saved as "cat.png" in the public Downloads
                                // folder.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, guessMimeType(url)));
                                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                dm.enqueue(request);
                                Toast.makeText(v.getContext(), getResources().getString(R.string.dl_img), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.d("Download Image: ", "" + e);
                            Toast.makeText(v.getContext(), getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setMessage(v.getContext().getResources().getString(R.string.download_manager_disabled))
                                .setCancelable(true)
                                .setPositiveButton(v.getContext().getResources().
                                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // Opens the downloads provider's app details; if no
                                            // activity handles that, the list of all apps is shown
                                            // instead.
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                                            v.getContext().startActivity(intent);
                                        } catch(ActivityNotFoundException e) {
                                            e.printStackTrace();
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            v.getContext().startActivity(intent);
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            };
            saveImageButton.setOnClickListener(saveImageListener);

            // Each icon shares its button's listener, so tapping either starts the same action.
            final ImageView openNewTabIcon = bottomSheet.findViewById(R.id.ir_openNewTabIcon);
            openNewTabIcon.setOnClickListener(openNewTabListener);

            final ImageView copyLinkIcon = bottomSheet.findViewById(R.id.ir_copyLinkIcon);
            copyLinkIcon.setOnClickListener(copyLinkListener);

            final ImageView imgNewTabIcon = bottomSheet.findViewById(R.id.ir_imgNewTabIcon);
            imgNewTabIcon.setOnClickListener(newTabImageListener);

            final ImageView saveImageIcon = bottomSheet.findViewById(R.id.ir_saveImgIcon);
            saveImageIcon.setOnClickListener(saveImageListener);

        } else if (hitTestResult.getType() == HitTestResult.IMAGE_TYPE) {

            // For a plain image the extra is the image URL itself, so no href request is needed.
            linearLayout.addView(LayoutInflater.from(getContext()).inflate(R.layout.it_result, null, false));

            // Same save flow as for an image link.
            Button saveImageButton = bottomSheet.findViewById(R.id.it_saveImg);
            OnClickListener saveImageListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    bottomSheet.dismiss();
                    final String url = hitTestResult.getExtra();
                    if (isDownloadManagerEnabled(v.getContext())) {
                        try {
                            if (!EasyPermissions.hasPermissions(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                EasyPermissions.requestPermissions((Activity) v.getContext(), getResources().getString(R.string.permission_request),
                                        1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, guessMimeType(url)));
                                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                dm.enqueue(request);
                                Toast.makeText(v.getContext(), getResources().getString(R.string.dl_img), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.d("Download Image: ", "" + e);
                            Toast.makeText(v.getContext(), getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setMessage(v.getContext().getResources().getString(R.string.download_manager_disabled))
                                .setCancelable(true)
                                .setPositiveButton(v.getContext().getResources().
                                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                                            v.getContext().startActivity(intent);
                                        } catch(ActivityNotFoundException e) {
                                            e.printStackTrace();
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            v.getContext().startActivity(intent);
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            };
            saveImageButton.setOnClickListener(saveImageListener);

            Button imgNewTabButton = bottomSheet.findViewById(R.id.it_imgNewTab);
            OnClickListener newTabImageListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewTabUrl(hitTestResult.getExtra());
                    MainActivity.companion.setNewTabRequested(true);
                    Intent intent = new Intent("FUN_EXTRA").putExtra("SentBroadcast", "CreateNewTab");
                    LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(intent);
                    bottomSheet.dismiss();
                }
            };
            imgNewTabButton.setOnClickListener(newTabImageListener);

            // Copies the image address straight from the extra.
            Button copyLinkButton = bottomSheet.findViewById(R.id.it_imgAddress);
            OnClickListener copyLinkListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = hitTestResult.getExtra();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData urlLink = ClipData.newPlainText(getContext().getResources().getString(R.string.link_copied), url);
                    clipboard.setPrimaryClip(urlLink);
                    Toast.makeText(v.getContext(), getResources().getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                    bottomSheet.dismiss();
                }
            };
            copyLinkButton.setOnClickListener(copyLinkListener);

            final ImageView saveImageIcon = bottomSheet.findViewById(R.id.it_saveImgIcon);
            saveImageIcon.setOnClickListener(saveImageListener);

            final ImageView imgNewTabIcon = bottomSheet.findViewById(R.id.it_imgNewTabIcon);
            imgNewTabIcon.setOnClickListener(newTabImageListener);

            final ImageView copyAddressIcon = bottomSheet.findViewById(R.id.it_copyAddressIcon);
            copyAddressIcon.setOnClickListener(copyLinkListener);

        } else if (hitTestResult.getType() == HitTestResult.ANCHOR_TYPE ||
                hitTestResult.getType() == HitTestResult.SRC_ANCHOR_TYPE) {

            // For a link the extra is the href.
            linearLayout.addView(LayoutInflater.from(getContext()).inflate(R.layout.a_result, null, false));

            Button openNewTabButton = bottomSheet.findViewById(R.id.a_openNewTab);
            final OnClickListener openNewTabListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab opens straight from the extra, with no focus-node request.
                    setNewTabUrl(hitTestResult.getExtra());
                    MainActivity.companion.setNewTabRequested(true);
                    Intent intent = new Intent("FUN_EXTRA").putExtra("SentBroadcast", "CreateNewTab");
                    LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(intent);
                    bottomSheet.dismiss();
                }
            };
            openNewTabButton.setOnClickListener(openNewTabListener);

            Button copyLinkButton = bottomSheet.findViewById(R.id.a_copyAddress);
            OnClickListener copyLinkListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = hitTestResult.getExtra();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData urlLink = ClipData.newPlainText(getContext().getResources().getString(R.string.link_copied), url);
                    clipboard.setPrimaryClip(urlLink);
                    Toast.makeText(v.getContext(), getResources().getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                    bottomSheet.dismiss();
                }
            };
            copyLinkButton.setOnClickListener(copyLinkListener);

            Button openLinkButton = bottomSheet.findViewById(R.id.a_openLink);
            OnClickListener openLinkListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the link in this same WebView, replacing the current page.
                    loadUrl(hitTestResult.getExtra());
                    bottomSheet.dismiss();
                }
            };
            openLinkButton.setOnClickListener(openLinkListener);

            final ImageView openNewTabIcon = bottomSheet.findViewById(R.id.a_openNewTabIcon);
            openNewTabIcon.setOnClickListener(openNewTabListener);

            final ImageView copyAddressIcon = bottomSheet.findViewById(R.id.a_copyAddressIcon);
            copyAddressIcon.setOnClickListener(copyLinkListener);

            final ImageView openLinkIcon = bottomSheet.findViewById(R.id.a_openLinkIcon);
            openLinkIcon.setOnClickListener(openLinkListener);
        }
    }

    /**
     * Guesses the MIME type from the URL's file extension
     */

    private static String guessMimeType(String url) {
        // Returns null when no MIME type is known for the extension; guessFileName then guesses
        // without one.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Handler used for opening the link of the focused node in a new tab
     */

    private static class NewTabHandler extends Handler {
        private final WeakReference<NestedWebView> webViewRef;
        public NewTabHandler(NestedWebView webview) {
            webViewRef = new WeakReference<>(webview);
        }
        @Override
        public void handleMessage(Message message) {
            NestedWebView refWebView = webViewRef.get();
            // A reply that arrives after the WebView is gone is dropped.
            if (refWebView != null) {

                String url = message.getData().getString("url");
                // A reply without a url opens no tab.
                if (url != null) {
                    setNewTabUrl(url);
                    MainActivity.companion.setNewTabRequested(true);
                    Intent intent = new Intent("FUN_EXTRA").putExtra("SentBroadcast", "CreateNewTab");
                    LocalBroadcastManager.getInstance(InheritApplication.getContext()).sendBroadcast(intent);
                }
            }
        }
    }
}
