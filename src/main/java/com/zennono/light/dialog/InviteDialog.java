package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

/**
 * Asks whether to invite the player "opponentid" (picked in UsersDialog), creates the game for
 * both and waits for the answer on the game's state.
 */
public class InviteDialog extends DialogFragment {

    static final String TAG = "InviteDialog";

    private View rootView;

    private UserManager user;
    private Api api;

    TextView text_nick, text_desc;
    Button button_yes, button_no;

    String opponentid;
    /** Set once the invitation is sent. */
    boolean invited = false;
    /** The new game's id, learnt from Event.UserGameStart after the invitation. */
    String gameid;
    boolean gameExisted = false;

    Firebase stateRef;
    ValueEventListener stateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Only the buttons answer, so a pending game is never left behind.
        setCancelable(false);

        user = UserManager.getInstance();
        api = Api.init();
        opponentid = getArguments().getString("opponentid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_invite, container, false);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setUI();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered until onDestroy, so the answer is not missed while the activity is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            api.getUser(opponentid);
        }
    }

    @Override
    public void onDestroy() {
        stopListening();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(Event.UserGetSuccess event) {
        // Broadcast: other screens ask for users too.
        if (event.user == null || !opponentid.equals(event.user.id)) return;

        text_nick.setText(event.user.nick);
    }

    /**
     * Api.monitorGame fires this once users/<me>/game holds the new game. MainActivity ignores it
     * while isStartingGame is set.
     */
    public void onEvent(Event.UserGameStart event) {
        if (!invited || gameid != null) return;

        gameid = event.gameid;
        button_no.setEnabled(true);
        listenGameState();
    }

    public void onEvent(Event.GameGetSuccess event) {
        if (gameid == null || event.game == null || !gameid.equals(event.game.id)) return;

        // Accepted: MainActivity opens GameActivity, whose end button clears isStartingGame.
        Event.GameStarted started = new Event.GameStarted();
        started.game = event.game;
        EventBus.getDefault().post(started);

        dismissAllowingStateLoss();
    }

    private void setUI() {

        text_nick = (TextView) rootView.findViewById(R.id.text_nick);
        text_desc = (TextView) rootView.findViewById(R.id.text_desc);
        button_yes = (Button) rootView.findViewById(R.id.button_yes);
        button_no = (Button) rootView.findViewById(R.id.button_no);

        text_desc.setText(getString(R.string.dialog_invite_text, Global.prize_multiplayer));

        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });

        button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

    }

    private void invite() {

        invited = true;
        // Keeps MainActivity from showing this user's own invitation back to him.
        user.isStartingGame = true;

        text_desc.setText(R.string.dialog_invite_waiting);
        button_yes.setVisibility(View.GONE);
        button_no.setText(R.string.dialog_cancel);
        // Enabled once the game id is known, as cancelling needs it.
        button_no.setEnabled(false);

        api.createGame(user.profile.id, opponentid, Global.prize_multiplayer);
    }

    private void cancel() {

        if (invited) {
            // Detached first, so the removal below is not taken for the opponent's answer.
            stopListening();
            api.cancelGame(gameid, user.profile.id, opponentid);
            user.isStartingGame = false;
        }

        EventBus.getDefault().post(new Event.GameCancel());
        dismiss();
    }

    private void listenGameState() {

        stateRef = api.fb_games.child(gameid).child(Util.GAME_STATE);
        stateListener = stateRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object state = snapshot.getValue();

                if (state == null) {
                    // The game was removed after it existed.
                    if (gameExisted) answerNo(R.string.dialog_invite_gone);
                    return;
                }
                gameExisted = true;

                if (Util.GAME_STATE_ACCEPTED.equals(state)) {
                    stopListening();
                    api.getGame(gameid);
                } else if (Util.GAME_STATE_DECLINED.equals(state)) {
                    answerNo(R.string.dialog_invite_declined);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

    }

    private void answerNo(int message) {

        stopListening();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        EventBus.getDefault().post(new Event.GameCancel());
        user.isStartingGame = false;

        dismissAllowingStateLoss();
    }

    private void stopListening() {
        if (stateListener != null) {
            stateRef.removeEventListener(stateListener);
            stateListener = null;
        }
    }

}
