/*
 * Holds one two-player game: who invited whom, the fee, the prize, the state text, the time and
 * whether it has finished. Jackson can build it through the private no-argument constructor.
 */
package com.zennono.light.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Game {

    public String id;
    public String time;

    public String inviter;
    public String invited;
    public boolean finished = false;
    /**
     * Jackson skips this field in both directions, so it exists only in memory.
     */
    @JsonIgnore
    public String round;

    public long fee;
    public long prize;
    public String game_state;

    private Game () { }

    public Game (String id, String inviter, String invited, long fee, long prize) {
        this.id = id;
        this.inviter = inviter;
        this.invited = invited;
        this.fee = fee;
        this.prize = prize;
    }

    public String getGame_state() {
        return game_state;
    }

    public boolean getFinished() {
        return finished;
    }

    public long getFee() {
        return fee;
    }

    public long getPrize() {
        return prize;
    }

    public String getTime() {
        return time;
    }
}
