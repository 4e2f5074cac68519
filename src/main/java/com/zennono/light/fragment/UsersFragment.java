/*
 * Builds the game-mode screen and sends each button to its own start path. The view inflates the
 * layout, shows an HTML-formatted info string, and wires three click listeners. The two
 * single-player paths log the chosen mode to analytics, set the shared UserManager flag
 * isStartingGame, open their game activity and then ask Api to create a single game. The
 * multiplayer path only opens a MultiplayerDialog.
 */
package com.zennono.light.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.activity.SingleGameActivity;
import com.zennono.light.activity.SingleGameActivity_v2;
import com.zennono.light.api.Api;
import com.zennono.light.dialog.MultiplayerDialog;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;

public class UsersFragment extends Fragment {

    private static final String TAG = UsersFragment.class.getSimpleName();

    Button button_classic, button_multi, button_new;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; container is passed only for layout parameters.
        rootView = inflater.inflate(R.layout.fragment_users, container, false);

        TextView newmodeTextView = (TextView)rootView.findViewById(R.id.text_newmode);
        // Html.fromHtml makes markup in the string resource show as styled text instead of literal
        // tags.
        newmodeTextView.setText(Html.fromHtml(getString(R.string.newmode_info)));

        rootView.findViewById(R.id.button_classic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startClassicGame();
            }
        });

        rootView.findViewById(R.id.button_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewGame();
            }
        });

        rootView.findViewById(R.id.button_multi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMultiGame();
            }
        });

        return rootView;
    }

    private void startClassicGame() {
        MixpanelHelper.singleplayer_mode(getActivity(), MixpanelHelper.SINGLEPLAYER_MODE_CLASSIC);
        // Set before the launch so the flag is already true when the game activity starts.
        UserManager.getInstance().isStartingGame = true;
        Intent game = new Intent(getActivity(), SingleGameActivity.class);
        // startActivity only queues the launch, so the create request below goes out before the
        // new activity runs.
        startActivity(game);

        // Create game
        Api.init().createSingleGame(Global.sprize1);
    }


    /**
     * Same sequence as startClassicGame, with the new-mode analytics constant and
     * SingleGameActivity_v2; both modes request a game with Global.sprize1.
     */
    private void startNewGame() {
        MixpanelHelper.singleplayer_mode(getActivity(), MixpanelHelper.SINGLEPLAYER_MODE_NEW);
        UserManager.getInstance().isStartingGame = true;
        Intent game = new Intent(getActivity(), SingleGameActivity_v2.class);
        startActivity(game);

        // Create game
        Api.init().createSingleGame(Global.sprize1);
    }


    /**
     * Sets no flag and creates no game here; show(transaction, tag) commits a new transaction that
     * adds the dialog under the tag "dialog".
     */
    private void startMultiGame() {

        DialogFragment newFragment = new MultiplayerDialog();
        newFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");

    }

}
