/*
 * Shows the user's referral share text and link, and shares the link through the system chooser
 * when its row is tapped. On resume, a link is requested from BranchHelper only when
 * Global.sharelink is still null. The BranchLinkCreated event then stores the link both in the
 * static url and in Global.sharelink, and shows it. The description is filled from the two global
 * prize values.
 */
package com.zennono.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.util.BranchHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;

import de.greenrobot.event.EventBus;

public class ReferralActivity extends BaseActivity {

    static final String TAG = "ReferralActivity";

    Api api;
    /**
     * Static and set only by the BranchLinkCreated handler; share sends this value.
     */
    static String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request is skipped once a link is cached globally; setUI then shows the cached link
        // right away.
        if(Global.sharelink == null) BranchHelper.getReferralLink(this);
        setUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Caching the link in Global.sharelink stops later resumes from requesting it again.
     */
    public void onEvent(Event.BranchLinkCreated item) {
        url = item.link;
        Global.sharelink = url;
        ((TextView)findViewById(R.id.text_link)).setText(url);
    }

    /**
     * The format string gets Global.referred_prize first and Global.referral_prize second.
     */
    private void setUI() {
        ((TextView)findViewById(R.id.text_desc)).setText(String.format(getResources()
                        .getString(R.string.refer_share_desc),
                Global.referred_prize,
                Global.referral_prize));

        if(Global.sharelink != null) {
            ((TextView)findViewById(R.id.text_link)).setText(Global.sharelink);
        }

        findViewById(R.id.rl_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Shares url, which comes from the BranchLinkCreated event rather than from the text shown
        // in the view.
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.refer_share_link)));
        MixpanelHelper.hit(this, MixpanelHelper.REFER_SHARE_LINK, null);
    }

}
