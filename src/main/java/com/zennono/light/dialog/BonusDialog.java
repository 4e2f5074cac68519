/*
 * Shows the launch bonus once and takes it out of the shared global, so only one freshly created
 * dialog ever sees a non-zero amount. onCreate moves the amount from Global into the bonus field,
 * and onSaveInstanceState carries it through recreation. onCreateView formats the amount into the
 * text and makes OK dismiss.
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
 * Tells the launch bonus (Global.launch_bonus, satoshi). Shown by MainActivity when the config
 * arrives with a bonus.
 */
public class BonusDialog extends DialogFragment {

    private View rootView;

    /**
     * Amount in satoshi. It is 0 if the global had already been cleared when this dialog was first
     * created.
     */
    long bonus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        // Shown once: the global is reset, so a recreated dialog keeps the amount in its state.
        if (savedInstanceState != null) {
            bonus = savedInstanceState.getLong("bonus");
        } else {
            // Read, then zeroed. A second fresh dialog would show 0.
            bonus = Global.launch_bonus;
            Global.launch_bonus = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putLong("bonus", bonus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_bonus, container, false);

        // Full width, content height; the window exists by now because the dialog is created
        // before its view.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) rootView.findViewById(R.id.text_desc)).setText(getString(R.string.dialog_bonus_text, bonus));

        rootView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

}
