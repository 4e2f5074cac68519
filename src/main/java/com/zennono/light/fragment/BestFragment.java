/*
 * Shows the high-score table, highest score first. onResume registers on the EventBus and asks Api
 * for the scores. The reply arrives as HighscoresReceived, whose handler swaps in the received
 * list, sorts it and binds a new adapter. onPause unregisters, so replies that arrive after a
 * pause are not delivered here.
 */
package com.zennono.light.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennono.light.R;
import com.zennono.light.adapter.HighscoreAdapter;
import com.zennono.light.api.Api;
import com.zennono.light.model.Highscore;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BestFragment extends Fragment {

    private static final String TAG = "BestFragment";

    private Api api;
    private UserManager user;

    private View rootView;

    static ArrayList<Highscore> highscores = new ArrayList<Highscore>();
    static HighscoreAdapter adapter;

    ListView listView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_best, container, false);

        setUI();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against registering the same subscriber twice when onResume runs again.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        user = UserManager.getInstance();
        api = Api.init();
        api.getHighscores();
    }



    @Override
    public void onPause() {
        Log.d("TAG", "BestFragment on Pause");
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(Event.HighscoresReceived event) {

        // Replaces the static list with the event's list object, which is the one sorted and
        // shown.
        this.highscores = event.highscores;

        sort();

        // Builds a new adapter over the just-sorted list on every reply; setData needs user, which
        // onResume sets before it requests the data.
        setData();
        adapter.notifyDataSetChanged();
    }


    private void setUI() {


        listView = (ListView) rootView.findViewById(R.id.list);


    }

    private void setData() {

        adapter = new HighscoreAdapter(getActivity(), highscores, user.profile.nick);
        listView.setAdapter(adapter);


    }

    private void sort() {

        Collections.sort(highscores, new Comparator<Highscore>() {
            @Override
            public int compare(Highscore h1, Highscore h2) {
                // Descending by score. Example: h1 = 50 and h2 = 80 give 30, which is positive, so
                // 80 sorts first.
                return (int) (h2.score - h1.score);
            }
        });

    }



}
