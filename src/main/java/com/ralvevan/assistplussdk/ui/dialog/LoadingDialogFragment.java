/*
 * A frameless, full-window loading dialog styled with the host activity's theme and a
 * semi-transparent background, always shown under one fixed tag.
 */
package com.ralvevan.assistplussdk.ui.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.ralvevan.assistplussdk.R;
import com.ralvevan.assistplussdk.utility.Utilities;

public class LoadingDialogFragment extends DialogFragment {
    public static final String TAG = "LoadingDialogFragment";

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the dialog window's background with the semi_transparent color before the
        // layout is inflated.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.semi_transparent)));
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read by reflection and falls back to a Holo light fullscreen theme when
        // that lookup fails.
        int theme = Utilities.getCurrentActivityTheme(getActivity());
        setStyle(DialogFragment.STYLE_NO_FRAME, theme);
        // Keeps this instance across activity recreation, so the same dialog object can still be
        // dismissed afterwards.
        setRetainInstance(true);
    }

    public void show(FragmentManager fragmentManager) {
        // Every instance is added under this same tag.
        super.show(fragmentManager, TAG);
    }
}
