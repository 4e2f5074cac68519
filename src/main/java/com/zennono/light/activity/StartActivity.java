/*
 * Runs the launch and login screen. Each time it comes to the front, it registers for EventBus
 * events, shows the loading overlay and asks the Api whether this Android id is banned. The
 * IsUserBanned reply either shows a persistent ban dialog or leads to init, which blocks detected
 * game-killer tools and otherwise calls auth to try a saved-token login. The form offers email and
 * password login and the signup screen; a UserLoginSuccess event saves the token and replaces this
 * screen with MainActivity.
 */
package com.zennono.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.zennono.light.util.BranchHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import de.greenrobot.event.EventBus;

public class StartActivity
        extends AppCompatActivity
{
    static final String TAG = "StartActivity";

    @Bind(R.id.loading)
    RelativeLayout loading;

    @Bind(R.id.text_loading)
    TextView text_loading;

    /**
     * Read from the launch intent; when true, BranchHelper.init is skipped in onStart.
     */
    boolean referral = false;
    long bonus;
    Api api;
    UserManager user;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        ButterKnife.bind(this);

        loadingDialogInit();

        Button button_action = (Button) findViewById(R.id.button_action);

        button_action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loginWithPassword();
            }
        });

        findViewById(R.id.text_signup).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                signup();
            }
        });

        Intent intent = getIntent();
        bonus = intent.getLongExtra("bonus", 0);
        referral = intent.getBooleanExtra("referral", false);

        // Only a positive bonus overwrites Global.launch_bonus.
        if(bonus>0) Global.launch_bonus = bonus;

    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // Registered here and unregistered in onPause, so the login and ban events are handled
        // only while this screen is in front.
        EventBus.getDefault().register(this);
        user = UserManager.getInstance();
        api = Api.init();
        YoYo.with(Techniques.FadeInDown).duration(3000).playOn(findViewById(R.id.image_logo));
        loading.setVisibility(View.VISIBLE);
        // The whole start chain waits on this reply, delivered as IsUserBanned.
        api.isBanned(Util.getAndroidId(this));

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(!referral)
            BranchHelper.init(this);

    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Only replaces the stored intent; bonus and referral are read in onCreate.
        this.setIntent(intent);
    }

    public void onEvent(Event.UserLoginSuccess event)
    {

        Log.d(TAG, "Login success");
        user.saveToken(event.token, this);
        loading.setVisibility(View.GONE);
        startMain();
        MixpanelHelper.user(this,MixpanelHelper.USER_LOGIN);

        // Stops later subscribers in delivery order from also reacting to this login.
        EventBus.getDefault().cancelEventDelivery(event);
    }

    public void onEvent(Event.UserLoginFail event)
    {
        Log.d(TAG, "Login fail");
        Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show();
        loading.setVisibility(View.GONE);
    }

    public void onEvent(Event.UserLoggedOut event)
    {
        Log.d(TAG, "User logged out");
        // Overwrites the saved token with an empty string.
        user.saveToken("", this);
        MixpanelHelper.user(this,MixpanelHelper.USER_LOGOUT);
    }

    public void onEvent(Event.AuthStateChanged event)
    {
        user.setAuthenticatedUser(event.authData);
    }

    public void onEvent(Event.IsUserBanned event)
    {

        if (event.banned)
        {
            MixpanelHelper.hit(this,MixpanelHelper.USER_BANNED,null);
            Util.showPersistentDialog(this, R.string.banned_info, R.string.banned_title);
        }
        else
        {
            init();
        }

    }

    public void init()
    {

        if (Util.usingGamekillers(StartActivity.this))
        {
            MixpanelHelper.hit(this,MixpanelHelper.GAMEKILLER_DETECTED,null);
            Util.showPersistentDialog(this, R.string.gamekiller_info, R.string.gamekiller_title);
        }
        else auth();

    }

    public void auth()
    {

        api.addAuthListener();
        // When loginToken returns true, the overlay stays up with an authenticating label until a
        // login success or failure hides it; otherwise it is hidden so the form can be used.
        if (user.loginToken(StartActivity.this))
        {
            loading.setVisibility(View.VISIBLE);
            text_loading.setText("Authenticating...");
        }
        else loading.setVisibility(View.GONE);

    }

    public void signup()
    {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    public void loginWithPassword()
    {

        EditText edit_email = (EditText) findViewById(R.id.edit_email);
        EditText edit_pass = (EditText) findViewById(R.id.edit_pass);

        // An empty email or password does nothing, and the overlay stays hidden.
        if ((edit_email.getText().toString().isEmpty()) || (edit_pass.getText().toString().isEmpty()))
            return;

        loading.setVisibility(View.VISIBLE);
        user.loginEmail(edit_email.getText().toString(), edit_pass.getText().toString());

    }

    private void loadingDialogInit()
    {
        // Looks up the same two views ButterKnife bound in onCreate and sets the initial syncing
        // label.
        loading = (RelativeLayout) findViewById(R.id.loading);
        text_loading = (TextView) findViewById(R.id.text_loading);
        text_loading.setText("Syncing...");

    }

    private void startMain()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes this screen so going back from MainActivity does not return to the login
        // form.
        finish();
    }

    private void showBannedDialog()
    {
        Util.showPersistentDialog(this, R.string.banned_info, R.string.banned_title);
    }

}
