/*
 * One leaderboard entry; the defaults mean no field is null when the entry is not filled.
 */
package com.zennono.light.model;

public class Highscore {
    public String time = "";
    public String userid = "";
    public String nick = "";
    public long score = 0;
}
