/*
 * Defines the EventBus message types. Each nested static class is one message, delivered to
 * subscribers whose onEvent takes that type, so the class rather than its contents selects the
 * receivers. Classes with fields carry results in public mutable fields set by the poster, and
 * some also offer a constructor that fills them. Classes without fields signal only that something
 * happened.
 */
package com.zennono.light.util;

import com.firebase.client.AuthData;
import com.zennono.light.model.Game;
import com.zennono.light.model.Highscore;
import com.zennono.light.model.SingleGame;
import com.zennono.light.model.Trivia;
import com.zennono.light.model.User;
import com.zennono.light.model.UserActivity;

import java.util.ArrayList;

/**
 * Events posted on the EventBus. Each nested class is one event type.
 */
public class Event {

    // ads

    public static class AdInterstitialClosed {
    }

    // auth and user

    public static class AuthStateChanged {
        public AuthData authData;
    }

    public static class UserLoginSuccess {
        public String token;
    }

    public static class UserLoginFail {
        public String message;
    }

    public static class UserLoggedOut {
    }

    public static class UserSigninSuccess {
        public String email;
        public String pass;
        public String nick;
        public String id;
    }

    public static class UserSigninFail {
        public String message;
    }

    public static class UserNickAvailable {
    }

    public static class UserNickTaken {
    }

    public static class UserGetSuccess {
        /**
         * May be null. Any request's result reaches every subscriber, so the dialogs test for null
         * and compare the id with the one they asked for.
         */
        public User user;
    }

    public static class UserGetFail {
    }

    public static class UserDataChanged {
    }

    public static class UserListChanged {
    }

    public static class UserAvatarUploadSuccess {
    }

    public static class UserAvatarUploadFail {
    }

    public static class UserWithdrawSuccess {
    }

    public static class UserWithdrawFail {
    }

    public static class IsUserBanned {
        public boolean banned;

        /**
         * Filling the field here lets the event be built in a single expression.
         */
        public IsUserBanned(boolean banned) {
            this.banned = banned;
        }
    }

    public static class TodayUserActivityReceived {
        public UserActivity ua;

        public TodayUserActivityReceived(UserActivity ua) {
            this.ua = ua;
        }
    }

    public static class LastUserActivityReceived {
        public ArrayList<UserActivity> ua;

        public LastUserActivityReceived(ArrayList<UserActivity> ua) {
            this.ua = ua;
        }
    }

    public static class HighscoresReceived {
        public ArrayList<Highscore> highscores;

        public HighscoresReceived(ArrayList<Highscore> highscores) {
            this.highscores = highscores;
        }
    }

    // config and referral

    public static class ConfigReceived {
    }

    public static class BranchLinkCreated {
        public String link;
    }

    // games

    public static class GameInvite {
        public String opponentid;
    }

    public static class GameStarted {
        public Game game;

        /**
         * This and the filling constructor give the same state. The dialogs use this one and set
         * game afterwards.
         */
        public GameStarted() {
        }

        public GameStarted(Game game) {
            this.game = game;
        }
    }

    public static class GameCancel {
    }

    public static class GameGetSuccess {
        /**
         * May be null. Receivers also compare game.id with their own game, since any getGame
         * result is broadcast.
         */
        public Game game;

        public GameGetSuccess() {
        }

        public GameGetSuccess(Game game) {
            this.game = game;
        }
    }

    public static class GameGetFail {
    }

    public static class SingleGameGetSuccess {
        public SingleGame game;
    }

    public static class UserGameStart {
        /**
         * InviteDialog adopts this id only after it has sent an invitation and has no game yet.
         */
        public String gameid;

        public UserGameStart() {
        }

        public UserGameStart(String gameid) {
            this.gameid = gameid;
        }
    }

    /**
     * Carries no game id, so InvitedDialog has to look its own game up to tell whether this finish
     * concerns it.
     */
    public static class UserGameFinish {
    }

    public static class GameOpponentReady {
    }

    public static class GameOpponentAnswered {
        public int answer;
        public int time;
    }

    public static class GameOpponentWalkover {
    }

    // trivia

    public static class TriviaReady {
    }

    public static class TriviaGetSuccess {
        public Trivia trivia;
    }

    public static class TriviaGetRandomSuccess {
        public ArrayList<Trivia> trivia;
    }

    public static class TriviaGetFail {
    }

    public static class TriviaGetCountSuccess {
        /**
         * Boxed, so unlike int it can hold null.
         */
        public Integer count;

        public TriviaGetCountSuccess(Integer count) {
            this.count = count;
        }
    }

    public static class TriviaGetCountFail {
    }
}
