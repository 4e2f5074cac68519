/*
 * Holds one single-player game for a user, with its prize, state text, time and finished flag,
 * laid out for Jackson in the same way as the two-player game.
 */
package com.zennono.light.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SingleGame {
    public String id;
    public String time;

    public String userid;
    public boolean finished = false;
    /**
     * Kept out of JSON in both directions.
     */
    @JsonIgnore
    public String round;

    public long prize;
    public String game_state;

    private SingleGame () { }

    public SingleGame (String id, long prize) {
        this.id = id;
        this.prize = prize;
    }

    public String getGame_state() {
        return game_state;
    }

    public boolean getFinished() {
        return finished;
    }


    public long getPrize() {
        return prize;
    }

    public String getTime() {
        return time;
    }

    public String getUserid() { return userid; }
}
