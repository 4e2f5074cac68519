/*
 * Shows the current user's rank label, coloured by rating, and the rating as a whole number. Both
 * are read once from UserManager when the view is created, so the dialog does not follow later
 * rating changes. The rank text and its colour come from two Util helpers given the same value,
 * which keeps them consistent. OK dismisses.
 */
package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennono.light.R;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;

/**
 * The player's rank and rating, opened from the user-info row of OtherFragment.
 */
public class RankDialog extends DialogFragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_rank, container, false);

        // Full width and content height, set once the dialog's window exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A percentage out of 100, shown as a whole number like OtherFragment does.
        double rating = UserManager.getInstance().userRating;

        TextView text_rank = (TextView) rootView.findViewById(R.id.text_rank);
        text_rank.setText(Util.getRatingString(getActivity(), rating));
        // The same double feeds the label and the colour. The rating text after this truncates it
        // with an int cast, so 87.9 shows as 87.
        text_rank.setTextColor(Util.getRatingColor(getActivity(), rating));

        ((TextView) rootView.findViewById(R.id.text_rating)).setText(getString(R.string.dialog_rank_rating, (int) rating));

        // Only closes the dialog; nothing is saved.
        rootView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

}
