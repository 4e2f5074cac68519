/*
 * Lets the user send saved Bitcoin from the wallet to an address they enter. withdraw() runs its
 * checks in a fixed order: address present, address valid, no withdrawal yet today, amount
 * parseable, amount at least the minimum, balance known, balance sufficient. Each failed check
 * goes through fail(), which shows the reason, hides the progress bar, re-enables the button and
 * logs the reason to analytics. The fragment registers on EventBus while its view exists, so the
 * two onEvent handlers run only between onCreateView and onDestroyView.
 */
package com.zennono.light.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.util.Bitcoin.BitcoinValidate;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;

import de.greenrobot.event.EventBus;

/**
 * Withdrawal screen. It checks the address and the amount (in satoshi) locally, then hands off to
 * UserManager.withdraw. Completion arrives later as Event.UserWithdrawSuccess or Event.UserWithdrawFail.
 */
public class WithdrawFragment extends Fragment {

    View rootView;
    UserManager user;
    Api api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_withdraw, container, false);

        user = UserManager.getInstance();
        api = Api.init();

        setUI();

        // The guard stops the same instance from registering twice; EventBus throws an exception
        // if that happens.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters in step with the registration in onCreateView, so events that arrive after
        // the view is gone do not reach its handlers.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus 2 delivers events to methods named onEvent, matching on the parameter type, and
     * runs them on the thread that posted the event; these handlers update views directly.
     */
    public void onEvent(Event.UserWithdrawSuccess e) {
        // Rebinds the button and reloads the saved address into the address field.
        setUI();
        Toast.makeText(getActivity(), "Withdrawal disposition sent. Please wait for confirmation email.", Toast.LENGTH_SHORT).show();
        rootView.findViewById(R.id.text_withdraw).setEnabled(true);
        ((TextView) rootView.findViewById(R.id.edit_withdraw)).setText("");
        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    public void onEvent(Event.UserWithdrawFail e) {
        // A failure from the server resets the progress bar and button in the same way as a local
        // validation error.
        fail("Error, balance not changed. Please try again.");
    }


    private void setUI () {
        rootView.findViewById(R.id.button_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the keyboard through the address field's window so the toast that follows
                // can be seen.
                Util.hideKeyboard(getActivity(), (EditText) rootView.findViewById(R.id.edit_address));

                withdraw();
            }
        });

        ((EditText)rootView.findViewById(R.id.edit_address)).setText(user.getBitcoinAddress(getActivity()));
    }


    private void withdraw () {

        // The button is disabled before any check, so a double tap cannot start two requests;
        // every early return goes through fail(), which enables it again.
        rootView.findViewById(R.id.button_withdraw).setEnabled(false);
        rootView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);

        EditText edit_withdraw = (EditText) rootView.findViewById(R.id.edit_withdraw);
        EditText edit_address = (EditText) rootView.findViewById(R.id.edit_address);

        String address = edit_address.getText().toString();
        if (address.isEmpty()) {
            fail("Bitcoin address is empty!");
            return;
        }
        else {
            try {
                // A false result is turned into an exception so that both a false result and any
                // error thrown by the validator end in the same catch.
                if (!BitcoinValidate.isValid(address)) {
                    throw new Exception("Invalid characters");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                fail("Bitcoin address is invalid.");
                return;
            }
            // The address is saved as soon as it passes the check, even when a later amount check
            // fails.
            user.saveBitcoinAddress(address, getActivity());
        }

        String value = edit_withdraw.getText().toString();
        long lvalue = 0;

        String lastWithdraw = UserManager.getInstance().getWithdrawalTime(getActivity());
        // The limit is one withdrawal a day: the saved date string must differ from today's
        // string. A null value means no withdrawal has been recorded.
        if (lastWithdraw != null && lastWithdraw.equals(Util.currentDateToString())) {
            fail("You withdrawed once today, please wait until tomorrow! :)");
            return;
        }

        // An empty amount leaves lvalue at 0, which then fails the minimum check. Long.valueOf
        // rejects decimal input such as "0.5", which gives the satoshi hint.
        if (!value.isEmpty()) {
            try {
                lvalue = Long.valueOf(value);
            } catch (NumberFormatException e) {
                fail("Invalid number! Remember its in satoshi (not BTC).");
                return;
            }
        }

        // Checked in this order: the minimum first, then whether the wallet is known, then the
        // balance. For example, a wallet of "10000" with an amount of 12000 passes the first two
        // checks and fails the third.
        if (lvalue < Global.MIN_WITHDRAW)
            fail("Please withdraw at least 6000 satoshi.");
        else if (user.profile.wallet == null)
            fail("Error, balance not changed. Please try again.");
        else if (lvalue > Long.valueOf(user.profile.wallet))
            fail("You do not have enough bitcoins.");
        else {
            // On success the button is enabled again right away, but the progress bar stays
            // visible until UserWithdrawSuccess hides it. The day is recorded when the request is
            // sent, not when the server confirms it.
            user.withdraw(lvalue, address);
            MixpanelHelper.account(getActivity(), MixpanelHelper.ACCOUNT_WITHDRAW_CORRECT, String.valueOf(lvalue));
            rootView.findViewById(R.id.button_withdraw).setEnabled(true);
            user.saveWithdrawalTime(getActivity());
        }
    }


    /**
     * The single exit for failures; the reason text is both shown to the user and sent to
     * analytics.
     */
    private void fail (String why) {
        Toast.makeText(getActivity(), why, Toast.LENGTH_SHORT).show();
        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_withdraw).setEnabled(true);

        MixpanelHelper.account(getActivity(), MixpanelHelper.ACCOUNT_WITHDRAW_INCORRECT, why);
    }

}
