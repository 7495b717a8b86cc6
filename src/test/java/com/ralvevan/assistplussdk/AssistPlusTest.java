/*
 * Drives the AssistPlus login, forgot-password, logout and dashboard screens, and the signed
 * initialization calls, through Robolectric against the shared stub server. Every test records
 * callback outcomes as "success:..." or "failure:..." strings in results, and the STOP_TRACKING
 * broadcasts in broadcasts. It then polls with idleUntil, because the answers arrive
 * asynchronously. The helper offline() moves the API base URL, and the @After method puts it back,
 * so the order matters: a test that goes offline leaves the next test pointed at the stub only
 * because of that restore.
 */
package com.ralvevan.assistplussdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.assistplussdk.api.APIClient;
import com.ralvevan.assistplussdk.api.APIInterface;
import com.ralvevan.assistplussdk.data.APInitialization;
import com.ralvevan.assistplussdk.data.LoginRequest;
import com.ralvevan.assistplussdk.data.TrackableInitResponse;
import com.ralvevan.assistplussdk.provider.InitializationDataProvider;
import com.ralvevan.assistplussdk.ui.ForgotPasswordFragment;
import com.ralvevan.assistplussdk.ui.LoginFragment;
import com.ralvevan.assistplussdk.ui.LogoutFragment;
import com.ralvevan.assistplussdk.ui.WebViewFragment;
import com.ralvevan.assistplussdk.ui.dialog.LoadingDialogFragment;
import com.ralvevan.assistplussdk.utility.AssistPlusPreference;
import com.ralvevan.beaconplusbasesdk.SdkTestSupport;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The AssistPlus screens in an AppCompat-themed activity, and the signed init calls,
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistPlusTest extends SdkTestSupport {

    /**
     * An app screen: MessageDialogFragment's AlertDialog needs an AppCompat theme.
     */
    public static class HostActivity extends Activity {
        /**
         * The theme must be set before super.onCreate, or the activity's decor is built without
         * it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * The host that every dialog and fragment in a test is shown in.
     */
    private Activity activity;
    /**
     * Copy-on-write lists let callbacks and broadcast receivers append while idleUntil reads them
     * from the test thread.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    /**
     * Builds a handler that turns each outcome into a string. A successful response whose toString
     * is "success" becomes "success:success", and an error becomes "failure:" followed by its
     * name, such as "failure:UNAUTHORIZED_ACCESS".
     */
    private <T> AssistPlusResponseHandler<T> handler() {
        return new AssistPlusResponseHandler<T>() {
            @Override
            public void onSuccess(T response) {
                results.add("success:" + response);
            }

            @Override
            public void onFailure(AssistPlusError error) {
                results.add("failure:" + error);
            }
        };
    }

    /**
     * Initializes the manager with the test application before any screen is built. It also
     * listens on the local broadcast manager for STOP_TRACKING, which logout and the dashboard's
     * logout link are expected to send.
     */
    @Before
    public void startAssistPlus() {
        AssistPlusManager.init(app);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.ralvevan.assistplussdk.action.STOP_TRACKING"));
    }

    /**
     * Restores the stub's base URL, which offline() overrides for the rest of the process through
     * a system property.
     */
    @After
    public void restoreApiUrl() {
        System.setProperty(APIClient.BASE_URL_PROPERTY, stub.baseUrl());
    }

    /**
     * Sends requests to an unreachable local address and removes the active network. Connectivity
     * checks then see no network, and any request that is still sent cannot reach the stub.
     */
    private void offline() {
        System.setProperty(APIClient.BASE_URL_PROPERTY, "http://127.0.0.1:9/");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * The dialog's view exists only after its transaction has run on the main looper, so this
     * waits for it rather than returning at once.
     */
    private DialogFragment show(DialogFragment dialog, String tag) {
        dialog.show(activity.getFragmentManager(), tag);
        idleUntil(tag + " shown", () -> dialog.getView() != null);
        return dialog;
    }

    private void type(Fragment fragment, int field, String text) {
        ((EditText) fragment.getView().findViewById(field)).setText(text);
    }

    /**
     * A tap, then the transactions and the first frame it causes, as on a screen.
     */
    private void click(Fragment fragment, int view) {
        // Idling the main looper afterwards runs the handlers, the fragment transactions and the
        // validation that the click posted.
        fragment.getView().findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pending transactions are executed first, so a fragment that was just added or removed is
     * already reflected in the lookup.
     */
    private Fragment fragment(String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Waits for the message dialog, takes its text from the "messageKey" argument and dismisses
     * it. The removal is executed at once, so a later awaitMessage cannot find the old dialog
     * again.
     */
    private String awaitMessage() {
        idleUntil("message dialog", () -> fragment("MessageDialogFragment") != null);
        DialogFragment message = (DialogFragment) fragment("MessageDialogFragment");
        String text = message.getArguments().getString("messageKey");
        message.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        return text;
    }

    /**
     * Sends the dialog's request, then closes the dialog before the answer comes.
     */
    private void sendThenClose(DialogFragment dialog, int button) {
        // The request is already sent when the dialog goes away, so the answer arrives at a
        // detached fragment. The wait ends when the loading dialog has been removed, which shows
        // that the answer was handled.
        dialog.getView().findViewById(button).performClick();
        dialog.dismiss();
        idleUntil("answer to the closed dialog handled", () -> fragment(LoadingDialogFragment.TAG) == null);
    }

    /**
     * Logs in by calling the API synchronously rather than through the screen, and stores the
     * token the way the SDK does. The logout and dashboard screens then find a session.
     */
    private String login() throws Exception {
        String token = APIClient.getClient().create(APIInterface.class)
                .doLogin(new LoginRequest("demo@example.com", "demo-password")).execute().body().getAuthToken();
        AssistPlusPreference.setPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, token);
        return token;
    }

    @Test
    public void loginValidatesShowsFailuresOpensForgotPasswordAndStoresTheSession() {
        DialogFragment login = show(LoginFragment.newInstance(handler()), "login");
        // With an invalid email and an empty password, both fields show an error and no loading
        // dialog appears, so no request was sent.
        type(login, R.id.edtEmail, "not-an-email");
        click(login, R.id.btnLogin);
        EditText email = login.getView().findViewById(R.id.edtEmail);
        EditText password = login.getView().findViewById(R.id.edtPassword);
        assertEquals(activity.getString(R.string.txt_invalid_email), String.valueOf(email.getError()));
        assertEquals(activity.getString(R.string.txt_invalid_password), String.valueOf(password.getError()));
        assertNull(fragment(LoadingDialogFragment.TAG));

        // A well-formed but wrong login reaches the server, and its refusal is shown as the
        // invalid email or password message.
        type(login, R.id.edtEmail, "demo@example.com");
        type(login, R.id.edtPassword, "wrong-password");
        click(login, R.id.btnLogin);
        assertEquals(activity.getString(R.string.msg_invalid_email_password), awaitMessage());
        // The same refusal is shown rather than a field error, which shows that the four-letter
        // domain passes local validation.
        type(login, R.id.edtEmail, "demo@example.info"); // a top-level domain of four letters
        click(login, R.id.btnLogin);
        assertEquals(activity.getString(R.string.msg_invalid_email_password), awaitMessage());

        type(login, R.id.edtEmail, "demo@example.com");
        // The forgot-password link opens its dialog under the tag "fragment-forgot-password".
        click(login, R.id.txtForgotPassword);
        assertNotNull(fragment("fragment-forgot-password"));

        // A correct login reports "success:success" and stores both the token and the raw login
        // response, which contains "authToken".
        type(login, R.id.edtPassword, "demo-password");
        click(login, R.id.btnLogin);
        idleUntil("login success", () -> results.contains("success:success"));
        assertTrue(AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, "").length() > 0);
        assertTrue(AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_LOGIN_RESPONSE, "").contains("authToken"));
    }

    @Test
    public void loginWithoutNetworkSaysSo() {
        DialogFragment login = show(LoginFragment.newInstance(handler()), "login");
        // The network goes away after the dialog is shown, so the next login attempt gets the
        // no-network message.
        offline();
        type(login, R.id.edtEmail, "demo@example.com");
        type(login, R.id.edtPassword, "demo-password");
        click(login, R.id.btnLogin);
        assertEquals(activity.getString(R.string.msg_no_network), awaitMessage());

        // A second attempt, closed before the answer, must not show a message over a dialog that
        // is gone.
        sendThenClose(login, R.id.btnLogin);
        assertNull(fragment("MessageDialogFragment"));
    }

    @Test
    public void forgotPasswordValidatesAndReportsTheServerAnswer() {
        DialogFragment forgot = show(ForgotPasswordFragment.newInstance(), "forgot");
        // "bad" fails local validation, so only the field error appears and no request is made.
        type(forgot, R.id.edtEmail, "bad");
        click(forgot, R.id.btnSend);
        assertEquals(activity.getString(R.string.txt_invalid_email),
                String.valueOf(((EditText) forgot.getView().findViewById(R.id.edtEmail)).getError()));

        // The server's answer text is shown as it is, and the dialog stays open after a refusal.
        type(forgot, R.id.edtEmail, "nobody@example.info");
        click(forgot, R.id.btnSend);
        assertEquals("Account not exists or active", awaitMessage());
        assertNotNull(fragment("forgot"));

        // On success the message is shown and the forgot-password dialog closes itself.
        type(forgot, R.id.edtEmail, "demo@example.com");
        click(forgot, R.id.btnSend);
        assertEquals("Email sent successfully", awaitMessage());
        idleUntil("forgot-password dialog closed with the message", () -> fragment("forgot") == null);

        // A fresh dialog is closed offline before its answer comes, and no message may appear for
        // it.
        DialogFragment closed = show(ForgotPasswordFragment.newInstance(), "forgot");
        offline();
        type(closed, R.id.edtEmail, "demo@example.com");
        sendThenClose(closed, R.id.btnSend);
        assertNull(fragment("MessageDialogFragment"));
    }

    @Test
    public void logoutNeedsASessionThenEndsItEverywhere() throws Exception {
        LogoutFragment logout = LogoutFragment.newInstance(handler());
        // The placeholder fragment stands for the dashboard that a successful logout is expected
        // to remove.
        activity.getFragmentManager().beginTransaction().add(logout, "logout")
                .add(android.R.id.content, new Fragment(), "fragment-dashboard").commitNow();
        // With no stored token the failure is reported at once, without a request, so results can
        // be read with no idling.
        logout.performLogout();
        assertEquals("failure:UNAUTHORIZED_ACCESS", results.get(0));

        // After a real login, logout succeeds, broadcasts STOP_TRACKING, clears the token and
        // removes the dashboard fragment.
        String token = login();
        logout.performLogout();
        idleUntil("logout success", () -> results.contains("success:success"));
        idleUntil("stop tracking broadcast", () -> broadcasts.contains("com.ralvevan.assistplussdk.action.STOP_TRACKING"));
        assertNull(AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, null));
        assertNull(fragment("fragment-dashboard"));

        // The token of the ended session is stored again, and the server refuses it with
        // SDK_INTERNAL_ERROR.
        AssistPlusPreference.setPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, token); // the ended session
        logout.performLogout();
        idleUntil("stale token refused", () -> results.contains("failure:SDK_INTERNAL_ERROR"));

        // Offline, and with the fragment detached, the no-network failure still reaches the
        // handler.
        offline();
        activity.getFragmentManager().beginTransaction().remove(logout).commitNow(); // the answer finds it detached
        logout.performLogout();
        idleUntil("no network", () -> results.contains("failure:NO_INTERNET"));
    }

    @Test
    public void dashboardLoadsWithTheTokenReportsOnceAndLogsOutOnTheLogoutLink() throws Exception {
        // The dashboard loads its page with the stored token appended as authToken and shows the
        // loading dialog.
        String token = login();
        WebViewFragment dashboard = WebViewFragment.newInstance(handler());
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, dashboard, "fragment-dashboard").commitNow();
        WebView webView = dashboard.getView().findViewById(R.id.webViewContent);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("authToken=" + token));
        assertNotNull(fragment(LoadingDialogFragment.TAG));

        String url = shadowOf(webView).getLastLoadedUrl();
        // A proxy stands in for the request: getUrl returns the loaded URL, and every other call
        // returns TRUE, which makes the request count as a main-frame request.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE); // isForMainFrame
        // A main-frame connection error followed by onPageFinished must not report success.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrame, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals("a failed load is no success", List.of(), results);

        // onPageStarted begins a fresh load. The two finishes after it must add exactly one
        // success, as the dashboard reports each load only once.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null); // loaded again
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(List.of("success:success"), results);

        // The logout link is intercepted, returning true. It reports SESSION_EXPIRED as the second
        // result, broadcasts STOP_TRACKING, clears the token and removes the dashboard.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "assistplus://login"));
        assertEquals("failure:SESSION_EXPIRED", results.get(1));
        idleUntil("stop tracking broadcast", () -> broadcasts.contains("com.ralvevan.assistplussdk.action.STOP_TRACKING"));
        assertNull(AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_AUTH_TOKEN, null));
        assertNull(fragment("fragment-dashboard"));
    }

    @Test
    public void signedInitCallsReturnTheRegisteredDataOrRefuse() {
        InitializationDataProvider provider = new InitializationDataProvider();
        List<Object> answers = new CopyOnWriteArrayList<>();
        // The stub registers deployments 101 and 102 for these credentials, and the success
        // handler records the ids as a long array.
        provider.fetchInitializationDataFromServer("auth-demo", "auth-key-demo", new AssistPlusResponseHandler<APInitialization>() {
            @Override
            public void onSuccess(APInitialization response) {
                answers.add(response.getDeploymentIds());
            }

            @Override
            public void onFailure(AssistPlusError error) {
                answers.add(error);
            }
        });
        idleUntil("initSDK answer", () -> answers.size() == 1);
        assertArrayEquals(new long[]{101, 102}, (long[]) answers.get(0));

        // The trackable id that the stub returns for the reference starts with "TRK-".
        provider.initTrackable("ref-1", "auth-demo", "auth-key-demo", new AssistPlusResponseHandler<TrackableInitResponse>() {
            @Override
            public void onSuccess(TrackableInitResponse response) {
                answers.add(response.getTrackableId());
            }

            @Override
            public void onFailure(AssistPlusError error) {
                answers.add(error);
            }
        });
        idleUntil("initTrackable answer", () -> answers.size() == 2);
        assertTrue(String.valueOf(answers.get(1)).startsWith("TRK-"));

        // A wrong key is refused with UNAUTHORIZED_ACCESS.
        provider.fetchInitializationDataFromServer("auth-demo", "wrong-key", handler());
        idleUntil("refusal", () -> results.contains("failure:UNAUTHORIZED_ACCESS"));
    }
}
