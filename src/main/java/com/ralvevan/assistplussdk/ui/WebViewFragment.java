/*
 * Shows the web dashboard in a WebView, loading a page addressed with the saved auth token while a
 * loading dialog covers the load. The WebViewClient hides the view while a page loads and shows it
 * when loading ends. It also tracks whether the main frame failed, so onSuccess fires at most once
 * per instance and only after a page that loaded. Navigating to a URL that contains the login
 * scheme is treated as an expired session: tracking stops by local broadcast, preferences are
 * wiped, the dashboard fragment is removed and the handler gets SESSION_EXPIRED.
 */
package com.ralvevan.assistplussdk.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.assistplussdk.AssistPlusError;
import com.ralvevan.assistplussdk.AssistPlusManager;
import com.ralvevan.assistplussdk.AssistPlusResponseHandler;
import com.ralvevan.assistplussdk.R;
import com.ralvevan.assistplussdk.ui.dialog.LoadingDialogFragment;
import com.ralvevan.assistplussdk.utility.AssistPlusPreference;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends Fragment {

    private static final String TAG = "WebViewFragment";
    /**
     * Matched as a substring anywhere in the URL, so any navigation whose URL contains it triggers
     * logoutUser.
     */
    private static final String LOGOUT_SCHEME = "assistplus://login";

    private WebView mWebView;
    private LoadingDialogFragment mLoadingFragment;
    /**
     * Set once and never reset, so the success callback fires at most once for this instance.
     */
    private boolean mbHasSendSuccessCallback = false;
    /**
     * Reset at each page start and set by a main-frame error, so it describes only the current
     * load.
     */
    private boolean mbPageLoadFailed = false;

    /**
     * Static and shared by every WebViewFragment; each newInstance call replaces it.
     */
    private static AssistPlusResponseHandler<String> mHandler;

    public static WebViewFragment newInstance(AssistPlusResponseHandler<String> handler) {
        mHandler = handler;
        return new WebViewFragment();
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e(TAG, "shouldOverrideUrlLoading : " + url);
            // Returning true stops the WebView from loading the URL; returning false lets it load
            // normally.
            if (url.contains(LOGOUT_SCHEME)) {
                logoutUser();
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page URL carries the auth token, so it is not logged
            Log.e(TAG, "onPageStarted");
            super.onPageStarted(view, url, favicon);

            // Stays hidden until onPageFinished, so a partly drawn page is not shown.
            mWebView.setVisibility(View.INVISIBLE);
            mbPageLoadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e(TAG, "onPageFinished");

            super.onPageFinished(view, url);
            dismissProgressDialog();
            mWebView.setVisibility(View.VISIBLE);

            // onPageFinished runs for every load, failed ones and redirects included; the flags
            // limit onSuccess to one call per fragment instance, for a page that loaded.
            if (!mbHasSendSuccessCallback && !mbPageLoadFailed) {
                mbHasSendSuccessCallback = true;
                mHandler.onSuccess("success");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            dismissProgressDialog();
            // Errors for sub-resources such as images or scripts leave the flag alone; only a
            // main-frame error marks the load as failed.
            if (request.isForMainFrame()) {
                mbPageLoadFailed = true;
            }
        }

        // Follows the same steps as LogoutFragment's success path, but reports SESSION_EXPIRED
        // through onFailure.
        private void logoutUser() {
            Intent intent = new Intent();
            intent.setAction("com.ralvevan.assistplussdk.action.STOP_TRACKING");
            LocalBroadcastManager.getInstance(AssistPlusManager.sdkContext).sendBroadcast(intent);

            if (mHandler != null) {
                AssistPlusPreference.clearPreference();
                try {
                    // A null getActivity() after detachment, or a commit error, is caught here, so
                    // the handler is still notified.
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    Fragment currentFragment = getActivity().getFragmentManager().findFragmentByTag("fragment-dashboard");
                    if (currentFragment != null) {
                        ft.remove(currentFragment);
                    }
                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mHandler.onFailure(AssistPlusError.SESSION_EXPIRED);
            }
        }

        private void dismissProgressDialog() {
            // Dismisses only when a dialog exists and it has a user-visible hint, is visible, or
            // is hidden; if all three are false, nothing is done.
            if (mLoadingFragment == null ||
                    (!mLoadingFragment.getUserVisibleHint()
                            && !mLoadingFragment.isVisible()
                            && !mLoadingFragment.isHidden())) {
                return;
            }

            // The state-loss variant avoids an IllegalStateException when page callbacks arrive
            // after the activity has saved its state.
            mLoadingFragment.dismissAllowingStateLoss();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = view.findViewById(R.id.webViewContent);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The WebView does not store form input for autofill.
        mWebView.getSettings().setSaveFormData(false);
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setDomStorageEnabled(true);

        String authToken = AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, null);
        // Without a saved token nothing loads, no dialog appears, and onSuccess is never called.
        if (authToken != null) {
            mWebView.loadUrl(String.format("https://app.example/apc-mobile/?authToken=%s", authToken));
            // loadUrl returns before loading starts, so the dialog is shown before onPageStarted
            // and onPageFinished run.
            showProgressDialog();
        }
    }

    private void showProgressDialog() {
        // One dialog instance is created per fragment and reused on later calls.
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingDialogFragment.newInstance();
        }

        mLoadingFragment.show(getActivity().getFragmentManager());
    }
}
