/*
 * Shows a frameless dialog where the user enters an email address and asks the server to send a
 * password reset message. Pressing Send, or the done or custom IME action in the email field,
 * validates the address. A valid address triggers resetPassword while a loading dialog is shown.
 * The response closes the loading dialog and then shows a message dialog, and on success closing
 * that message also closes this fragment.
 */
package com.ralvevan.assistplussdk.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralvevan.assistplussdk.R;
import com.ralvevan.assistplussdk.api.APIClient;
import com.ralvevan.assistplussdk.api.APIInterface;
import com.ralvevan.assistplussdk.ui.dialog.LoadingDialogFragment;
import com.ralvevan.assistplussdk.ui.dialog.MessageDialogFragment;
import com.ralvevan.assistplussdk.utility.Utilities;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends DialogFragment {

    private static final String EMAIL_VALIDATION = "^\\w+([\\.-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,})+$";
    private EditText mEmailEdtTxt;
    private LoadingDialogFragment mLoadingFragment;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog frame and applies the theme that Utilities.getCurrentActivityTheme
        // returns for the host activity.
        setStyle(DialogFragment.STYLE_NO_FRAME, Utilities.getCurrentActivityTheme(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailEdtTxt = view.findViewById(R.id.edtEmail);
        final Button sendBtn = view.findViewById(R.id.btnSend);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before validation, so leading and trailing spaces never
                // reach the server.
                String email = mEmailEdtTxt.getEditableText().toString().trim();
                if (validateEmail(email))
                    sendResetPasswordRequest(email);
            }
        });

        mEmailEdtTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    // custom IME action id
                    case 101:
                    case EditorInfo.IME_ACTION_DONE:
                        // callOnClick reuses the button's validation and request path. Returning
                        // false below leaves the event unconsumed, so the editor's own handling
                        // still runs.
                        sendBtn.callOnClick();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * When the address is empty or fails EMAIL_VALIDATION, sets an error on the field, moves focus
     * to it and returns false, so no request is sent.
     */
    private boolean validateEmail(String email) {
        if (TextUtils.isEmpty(email) || !email.matches(EMAIL_VALIDATION)) {
            mEmailEdtTxt.setError(getResources().getString(R.string.txt_invalid_email));
            mEmailEdtTxt.requestFocus();
            return false;
        }
        return true;
    }

    private void sendResetPasswordRequest(String email) {
        // Shown before the request is enqueued; both callbacks dismiss it first, even before the
        // isAdded check.
        showProgressDialog();

        HashMap<String, String> map = new HashMap<>();
        // The body map holds the single key email.
        map.put("email", email);

        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Call<ResponseBody> call = apiInterface.resetPassword(map);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                dismissProgressDialog();
                // A dialog closed before the answer has no screen left to show it on.
                if (!isAdded()) return;

                // 200 means the reset email was sent and 404 that no active account matches; every
                // other status gets the generic retry message.
                if (response.code() == 200) {
                    showSuccessMessage("Email sent successfully");

                } else if (response.code() == 404) {
                    showErrorMessages("Account not exists or active");

                } else {
                    showErrorMessages("Failed to sent Email. Please try again later.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();

                t.printStackTrace();
                if (!isAdded()) return;

                // A transport failure is reported as a connection problem only when
                // Utilities.isOnline says the device is offline; otherwise the generic message is
                // shown.
                if (!Utilities.isOnline(getActivity().getApplicationContext()))
                    showErrorMessages("Please check your network connection and try again");
                else
                    showErrorMessages("Failed to sent Email. Please try again later.");
            }
        });
    }

    private void showProgressDialog() {
        // The loading dialog is created once and reused for later sends.
        if (mLoadingFragment == null)
            mLoadingFragment = LoadingDialogFragment.newInstance();
        mLoadingFragment.show(getActivity().getFragmentManager());
    }

    private void dismissProgressDialog() {
        // Dismisses the loading dialog once it is added, drawn yet or not (getUserVisibleHint
        // defaults to true, as in LoginFragment), visible or hidden.
        if (mLoadingFragment != null && (mLoadingFragment.getUserVisibleHint() || mLoadingFragment.isVisible() || mLoadingFragment.isHidden())) {
            mLoadingFragment.dismiss();
        }

    }

    /**
     * Message dialogs are added to the activity's fragment manager rather than to one owned by
     * this dialog.
     */
    private void showErrorMessages(String title, String msg) {
        MessageDialogFragment.newInstance(title, msg).show(getActivity().getFragmentManager());
    }

    private void showErrorMessages(String msg) {
        showErrorMessages("Password Reset", msg);
    }

    /**
     * Closing the success message also dismisses this dialog. dismissAllowingStateLoss lets that
     * go through even after the activity has saved its state.
     */
    private void showSuccessMessage(String msg) {
        final MessageDialogFragment fragment = MessageDialogFragment.newInstance("Success", msg);
        fragment.setOnCloseCallback(new MessageDialogFragment.OnCloseCallback() {
            @Override
            public void onClose() {
                dismissAllowingStateLoss();
            }
        });
        fragment.show(getActivity().getFragmentManager());
    }

}
