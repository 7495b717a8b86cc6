/*
 * Logs the user out through an asynchronous network call and reports the result to a handler that
 * newInstance stores in a static field. performLogout reads the saved auth token, sends the logout
 * request, and maps the reply to success or to one of three error codes. On success it sends a
 * local stop-tracking broadcast and wipes all SDK preferences. It then removes the fragment tagged
 * fragment-dashboard from the host activity and calls onSuccess.
 */
package com.ralvevan.assistplussdk.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.assistplussdk.AssistPlusError;
import com.ralvevan.assistplussdk.AssistPlusManager;
import com.ralvevan.assistplussdk.AssistPlusResponseHandler;
import com.ralvevan.assistplussdk.api.APIClient;
import com.ralvevan.assistplussdk.api.APIInterface;
import com.ralvevan.assistplussdk.utility.AssistPlusPreference;
import com.ralvevan.assistplussdk.utility.Utilities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("SetJavaScriptEnabled")
public class LogoutFragment extends Fragment {
    private static final String TAG = "WebViewFragment";
    /**
     * Static, so every LogoutFragment shares one handler, and each newInstance call replaces it
     * for all instances.
     */
    private static AssistPlusResponseHandler<String> mHandler;

    public static LogoutFragment newInstance(AssistPlusResponseHandler<String> handler) {
        mHandler = handler;
        return new LogoutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance across activity recreation instead of building a new one.
        setRetainInstance(true);
    }

    public void performLogout() {
        // A missing or empty token fails at once with UNAUTHORIZED_ACCESS, and no request is sent.
        String authToken = AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, null);
        if (authToken == null || authToken.isEmpty()) {
            sendFailureCallback(AssistPlusError.UNAUTHORIZED_ACCESS);
            return;
        }

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        // performLogout returns at once; the outcome arrives later in onResponse or onFailure.
        apiInterface.doLogout(authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // reported as SDK_INTERNAL_ERROR.
                if (response.code() == 200) {
                    sendSuccessCallback();
                    return;
                }
                sendFailureCallback(AssistPlusError.SDK_INTERNAL_ERROR);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is split by current connectivity: no active connection gives
                // NO_INTERNET, anything else gives SDK_INTERNAL_ERROR.
                t.printStackTrace();
                // The SDK's context, so a fragment detached meanwhile still gets its answer.
                if (!Utilities.isOnline(AssistPlusManager.sdkContext)) {
                    sendFailureCallback(AssistPlusError.NO_INTERNET);
                    return;
                }

                sendFailureCallback(AssistPlusError.SDK_INTERNAL_ERROR);
            }
        });
    }

    private void sendSuccessCallback() {
        Intent intent = new Intent();
        // The broadcast goes out even when no handler is set; only the steps below depend on the
        // handler.
        intent.setAction("com.ralvevan.assistplussdk.action.STOP_TRACKING");
        LocalBroadcastManager.getInstance(AssistPlusManager.sdkContext).sendBroadcast(intent);

        if (mHandler != null) {
            // Clears every stored SDK value, not only the token, so a later performLogout finds no
            // token and fails as unauthorized.
            AssistPlusPreference.clearPreference();

            // If the fragment is detached, getActivity() is null; that exception, or any commit
            // error, is caught and printed, so onSuccess still runs.
            try {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                Fragment currentFragment = getActivity().getFragmentManager().findFragmentByTag("fragment-dashboard");
                if (currentFragment != null) {
                    ft.remove(currentFragment);
                }
                // Commits even when no dashboard fragment was found, as an empty transaction.
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mHandler.onSuccess("success");
        }
    }

    private void sendFailureCallback(AssistPlusError error) {
        if (mHandler != null) {
            mHandler.onFailure(error);
        }
    }
}
