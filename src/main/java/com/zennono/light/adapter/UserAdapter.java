/*
 * Binds User entries to element_list_user rows, reading each by position from the list shared with
 * ArrayAdapter. A row shows the nick, accented when it equals the nick given at construction. It
 * also shows an avatar that Picasso loads from the avatar link formatted with the user's id, a
 * level from Util.level over wins and losses, a status badge and a last-active line. Each optional
 * value sets its view in both branches, so recycled rows carry nothing over.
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
import com.zennono.light.model.User;
import com.zennono.light.util.AWSHelper;
import com.zennono.light.util.Util;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserAdapter extends ArrayAdapter<User> {
    static final String TAG = "UserListAdapter";
    Context context;
    ArrayList<User> values;
    /**
     * Nick of the viewing user; a null user nick never matches it.
     */
    private String usernick;

    public UserAdapter(Context context, ArrayList<User> values, String usernick) {
        super(context, R.layout.element_list_user, values);
        this.context = context;
        this.usernick = usernick;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.element_list_user, parent, false);
        }

        // Prefixing an empty string to the Util.level result hands setText text rather than a bare
        // int, which TextView would read as a string resource id.
        User user = this.values.get(position);
        TextView text_nick = (TextView) rowView.findViewById(R.id.text_nick);
        TextView text_badge = (TextView) rowView.findViewById(R.id.text_badge);
        TextView text_level = (TextView) rowView.findViewById(R.id.text_level);
        TextView text_last = (TextView) rowView.findViewById(R.id.text_last);
        RoundedImageView image_avatar = (RoundedImageView) rowView.findViewById(R.id.image_avatar);

        // basic info
        text_nick.setText(user.nick);

        // highlight own nick
        if(user.nick != null && user.nick.equals(this.usernick)) {
            text_nick.setTextColor(context.getResources().getColor(R.color.accent_normal));
        } else {
            text_nick.setTextColor(Color.BLACK);
        }

        // load avatar
        Picasso.with(context).load(String.format(AWSHelper.AWS_S3_LINK_AVATAR, user.id)).into(image_avatar);

        // level
        text_level.setText(""+Util.level(user.won, user.lost));

        // active / inactive status
        if (user.active && user.game.isEmpty() && user.singlegame.isEmpty()) {
            // Active users with neither game nor singlegame set get this badge. An active user
            // with either one non-empty falls to the playing branch instead.
            text_badge.setText(context.getResources().getString(R.string.badge_active));
            text_badge.setBackground(context.getResources().getDrawable(R.drawable.badge_active));
        } else if (user.active && ( !user.game.isEmpty() || !user.singlegame.isEmpty() )) {
            text_badge.setText(context.getResources().getString(R.string.badge_playing));
            text_badge.setBackground(context.getResources().getDrawable(R.drawable.badge_playing));
        } else {
            // Reached for every inactive user, whatever their game fields hold.
            text_badge.setText(context.getResources().getString(R.string.badge_inactive));
            text_badge.setBackground(context.getResources().getDrawable(R.drawable.badge_inactive));
        }

        // last active
        if(user.lastactive != null) {
            // The lastactive format string takes the relative time, and a null time clears the
            // line instead.
            text_last.setText(String.format(context.getResources().getString(R.string.lastactive), Util.prettyTime(user.lastactive, context)));
        } else {
            text_last.setText("");
        }

        return rowView;
    }
}
