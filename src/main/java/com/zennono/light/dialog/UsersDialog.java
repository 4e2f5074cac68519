/*
 * Shows a dialog listing users that stays in sync with a Firebase child listener, and lets the
 * player tap a user to invite them, be told they are busy, or push a notification to them.
 * onResume calls setData, which registers on the EventBus, clears and re-listens to the users
 * node, and binds a UserAdapter to the shared users list. Each child callback edits users and
 * mModelKeys in place, then posts UserListChanged; onEvent answers by re-sorting and refreshing
 * the adapter. onPause undoes setData by detaching the listener and unregistering, so each resume
 * must be matched by a pause.
 */
package com.zennono.light.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zennono.light.R;
import com.zennono.light.adapter.UserAdapter;
import com.zennono.light.api.Api;
import com.zennono.light.api.OneSignalApi;
import com.zennono.light.model.User;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class UsersDialog extends DialogFragment {

    static final String TAG = "UsersDialog";

    /**
     * Static, so it is shared by every instance of this dialog. setData clears it before
     * re-listening, and the adapter wraps this same list object, so sort() and the callbacks
     * change what is shown once notifyDataSetChanged runs.
     */
    static ArrayList<User> users = new ArrayList<User>();
    static UserAdapter adapter;

    private View rootView;

    private UserManager user;
    private Api api;

    View footer;
    Button button_yes;
    ListView listView;

    private Query query;
    ChildEventListener userslistener;
    /**
     * Maps each Firebase child key to the exact User object held in users, so the change, move and
     * remove callbacks can find that entry again with indexOf. setData never clears it; a re-added
     * key just overwrites its entry.
     */
    Map<String, User> mModelKeys = new HashMap<String, User>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar and applies the Holo light dialog theme before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_users, container, false);
        footer = inflater.inflate(R.layout.footer_users_dialog, container, false);

        // Makes the dialog window span the full width and wrap its height; the dialog already
        // exists by the time onCreateView runs.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setUI();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }



    @Override
    public void onPause() {
        Log.d("TAG", "UsersFragment on Pause");
        super.onPause();
        // Stops the Firebase callbacks from editing the static list after the dialog leaves; the
        // next setData attaches a fresh listener.
        query.removeEventListener(userslistener);
        userslistener = null;
        query = null;

        // Pairs with the register call in setData, which runs on every resume.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus for each UserListChanged that a listener callback posts, so the list is
     * re-sorted after every add, change, move or removal.
     */
    public void onEvent(Event.UserListChanged event) {

        // sort and reverse users
        sort();

        adapter.notifyDataSetChanged();

        // Once there are more than three user rows, the footer is removed. For example, four users
        // give a count of 4 and the footer goes. It is added again only when setData finds no
        // footer.
        if(adapter.getCount() > 3) {
            listView.removeFooterView(footer);
        }



    }


    private void setUI() {

        listView = (ListView) rootView.findViewById(R.id.list);

    }

    private void setData() {

        // Added before setAdapter, which older Android versions require for footers; only once,
        // as setData runs on every resume. Not selectable, so tapping it reaches no user.
        if (listView.getFooterViewsCount() == 0)
            listView.addFooterView(footer, null, false);


        // get user
        user = UserManager.getInstance();
        EventBus.getDefault().register(this);

        // get api
        api = Api.init();
        api.monitorGame(user.profile.id);


        // Firebase replays every existing child through onChildAdded when a listener attaches, so
        // the list is emptied first to avoid duplicates across resumes.
        users.clear();
        listener();


        // The adapter is built over the same list the listener fills, so rows that arrive at any
        // time appear after the next notifyDataSetChanged.
        adapter = new UserAdapter(getActivity(), users, user.profile.nick);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                userClick(position);
            }
        });


    }

    /**
     * Checks run in order: yourself, then busy, then active, then inactive. A non-empty game or
     * singlegame counts as busy, as in sort().
     */
    private void userClick(int pos) {

        // The list has no header views, so the click position indexes the adapter directly.
        User clickeduser = adapter.getItem(pos);

        // check if it's not you
        if(user.profile.id.equals(clickeduser.id))

            // it's you
            Toast.makeText(getActivity(), "It would be too easy!", Toast.LENGTH_SHORT).show();

        else if(!clickeduser.game.isEmpty() || !clickeduser.singlegame.isEmpty()) {

            // busy playing
            Toast.makeText(getActivity(), "This player is currently busy playing. Try in a while!", Toast.LENGTH_SHORT).show();

        } else if(clickeduser.active) {

            // play - send request
            startGame(clickeduser.getId());


        } else {

            // send notif to play
            new OneSignalApi().send(user.profile.nick, clickeduser.gcmid);
            Toast.makeText(getActivity(), "Player is inactive but we notified him to play!", Toast.LENGTH_SHORT).show();

        }



    }



    /**
     * Only posts a GameInvite carrying the opponent id; this dialog does not handle that event
     * itself.
     */
    private void startGame(String opponentid) {
        Event.GameInvite event = new Event.GameInvite();
        event.opponentid = opponentid;

        EventBus.getDefault().post(event);
    }



    /**
     * The callbacks place each user after its previousChild, but every callback ends in
     * UserListChanged, which re-sorts. The Firebase order therefore lasts only until onEvent runs.
     */
    private void listener() {

        query = api.fb_users;
        userslistener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
                User model = dataSnapshot.getValue(User.class);
                mModelKeys.put(dataSnapshot.getKey(), model);

                // Insert into the correct location, based on previousChild
                if (previousChild == null) {
                    // A null previousChild means this child comes first in query order.
                    users.add(0, model);
                } else {
                    User previousModel = mModelKeys.get(previousChild);
                    // Example: if the previous user sits at index 2, the new one goes to index 3,
                    // or is appended when the size is 3. If the previous user is not found,
                    // indexOf gives -1, so the new user goes to index 0.
                    int previousIndex = users.indexOf(previousModel);
                    int nextIndex = previousIndex + 1;
                    if (nextIndex == users.size()) {
                        users.add(model);
                    } else {
                        users.add(nextIndex, model);
                    }
                }

                EventBus.getDefault().post(new Event.UserListChanged());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
                String modelName = dataSnapshot.getKey();
                User oldModel = mModelKeys.get(modelName);
                User newModel = dataSnapshot.getValue(User.class);
                // Finds the stale object's slot through the map, then puts the new object in that
                // same slot and in the map, so later callbacks find the new object.
                int index = users.indexOf(oldModel);

                users.set(index, newModel);
                // Add to hashMap
                mModelKeys.put(modelName, newModel);

                EventBus.getDefault().post(new Event.UserListChanged());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String modelName = dataSnapshot.getKey();
                User oldModel = mModelKeys.get(modelName);

                // Passing a User selects List.remove(Object), which removes the first matching
                // entry rather than an index.
                users.remove(oldModel);

                // Remove from hashMap
                mModelKeys.remove(modelName);

                EventBus.getDefault().post(new Event.UserListChanged());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {
                String modelName = dataSnapshot.getKey();
                User oldModel = mModelKeys.get(modelName);
                User newModel = dataSnapshot.getValue(User.class);
                int index = users.indexOf(oldModel);

                // This is remove(int): it takes the user out by position, then reinserts them with
                // the same previousChild rule as onChildAdded.
                users.remove(index);
                if (previousChild == null) {
                    users.add(0, newModel);
                } else {
                    User previousModel = mModelKeys.get(previousChild);
                    int previousIndex = users.indexOf(previousModel);
                    int nextIndex = previousIndex + 1;
                    if (nextIndex == users.size()) {
                        users.add(newModel);
                    } else {
                        users.add(nextIndex, newModel);
                    }
                }

                EventBus.getDefault().post(new Event.UserListChanged());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // After a cancel, Firebase sends no more events on this listener; the user only
                // sees the toast.
                Toast.makeText(getActivity(), Util.errorToString(firebaseError.toString()), Toast.LENGTH_SHORT).show();
                Log.e("FirebaseListAdapter", "Listen was cancelled, no more updates will occur");
            }
        });

    }

    /**
     * Orders users by rating, highest first, by sorting ascending and then reversing. It then
     * moves busy users, followed by inactive ones, to the end. Both moves keep the rating order
     * inside each group. Example: A (top rating, idle), B (busy), C (inactive), D (lower, idle)
     * becomes A, D, B, C.
     */
    private void sort() {

        ArrayList<User> inactive = new ArrayList<>();
        ArrayList<User> playing = new ArrayList<>();

        Collections.sort(users, new Comparator<User>() {
            public int compare(User o1, User o2) {
                return Util.calculateRating(o1.won, o1.lost).compareTo(Util.calculateRating(o2.won, o2.lost));
            }
        });
        Collections.reverse(users);

        for (int i = 0; i < users.size(); i++) {

            // The busy check comes first, so a user who is both busy and inactive lands in the
            // playing group.
            if (!users.get(i).game.isEmpty() || !users.get(i).singlegame.isEmpty()) {

                // playing
                playing.add(users.get(i));
                users.remove(i);
                // Steps back after removing, so the element that shifted into slot i is checked on
                // the next pass.
                i--;

            } else if (!users.get(i).active) {

                // inactive
                inactive.add(users.get(i));
                users.remove(i);
                i--;

            }

        }

        // Busy users go before inactive users, both after the active idle ones.
        users.addAll(playing);
        users.addAll(inactive);

    }



}
