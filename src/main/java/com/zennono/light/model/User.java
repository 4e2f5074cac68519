/*
 * Player profile as mapped by Jackson: identity, active flag, current game ids, Bitcoin amounts,
 * win and loss counts, and last-active time.
 */
package com.zennono.light.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class User {

    // User properties
    public String id;
    public String nick;
    public String email;
    public boolean active = false;

    /**
     * Both default to empty strings rather than null.
     */
    public String game = "";
    public String singlegame = "";

    /**
     * avatar, level and androidid are ignored by Jackson, so they are never filled from or written
     * to JSON and must be set in code.
     */
    @JsonIgnore
    public String avatar;
    @JsonIgnore
    public String level;


    // Bitcoin
    public String wallet;
    /**
     * Amounts are kept as strings; the withdrawal screen parses wallet with Long.valueOf and
     * treats null as an unknown balance.
     */
    public String deposit;
    public String withdraw;

    public int won;
    public int lost;
    public String gcmid;
    public String lastactive;

    @JsonIgnore
    public String androidid;

    public User() { }

    /**
     * Package-private constructor that sets only nick.
     */
    User(String nick) {
        this.nick = nick;
    }

    public String getNick() {
        return nick;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public boolean getActive() {
        return active;
    }

    public String getGame() {
        return game;
    }

    public String getSinglegame() {
        return singlegame;
    }

    public String getAvatar() {
        return avatar; }

    public String getDeposit() {
        return deposit;
    }

    public String getWithdraw() {
        return withdraw;
    }

    public String getWallet() {
        return wallet;
    }

    public int getWon() {
        return won;
    }

    public int getLost() {
        return lost;
    }

    public String getGcmid() {
        return gcmid;
    }

    public String getLastActive() { return lastactive; }

    public String getAndroidid() {
        return androidid;
    }


}
