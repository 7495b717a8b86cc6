/*
 * Shows a frameless login dialog that checks the email and password locally, posts them to the
 * login endpoint and stores the session on success. A loading dialog covers the request, and the
 * response decides which message dialog to show. On success, the fragment saves the auth token and
 * the full response in AssistPlusPreference, notifies the static handler and closes itself. The
 * forgot-password link opens ForgotPasswordFragment as a separate dialog, and cancelling this
 * dialog is forwarded to a listener the host sets.
 */
package com.ralvevan.assistplussdk.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ralvevan.assistplussdk.AssistPlusError;
import com.ralvevan.assistplussdk.AssistPlusResponseHandler;
import com.ralvevan.assistplussdk.R;
import com.ralvevan.assistplussdk.api.APIClient;
import com.ralvevan.assistplussdk.api.APIInterface;
import com.ralvevan.assistplussdk.data.LoginRequest;
import com.ralvevan.assistplussdk.data.LoginResponse;
import com.ralvevan.assistplussdk.ui.dialog.LoadingDialogFragment;
import com.ralvevan.assistplussdk.ui.dialog.MessageDialogFragment;
import com.ralvevan.assistplussdk.utility.AssistPlusPreference;
import com.ralvevan.assistplussdk.utility.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends DialogFragment {

    private static final String EMAIL_VALIDATION = "^\\w+([\\.-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,})+$";
    private EditText mEmailEdtTxt;
    private EditText mPasswordEdtTxt;
    private LoadingDialogFragment mLoadingFragment;
    private DialogInterface.OnCancelListener mCancelListener;
    /**
     * Static, so one handler is shared by every LoginFragment; each newInstance call replaces it,
     * and it stays set after the dialog is gone.
     */
    private static AssistPlusResponseHandler<String> mHandler;

    /**
     * Stores the handler before creating the fragment. The handler is not put in an arguments
     * bundle, so only the static field carries it.
     */
    public static LoginFragment newInstance(AssistPlusResponseHandler<String> handler) {
        mHandler = handler;
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, Utilities.getCurrentActivityTheme(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailEdtTxt = view.findViewById(R.id.edtEmail);
        mPasswordEdtTxt = view.findViewById(R.id.edtPassword);
        final TextView forgotPasswordText = view.findViewById(R.id.txtForgotPassword);
        final Button loginBtn = view.findViewById(R.id.btnLogin);

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordView();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so a password made only of spaces counts as empty.
                String email = mEmailEdtTxt.getEditableText().toString().trim();
                String password = mPasswordEdtTxt.getEditableText().toString().trim();

                if (validateLoginInputs(email, password)) {
                    sendLoginRequest(email, password);
                }

            }
        });

        // Only the password field listens for IME actions. Done or id 101 submits through the
        // login button, and returning false leaves the event unconsumed.
        mPasswordEdtTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    // custom IME action id
                    case 101:
                    case EditorInfo.IME_ACTION_DONE:
                        loginBtn.callOnClick();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }


    /**
     * Runs both checks before returning, so both errors can show at once. The email check runs
     * second, so when both fail, focus ends on the email field. For example, an empty password and
     * the email x@y set both errors and return false.
     */
    private boolean validateLoginInputs(String email, String password) {
        boolean validation = true;
        if (TextUtils.isEmpty(password)) {
            mPasswordEdtTxt.setError(getString(R.string.txt_invalid_password));
            mPasswordEdtTxt.requestFocus();
            validation = false;
        }
        if (TextUtils.isEmpty(email) || !email.matches(EMAIL_VALIDATION)) {
            mEmailEdtTxt.setError(getString(R.string.txt_invalid_email));
            mEmailEdtTxt.requestFocus();
            validation = false;
        }
        return validation;
    }

    private void showForgotPasswordView() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Any dialog already under this tag is removed in the same transaction that shows the new
        // one, so repeated taps replace the dialog instead of stacking copies.
        Fragment prevFragment = getActivity().getFragmentManager().findFragmentByTag("fragment-forgot-password");
        if (prevFragment != null)
            ft.remove(prevFragment);
        ForgotPasswordFragment dialog = ForgotPasswordFragment.newInstance();
        dialog.show(ft, "fragment-forgot-password");
    }

    private void sendLoginRequest(String email, String password) {
        showProgressDialog();
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

        // LoginRequest adds its fixed client type to the trimmed email and password.
        Call<LoginResponse> call = apiInterface.doLogin(new LoginRequest(email, password));
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                dismissProgressDialog();
                // A dialog closed before the answer has no screen left to show it on.
                if (!isAdded()) return;

                // A 200 with an empty body counts as a failed login, and 401 means wrong
                // credentials; other statuses get the generic failure message.
                if (response.code() == 200) {
                    LoginResponse loginResponse = response.body();
                    if (loginResponse != null) {
                        Log.e("LOGIN_API", "Response :  " + loginResponse.toString());
                        // Saving is called before onSuccessAPIResponse, which dismisses this
                        // dialog.
                        saveLoginResponse(loginResponse);
                        onSuccessAPIResponse();
                    } else {
                        showErrorMessages(getString(R.string.msg_login_failed));
                    }

                } else if (response.code() == 401) {
                    showErrorMessages(getString(R.string.msg_invalid_email_password));
                } else {
                    showErrorMessages(getString(R.string.msg_login_failed));
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
                if (!isAdded()) return;
                // Transport failures are split by Utilities.isOnline: offline shows the no-network
                // message, and anything else shows the generic login failure.
                if (!Utilities.isOnline(getActivity().getApplicationContext())) {
                    showErrorMessages(getString(R.string.msg_no_network));
                } else {
                    showErrorMessages(getString(R.string.msg_login_failed));
                }
            }
        });
    }


    private void showProgressDialog() {
        if (mLoadingFragment == null)
            mLoadingFragment = LoadingDialogFragment.newInstance();
        mLoadingFragment.show(getActivity().getFragmentManager());
    }

    private void dismissProgressDialog() {
        // Uses the same condition as ForgotPasswordFragment, but dismissAllowingStateLoss lets the
        // dismissal go through even after the activity has saved its state.
        if (mLoadingFragment != null && (mLoadingFragment.getUserVisibleHint() || mLoadingFragment.isVisible() || mLoadingFragment.isHidden())) {
            mLoadingFragment.dismissAllowingStateLoss();
        }
    }

    private void showErrorMessages(String msg) {
        MessageDialogFragment.newInstance(getString(R.string.msg_login_failed_title), msg).show(getActivity().getFragmentManager());
    }

    /**
     * Passes the fixed string success to the handler, if one is set, and then closes this dialog
     * whether or not a handler exists.
     */
    private void onSuccessAPIResponse() {
        if (mHandler != null)
            mHandler.onSuccess("success");
        dismissAllowingStateLoss();
    }

    private void onFailureAPIResponse(AssistPlusError error) {
        if (mHandler != null)
            mHandler.onFailure(error);
    }

    private void saveLoginResponse(LoginResponse loginResponse) {
        // The session key holds only the auth token, while the full response is kept as Gson JSON
        // under a second key.
        AssistPlusPreference.setPreference("pref-key-session-active", loginResponse.getAuthToken());
        AssistPlusPreference.setPreference("pref-key-login-response", new Gson().toJson(loginResponse));
    }

    /**
     * The host sets this listener to learn of cancellation; onCancel forwards to it and does
     * nothing while it is null.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        mCancelListener = cancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null)
            mCancelListener.onCancel(dialog);
    }
}
