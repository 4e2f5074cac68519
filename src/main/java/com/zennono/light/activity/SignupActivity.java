/*
 * Handles account sign-up in a chain of EventBus events. A tap checks that email, password and
 * nick are not empty, then asks the Api whether the nick is taken. If it is free, UserManager
 * signs the user up, and success writes the wallet and email under the new user, logs to Mixpanel,
 * and opens StartActivity. A launching intent marked as a referral shows a welcome panel with the
 * referrer's nick and avatar, and after sign-up rewards both users. Events are received only
 * between onResume and onPause.
 */
package com.zennono.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.util.AWSHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

public class SignupActivity extends Activity {

    static final String TAG = "SignupActivity";

    Api api;

    @Bind(R.id.loading) RelativeLayout loading;
    @Bind(R.id.text_loading) TextView text_loading;

    Button button_action;
    EditText edit_email, edit_pass, edit_nick;

    RelativeLayout rl_welcome;
    RoundedImageView image_welcome;
    TextView text_welcome;

    /**
     * These values are filled by checkReferral from the launching intent; id is the referrer's id.
     */
    boolean referral = false;
    String nick = "", id = "", avatar = "";
    long referral_prize = 0, referred_prize = 0;

    private String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        ButterKnife.bind(this);

        api = Api.init();

        setUI();
        checkReferral();
        // Runs after ButterKnife.bind and looks up the same two views again; signupWithPassword
        // and UserNickAvailable change the text later.
        loadingDialogInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    // CREATING ACCOUNT SUCCESS
    public void onEvent(Event.UserSigninSuccess event) {
        // Called when the account has been created. The new user's id is used for the placeholder
        // avatar, the Firebase writes, the Mixpanel alias and the referral reward.
        userid = event.id;

        api.setRandomPlaceholder(getBaseContext(), userid);
        // The wallet starts as the string "0", not as a number.
        api.fb_users.child(userid).child("wallet").setValue(String.valueOf(0));
        api.fb_users.child(userid).child("email").setValue(edit_email.getText().toString());
        Toast.makeText(this, "Account created.", Toast.LENGTH_SHORT).show();

        Util.addEmailToMailchimpList(this, edit_email.getText().toString());
        MixpanelHelper.alias(this, userid);
        MixpanelHelper.user(this, MixpanelHelper.USER_SIGNUP);

        loading.setVisibility(View.GONE);
        // The activity is finished before StartActivity opens. Global.firsttime is set so that
        // MainActivity's onResume shows the first-time dialog.
        this.finish();
        Intent i = new Intent(this, StartActivity.class);
        i.putExtra("referral", referral);
        startActivity(i);
        Global.firsttime = true;
        // refReward gets the new user's id, the referrer's id, and both prizes.
        if(referral) {
            api.refReward(userid, id, referral_prize, referred_prize);
        }
    }

    // CREATING ACCOUNT FAIL
    public void onEvent(Event.UserSigninFail event){
        failure();
    }

    // NICK AVAILABLE
    public void onEvent(Event.UserNickAvailable event) {
        text_loading.setText("Creating account...");
        UserManager.getInstance().signup(edit_email.getText().toString(),
                edit_pass.getText().toString(),
                edit_nick.getText().toString());
    }

    // NICK TAKEN
    public void onEvent(Event.UserNickTaken event) {
        loading.setVisibility(View.GONE);
        button_action.setEnabled(true);

        Toast.makeText(this, "This nick is already taken", Toast.LENGTH_SHORT).show();
    }

    // USER INFO RECEIVED
    public void onEvent(Event.UserGetSuccess event) {
        // With an id, the avatar is loaded from the AWS S3 link formatted with that id; without
        // one, the placeholder drawable is shown.
        if(event.user.id != null) {
            Picasso.with(this).load(String.format(AWSHelper.AWS_S3_LINK_AVATAR, event.user.id)).into(image_welcome);
        } else {
            image_welcome.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
        }
    }

    public void signupWithPassword() {
        // The button is disabled before checking the fields. For example, an empty nick enables it
        // again, with no overlay and no request.
        text_loading.setText("Checking nick availability...");
        button_action.setEnabled(false);

        if(!edit_pass.getText().toString().isEmpty() &&
                !edit_email.getText().toString().isEmpty() &&
                !edit_nick.getText().toString().isEmpty()) {
            loading.setVisibility(View.VISIBLE);

            api.isNickTaken(edit_nick.getText().toString());
        } else {
            button_action.setEnabled(true);
        }
    }

    private void loadingDialogInit() {
        loading = (RelativeLayout) findViewById(R.id.loading);
        text_loading = (TextView) findViewById(R.id.text_loading);
        text_loading.setText("Creating account...");
    }

    private void setUI() {
        edit_email = (EditText) findViewById(R.id.edit_email);
        edit_pass = (EditText) findViewById(R.id.edit_pass);
        edit_nick = (EditText) findViewById(R.id.edit_nick);
        button_action = (Button) findViewById(R.id.button_action);

        button_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupWithPassword();
            }
        });

        text_welcome = (TextView) findViewById(R.id.text_welcome);
        image_welcome = (RoundedImageView) findViewById(R.id.image_welcome);
        rl_welcome = (RelativeLayout) findViewById(R.id.rl_welcome);
    }

    /**
     * Resets the overlay and button as a taken nick does, so the user can submit again.
     */
    private void failure() {
        Log.d(TAG, "Signin fail");
        Toast.makeText(this, "Signup fail, try again.", Toast.LENGTH_SHORT).show();
        loading.setVisibility(View.GONE);
        button_action.setEnabled(true);
    }

    private void checkReferral() {
        Intent i = getIntent();

        // Only intents with referral set to true fill these values. A missing prize extra falls
        // back to the matching Global prize.
        if(i.getBooleanExtra("referral", false)) {
            referral = true;

            nick = i.getStringExtra("nick");
            id = i.getStringExtra("id");
            referred_prize = i.getLongExtra("referred_prize", Global.referred_prize);
            referral_prize = i.getLongExtra("referral_prize", Global.referral_prize);

            showReferralScreen();
            // Its UserGetSuccess reply sets the welcome avatar.
            getUser(id);

        }
    }

    private void showReferralScreen() {
        rl_welcome.setVisibility(View.VISIBLE);
        // welcoming_screen_desc is formatted with the referrer's nick and then the referred prize.
        text_welcome.setText(String.format(getString(R.string.welcoming_screen_desc),
                nick, referred_prize));
    }

    private void getUser(String id) {
        api.getUser(id);
    }

}
