package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.model.Game;
import com.zennono.light.util.Event;
import com.zennono.light.util.Util;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

/**
 * Another player's invitation to the game "gameid", shown by MainActivity when it arrives.
 * Accepting or declining is written to the game's state, which the inviter's InviteDialog watches.
 */
public class InvitedDialog extends DialogFragment {

    static final String TAG = "InvitedDialog";

    private View rootView;

    private Api api;

    TextView text_desc;
    Button button_accept, button_decline;

    String gameid;
    Game game;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Only the buttons answer.
        setCancelable(false);

        api = Api.init();
        gameid = getArguments().getString("gameid");

        if (savedInstanceState == null)
            Util.soundNotification(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_invited, container, false);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setUI();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            api.getGame(gameid);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(Event.GameGetSuccess event) {
        // Broadcast: keep only the first answer for this game.
        if (game != null || event.game == null || !gameid.equals(event.game.id)) return;

        game = event.game;
        button_accept.setEnabled(true);

        api.getUser(game.inviter);
    }

    public void onEvent(Event.UserGetSuccess event) {
        if (game == null || event.user == null || !game.inviter.equals(event.user.id)) return;

        text_desc.setText(getString(R.string.dialog_invited_text, event.user.nick, game.prize));
    }

    /**
     * Api.monitorGame fires this once users/<me>/game is removed, as when the inviter cancels;
     * Api.monitorSingleGame fires it too, so the invitation closes only if its game is gone.
     */
    public void onEvent(Event.UserGameFinish event) {
        api.fb_games.child(gameid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Still there, or already closed by its own buttons.
                if (snapshot.getValue() != null || !isAdded()) return;

                Toast.makeText(getActivity(), R.string.dialog_invite_gone, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new Event.GameCancel());
                dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    private void setUI() {

        text_desc = (TextView) rootView.findViewById(R.id.text_desc);
        button_accept = (Button) rootView.findViewById(R.id.button_accept);
        button_decline = (Button) rootView.findViewById(R.id.button_decline);

        // Accepting needs the game, so it waits for it.
        button_accept.setEnabled(game != null);

        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        button_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });

    }

    private void accept() {

        api.fb_games.child(gameid).child(Util.GAME_STATE).setValue(Util.GAME_STATE_ACCEPTED);

        Event.GameStarted event = new Event.GameStarted();
        event.game = game;
        EventBus.getDefault().post(event);

        dismiss();
    }

    private void decline() {

        // Without the game loaded the players are unknown, so nothing is written.
        if (game != null) {
            api.fb_games.child(gameid).child(Util.GAME_STATE).setValue(Util.GAME_STATE_DECLINED);
            api.cancelGame(gameid, game.inviter, game.invited);
        }

        EventBus.getDefault().post(new Event.GameCancel());
        dismiss();
    }

}
