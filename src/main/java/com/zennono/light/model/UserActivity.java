/*
 * Ad and game activity counters tied to a time string; all counters start at zero and time starts
 * empty.
 */
package com.zennono.light.model;

public class UserActivity {
    public String time = "";
    public long adsShown = 0;
    public long adsClicked = 0;
    public long avgAdTime = 0;
    public long singleGamesPlayed = 0;
    public long multiGamesPlayed = 0;
    public long roundsPlayed = 0;
}
