package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennono.light.R;

/**
 * Dialog that cannot be dismissed, shown by Util.showPersistentDialog with the "title" and "text"
 * arguments (banned device, game killer, ad blocker).
 */
public class PersistentDialog extends DialogFragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // No buttons either, so the dialog stays until the app is left.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_persistent, container, false);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) rootView.findViewById(R.id.text_title)).setText(getArguments().getString("title"));
        ((TextView) rootView.findViewById(R.id.text_desc)).setText(getArguments().getString("text"));

        return rootView;
    }

}
