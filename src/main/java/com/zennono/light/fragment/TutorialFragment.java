/*
 * Shows the tutorial screen as a set of tappable rows that route the user elsewhere. Deposit and
 * play both switch the host MainActivity to tab 1. Withdraw opens AccountActivity, and referral
 * opens ReferralActivity. The "what is bitcoin" text opens an explanatory web page through an
 * ACTION_VIEW intent. The casts mean this fragment works only when hosted in MainActivity.
 */
package com.zennono.light.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennono.light.R;
import com.zennono.light.activity.AccountActivity;
import com.zennono.light.activity.MainActivity;
import com.zennono.light.activity.ReferralActivity;

public class TutorialFragment extends Fragment{


    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        // Deposit goes to the same tab as play.
        rootView.findViewById(R.id.rl_deposit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).setTab(1);

            }
        });
        rootView.findViewById(R.id.rl_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);

            }
        });
        rootView.findViewById(R.id.rl_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).setTab(1);
            }
        });
        rootView.findViewById(R.id.rl_referral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ReferralActivity.class);
                startActivity(intent);

            }
        });


        // Hands a fixed URL to whichever app handles ACTION_VIEW, normally the browser.
        rootView.findViewById(R.id.text_whatisbitcoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = "http://www.coindesk.com/information/what-is-bitcoin/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });


        return rootView;
    }
}
