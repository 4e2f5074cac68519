/*
 * Lists the current user's transactions, newest first by their time string, with a placeholder
 * when there are none. onCreateView adds the placeholder as the list's empty view and binds the
 * adapter to the static list. Each onResume runs a one-shot Firebase query for transactions whose
 * userid matches the profile id; the result rebuilds the list, sorts it and refreshes the adapter.
 */
package com.zennono.light.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zennono.light.R;
import com.zennono.light.adapter.TransactionAdapter;
import com.zennono.light.api.Api;
import com.zennono.light.model.Transaction;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TransactionsFragment extends Fragment {

    Api api;
    UserManager user;

    View rootView;

    ListView list;
    /**
     * Static and shared, so a new instance shows the last loaded rows until the query returns.
     */
    static ArrayList<Transaction> transactions = new ArrayList<>();
    static TransactionAdapter adapter;

    View empty;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transactions, container, false);

        // Added beside the list: setEmptyView only switches its visibility when the adapter
        // has no rows.
        empty = inflater.inflate(R.layout.placeholder_transactions, (ViewGroup) rootView, false);
        ((ViewGroup) rootView).addView(empty);

        setUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // get api
        api = Api.init();

        getTransactions();
    }


    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    private void setUI() {

        list = (ListView) rootView.findViewById(R.id.list);

        adapter = new TransactionAdapter(getActivity(), transactions);
        list.setAdapter(adapter);
        // The list hides itself and shows the placeholder whenever the adapter has no rows.
        list.setEmptyView(empty);
    }

    private void getTransactions() {

        // A single-value read: the list reflects the data at the time of each resume and is not
        // updated live.
        api.fb_transactions.orderByChild("userid").equalTo(UserManager.getInstance().profile.id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // clear
                transactions.clear();

                if (snapshot.exists()) {

                    // The query result maps each child key to that transaction's fields; the keys
                    // themselves are discarded.
                    HashMap<String, Map<String, Object>> u = (HashMap<String, Map<String, Object>>) snapshot.getValue();

                    for (Map<String, Object> o : u.values()) {

                        Transaction t = new Transaction();
                        t.value = (String) o.get("value");
                        t.time = (String) o.get("time");
                        t.address = (String) o.get("address");

                        // A missing processed field leaves the Transaction's default value.
                        Object p = o.get("processed");
                        if(p != null)
                            t.processed = (Boolean) p;

                        transactions.add(t);
                    }

                    sort();

                }

                adapter.notifyDataSetChanged();



            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Toast.makeText(getActivity(), Util.errorToString(firebaseError.toString()), Toast.LENGTH_SHORT).show();
            }
        });


    }

    private void sort() {
        Collections.sort(transactions, new Comparator<Transaction>() {
            public int compare(Transaction o1, Transaction o2) {

                // Compares the time strings character by character, then reverses the order. For
                // example, "20" and "100" sort as "100" then "20", and end up "20" first.
                return o1.time.compareTo(o2.time);
            }
        });
        Collections.reverse(transactions);
    }



}
