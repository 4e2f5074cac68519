/*
 * Shows the user's wallet balance above a two-page pager, with withdraw at page 0 and transaction
 * history at page 1. Two text labels act as tabs and stay in sync with the pager. setUI runs on
 * every onResume and rebuilds the balance, the adapter and all the listeners, so the screen
 * reflects the profile as it is when it returns to the foreground. Event-bus handlers inherited
 * from the base class only receive events from onResume until onPause.
 */
package com.zennono.light.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zennono.light.R;
import com.zennono.light.fragment.TransactionsFragment;
import com.zennono.light.fragment.WithdrawFragment;

import de.greenrobot.event.EventBus;

public class AccountActivity extends BaseActivity {

    static final String TAG = "AccountActivity";

    SectionsPagerAdapter pagerAdapter;
    ViewPager mViewPager;

    TextView text_history, text_withdraw;

    boolean historystate = true;
    boolean withdrawstate = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered again after the unregister in onPause, also when no onStart came between.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        setUI();

    }


    @Override
    public void onPause() {
        super.onPause();

        // onResume registers this activity again, and BaseActivity.onStart checks isRegistered
        // first.
        EventBus.getDefault().unregister(this);
    }


    private void setUI() {

        long satoshi = 0;

        // A null wallet shows 0. A non-numeric wallet string makes Long.valueOf throw
        // NumberFormatException.
        if (user.profile.wallet != null)
             satoshi = Long.valueOf(user.profile.wallet);

        ((TextView) findViewById(R.id.text_amount))
                .setText(String.format(getResources().getString(R.string.amount_satoshi), satoshi));

        // A new adapter is created on every resume because setUI is called from onResume.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Labels are clicked: the label click moves the pager, which then calls back here.
                // The repeated setCurrentItem targets the page that is already current, so
                // ViewPager returns without selecting it again and no loop forms.
                if (position == 0) {
                    withdrawclick();
                } else {
                    historyclick();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        text_history = (TextView) findViewById(R.id.text_history);
        text_withdraw = (TextView) findViewById(R.id.text_withdraw);

        text_history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                historyclick();
            }
        });

        text_withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdrawclick();
            }
        });
        text_withdraw.requestFocus();

        findViewById(R.id.text_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto URI limits the matching apps to ones that handle
                // email addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@maker.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "My problem: ");
                startActivity(Intent.createChooser(emailIntent, "Send email to support"));
            }
        });


    }


    /**
     * Colours the withdraw label with the accent and history with white, then animates the pager
     * to page 0. historyclick does the reverse for page 1.
     */
    private void withdrawclick() {
        text_history.setTextColor(getResources().getColor(R.color.white));
        text_withdraw.setTextColor(getResources().getColor(R.color.accent_normal));

        mViewPager.setCurrentItem(0, true);
    }

    private void historyclick() {
        text_history.setTextColor(getResources().getColor(R.color.accent_normal));
        text_withdraw.setTextColor(getResources().getColor(R.color.white));

        mViewPager.setCurrentItem(1, true);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 would get an empty Fragment, but getCount keeps
            // positions to those two.
            Fragment fragment = new Fragment();
            switch (position) {
                case 0:
                    fragment = new WithdrawFragment();
                    break;

                case 1:
                    fragment = new TransactionsFragment();
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

}
