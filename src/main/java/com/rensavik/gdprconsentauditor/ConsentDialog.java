/*
 * Shows a full-screen consent dialog with an accept button and a message whose two tagged links
 * open a legal page for the EULA or the privacy policy. Both views share one dialog: each helper
 * calls setContentView to swap the layout, then binds its own listeners again. Accepting stores a
 * personalized consent status and cancels the dialog. The back button, or the system back key
 * while a legal page is shown, returns to the main view.
 */
package com.rensavik.gdprconsentauditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Dialog constructs. Calling show() on this dialog displays a input request dialog.
 */

public class ConsentDialog extends Dialog {
    /**
     * Used for string resources and for the consent store.
     */
    private Context context;

    /**
     * Overrides the back stack if soft back button is pushed, returns to main content from more
     * content.
     */
    @Override
    public void onBackPressed() {
        // The WebView exists only in the legal layout, so back does nothing on the main view and
        // cannot close the dialog.
        WebView webView = findViewById(R.id.moreWebView);
        if (webView != null) {
            showMainContent();
        }
    }

    /**
     * Initialize class with context and inflate main layout for dialog.
     * @param context current activity's context.
     */
    public ConsentDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        // The constructor already shows the dialog, so callers need not call show().
        showMainContent();
    }

    /**
     * Inflate the main layout onto the existing dialog.
     */
    private void showMainContent() {
        // Replacing the content drops the old views, so the button, the links and their listeners
        // are set up again on every return here.
        setContentView(R.layout.layout_main);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Button acceptButton = findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                // cancel() rather than dismiss(), so a cancel listener set by the caller runs
                // after consent is stored.
                cancel();
            }
        });
        TextView mainMessage = findViewById(R.id.main_message);
        mainMessage.setMovementMethod(LinkMovementMethod.getInstance());
        LinkSpan eulaLink = new LinkSpan() {
            @Override
            public void onClick(View v) {
                showLegalContent(false);
            }
        };
        LinkSpan privacyLink = new LinkSpan() {
            @Override
            public void onClick(View v) {
                showLegalContent(true);
            }
        };
        // The tags are stripped and each span covers only the text between its pair; the formatter
        // throws if either pair is missing from the string.
        mainMessage.setText(LinkFormatter.formatTaggedSpans(
                context.getString(R.string.message),
                new LinkFormatter.TagSpec("<LINK1>", "</LINK1>", eulaLink),
                new LinkFormatter.TagSpec("<LINK2>", "</LINK2>", privacyLink))
        );
        show();
    }

    /**
     * Inflate the legal content layout onto the existing dialog.
     * @param isPrivacy decides which content to load. (EULA or Privacy)
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showLegalContent(boolean isPrivacy) {
        hide();
        setContentView(R.layout.layout_more);
        TextView titleText = findViewById(R.id.toolbarTitle);
        // Kept final so the WebViewClient below can compare against it.
        final String pageUrl;
        if (isPrivacy) {
            titleText.setText(context.getResources().getString(R.string.privacy));
            pageUrl = "https://www.app-publisher.example/browser/privacy/";
        } else {
            titleText.setText(context.getResources().getString(R.string.eula));
            pageUrl = "https://www.app-publisher.example/browser/eula/";
        }
        Button backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showMainContent();
            }
        });
        WebView moreWebView = findViewById(R.id.moreWebView);
        moreWebView.getSettings().setJavaScriptEnabled(true);
        moreWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // True cancels navigation to the page's own URL; any other link loads inside this
                // WebView.
                return request.getUrl().toString().equals(pageUrl);
            }

            // Same rule for platforms that call only the older string overload.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return url.equals(pageUrl);
            }
        });
        moreWebView.loadUrl(pageUrl);
        show();
    }
}
