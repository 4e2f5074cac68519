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
 * Explains a multiplayer game and its prize, then hands over to UsersDialog to pick an opponent.
 * Opened by the multiplayer button of UsersFragment.
 */
public class MultiplayerDialog extends DialogFragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_multiplayer, container, false);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) rootView.findViewById(R.id.text_desc)).setText(getString(R.string.dialog_multiplayer_text, Global.prize_multiplayer));

        rootView.findViewById(R.id.button_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before dismissing, while this fragment is still attached to the activity.
                new UsersDialog().show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
                dismiss();
            }
        });

        return rootView;
    }

}
