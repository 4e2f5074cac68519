/*
 * Tells the user that a newer version exists. It formats Global.currentVersion into the text when
 * the view is created, so the version shown is the one held at that moment. OK dismisses without
 * further action.
 */
package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennono.light.Global;
import com.zennono.light.R;

/**
 * Tells that a newer version (Global.currentVersion from the config) exists. Shown by
 * MainActivity when Util.isUpdate().
 */
public class UpdateDialog extends DialogFragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_update, container, false);

        // Full width and content height, set once the dialog's window exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) rootView.findViewById(R.id.text_desc)).setText(getString(R.string.dialog_update_text, Global.currentVersion));

        rootView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; nothing else is triggered.
                dismiss();
            }
        });

        return rootView;
    }

}
