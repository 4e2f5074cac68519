/*
 * Welcome dialog with one OK button that dismisses it. It clears the shared first-time flag as
 * soon as the fragment is created, before the user has even seen it. The flag is therefore already
 * false if the activity resumes while the dialog is still open.
 */
package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennono.light.Global;
import com.zennono.light.R;

/**
 * Welcome shown by MainActivity after sign-up while Global.firsttime is set.
 */
public class FirsttimeDialog extends DialogFragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Shown once: MainActivity checks the flag on every resume.
        Global.firsttime = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_firsttime, container, false);

        // Full width and content height, set once the dialog's window exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        rootView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the flag was already cleared in onCreate.
                dismiss();
            }
        });

        return rootView;
    }

}
