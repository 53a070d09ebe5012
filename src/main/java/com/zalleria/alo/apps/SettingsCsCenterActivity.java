/*
 * Shows a support web page inside a WebView with a progress bar, keeping link navigation inside
 * the view. onCreate configures the view for JavaScript, fit-to-width layout and no caching, loads
 * the page, and attaches clients that drive the progress bar. Back presses step through the
 * WebView history before closing the activity, and onDestroy releases the view.
 */
package com.zalleria.alo.apps;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.zalleria.alo.R;

public class SettingsCsCenterActivity extends SoftInputBaseActivity {

    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting_cs_center);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setElevation(0.0f);

        mProgressBar = findViewById(R.id.progressbar);

        mWebView = (WebView) findViewById(R.id.cs_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport zooms the page out so its full width fits
        // the screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // LOAD_NO_CACHE plus the history, form and cache clearing below means each opening of this
        // screen fetches the page fresh.
        mWebView.getSettings().setCacheMode(
                WebSettings.LOAD_NO_CACHE); //캐시 미사용
        mWebView.getSettings().setBlockNetworkImage(false); //이미지 사용
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.clearHistory(); //히스토리 삭제
        mWebView.clearFormData(); //폼 데이터 초기화
        mWebView.clearCache(true); // 캐시 삭제

        mWebView.loadUrl("https://support.example/");

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100 and feeds both the in-layout bar and the
                // activity's own window progress.
                mProgressBar.setProgress(newProgress);
                setProgress(newProgress);
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning false lets this WebView load the link itself, keeping navigation inside
            // it; the bar shows again for each link and hides in onPageFinished.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mProgressBar.setVisibility(View.VISIBLE);

                return false;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception during teardown is swallowed, so onDestroy always finishes.
        try {
            if (mWebView != null) {
                mWebView.clearCache(true);
                // Teardown order: detach the client so page callbacks stop reaching this finishing
                // activity, then blank the view (clearView below API 18, about:blank from 18 on),
                // then destroy it.
                mWebView.setWebViewClient(null);
                if (Build.VERSION.SDK_INT < 19) {
                    mWebView.freeMemory();
                }
                if (Build.VERSION.SDK_INT < 18) {
                    mWebView.clearView();
                } else {
                    mWebView.loadUrl("about:blank");
                }

                mWebView.destroy();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks pages visited inside the WebView; only when it has no history left does
        // the activity close.
        if( mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            finish();
        }
    }

}
