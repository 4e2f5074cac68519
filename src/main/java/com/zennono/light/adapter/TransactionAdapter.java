/*
 * Fills each element_list_transaction row from the Transaction at that position in the list given
 * to the constructor. ArrayAdapter shares that list, so rows follow its order. A row shows the
 * value and address as given, a processed or waiting badge, and a relative time from
 * Util.prettyTime when a time is set.
 */
package com.zennono.light.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennono.light.R;
import com.zennono.light.model.Transaction;
import com.zennono.light.util.Util;

import java.util.ArrayList;

public class TransactionAdapter extends ArrayAdapter<Transaction> {
    static final String TAG = "TransactionAdapter";
    Activity activity;
    Context context;
    ArrayList<Transaction> values;

    public TransactionAdapter(Context context, ArrayList<Transaction> values) {
        super(context, R.layout.element_list_transaction, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // The list passes a row that scrolled out of view as convertView, and a new one is
        // inflated only when none is offered. It is inflated without attaching to parent because
        // the list view adds the row itself.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.element_list_transaction, parent, false);
        }

        Transaction transaction = this.values.get(position);
        TextView text_value = (TextView) rowView.findViewById(R.id.text_value);
        TextView text_address = (TextView) rowView.findViewById(R.id.text_address);
        TextView text_date = (TextView) rowView.findViewById(R.id.text_date);
        TextView text_badge = (TextView) rowView.findViewById(R.id.text_badge);

        // basic info
        text_value.setText(transaction.value);
        text_address.setText(transaction.address);

        // Each branch sets both the badge text and its background, so a recycled row never mixes
        // the text of one state with the drawable of the other.
        if(transaction.processed) {
            text_badge.setText(context.getResources().getString(R.string.badge_processed));
            text_badge.setBackground(context.getResources().getDrawable(R.drawable.badge_active));
        } else {
            text_badge.setText(context.getResources().getString(R.string.badge_waiting));
            text_badge.setBackground(context.getResources().getDrawable(R.drawable.badge_inactive));
        }

        // Util.prettyTime is only called with a non-null time. A null time clears the date view,
        // so a recycled row keeps no other transaction's date.
        if(transaction.time != null) {
            text_date.setText(Util.prettyTime(transaction.time, context));
        } else {
            text_date.setText("");
        }

        return rowView;
    }
}
