/*
 * Binds Highscore entries to rows of the element_list_highscore layout. Each entry is read by
 * position from the list shared with ArrayAdapter. A row shows the nick, an avatar that Picasso
 * loads from the avatar link formatted with the entry's userid, the score and a rank counted from
 * one.
 */
package com.zennono.light.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennono.light.R;
import com.zennono.light.model.Highscore;
import com.zennono.light.util.AWSHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HighscoreAdapter extends ArrayAdapter<Highscore> {
    static final String TAG = "HighscoreAdapter";
    Context context;
    ArrayList<Highscore> values;
    /**
     * Nick of the viewing player; only a row whose non-null nick equals it gets the accent colour.
     */
    private String nick;

    public HighscoreAdapter(Context context, ArrayList<Highscore> values, String nick) {
        super(context, R.layout.element_list_highscore, values);
        this.context = context;
        this.nick = nick;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // A recycled row keeps whatever it last showed, so every view used below is set again for
        // the new entry.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.element_list_highscore, parent, false);
        }

        // Rows follow list order, so the rank is position plus one: position 0 shows "1." because
        // the addition runs before the string concatenation.
        Highscore h = this.values.get(position);
        TextView text_nick = (TextView) rowView.findViewById(R.id.text_nick);
        TextView text_badge = (TextView) rowView.findViewById(R.id.text_badge);
        TextView text_score = (TextView) rowView.findViewById(R.id.text_score);
        TextView text_position = (TextView) rowView.findViewById(R.id.text_position);
        RoundedImageView image_avatar = (RoundedImageView) rowView.findViewById(R.id.image_avatar);

        // name
        text_nick.setText(h.nick);

        // highlight own nick
        if(h.nick != null && h.nick.equals(this.nick)) {
            text_nick.setTextColor(context.getResources().getColor(R.color.accent_normal));
        } else {
            // Resetting to black keeps a recycled row from keeping the accent colour of the
            // viewer's own entry.
            text_nick.setTextColor(Color.BLACK);
        }

        // load avatar
        Picasso.with(context).load(String.format(AWSHelper.AWS_S3_LINK_AVATAR, h.userid)).into(image_avatar);

        // score
        text_score.setText(h.score + " points");

        // position
        text_position.setText(position+1 + ".");

        return rowView;
    }
}
