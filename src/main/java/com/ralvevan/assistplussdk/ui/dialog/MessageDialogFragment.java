/*
 * An alert with a title, a message and an OK button, built from fragment arguments so that its
 * text survives recreation. An optional callback runs whenever the dialog is dismissed.
 */
package com.ralvevan.assistplussdk.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class MessageDialogFragment extends DialogFragment implements DialogInterface.OnDismissListener {

    private static final String TAG = "MessageDialogFragment";
    private static final String TITLE_KEY = "titleKey";
    private static final String MESSAGE_KEY = "messageKey";

    /**
     * Not saved in arguments, so after the system recreates the fragment this is null and
     * onDismiss calls nothing.
     */
    private OnCloseCallback mCallback;

    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString(TITLE_KEY, title);
        arguments.putString(MESSAGE_KEY, message);
        fragment.setArguments(arguments);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        // The OK button has a null listener, so it just dismisses the dialog, and that still
        // reaches onDismiss.
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(TITLE_KEY))
                .setMessage(arguments.getString(MESSAGE_KEY))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether from the OK button, the back key or a dismiss() call in
        // code.
        super.onDismiss(dialog);

        if (mCallback != null) {
            mCallback.onClose();
        }
    }

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }

    public void setOnCloseCallback(OnCloseCallback callback) {
        // Passing null removes the callback; only one callback is held at a time.
        mCallback = callback;
    }

    public interface OnCloseCallback {
        void onClose();
    }
}
