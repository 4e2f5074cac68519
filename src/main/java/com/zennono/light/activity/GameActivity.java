package com.zennono.light.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.model.Game;
import com.zennono.light.model.Trivia;
import com.zennono.light.model.User;
import com.zennono.light.util.AWSHelper;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameActivity extends BaseActivity {
  static final String TAG = "GameActivity";

  Api api;
  Game game;
  Trivia currentTrivia;

  Firebase gamefb;

  boolean isReady = false;
  boolean isInviter = false;
  final int TRIVIA_COUNT = 5;

  String usertype = "";
  boolean opponentReady = false;
  int currentRound = 0;
  ArrayList<Integer> triviaIds = new ArrayList<>();
  ArrayList<Integer> gameResults = new ArrayList<>();

  long timeAnswerStart = 0;
  long timeAnswerStop = 0;

  int myanswer;
  int opanswer;
  int mytime;
  int optime;

  boolean opAnswered = false, meAnswered = false, gameFinished = false;

  Button button_true, button_false, button_end;
  FrameLayout fade;
  TextView text_q, text_result, text_opponent, text_loading, text_beready;
  TextView text_lastresult, text_amount;
  RelativeLayout rl_start, rl_round, rl_finish;
  User opponent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game);

    Intent intent = getIntent();
    String jgame = intent.getStringExtra("game");
    game = new Gson().fromJson(jgame, Game.class);

    setUI();
  }

  @Override
  public void onResume() {
    super.onResume();
    // the game is set up once; a resume must not set it up and start it again
    if (api != null) return;

    // prepare list of results
    for (int i = TRIVIA_COUNT - 1; i >= 0; i--) {
      gameResults.add(Util.PLAYER_UNSET);
    }


    // booting the game APIs
    api = Api.init();
    api.monitorGame(user.profile.id);

    AdsHelper.getInstance(this).loadBanner((AdView) findViewById(R.id.adView));


    RoundedImageView image_avatarme = (RoundedImageView) findViewById(R.id.image_avatarme);
    String url = String.format(AWSHelper.AWS_S3_LINK_AVATAR, UserManager.getInstance().profile.id);
    Picasso
        .with(this)
        .load(url)
        .into(image_avatarme);


    // lock UI
    // this is where the trick is, we lock the UI so that nobody can answer until the game start we also set isReady to false which will affect on the server once we send it
    // as soon as we know that both of us are ready, we will automatically set isReady to true and begin the game
    lockUI();

    // get the game reference
    gamefb = api.fb_games.child(game.id);

    // determine if we are the inviter or the invited
    setUserType();

    // by default, everybody will be waitting
    setWaiting();

    //get opponent name
    if (isInviter)
      api.getUser(game.invited);
    else
      api.getUser(game.inviter);

    // logging what happend
    Log.d(TAG, "Starting game: " + game.id + " for " + usertype);

    // listening for events on FB
    watchOpponentState();


    MixpanelHelper.game(this, MixpanelHelper.GAME_MULTIPLAYER_START);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (!gameFinished) walkover();
    // leaving just without saying we walk over its a disaster
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MixpanelHelper.game(this, MixpanelHelper.GAME_MULTIPLAYER_FINISH);
    EventBus.getDefault().unregister(this);
  }

  ////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////  EVENT BUS ////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////
  public void onEvent(Event.UserGetSuccess event) {
    opponent = event.user;
    RoundedImageView image_avatar = (RoundedImageView) findViewById(R.id.image_avatarop);
    Picasso
        .with(this)
        .load(String.format(AWSHelper.AWS_S3_LINK_AVATAR, opponent.id))
        .into(image_avatar);

    // request interstitial and load it
    AdsHelper.getInstance(this).requestInterstitial(this, AdsHelper.INTERSTITIAL_GAME);
  }

  public void onEvent(Event.TriviaReady event) {
    Log.d(TAG, "List of trivia ids ready");
    // if invited, time to get the first trivia
    getTrivia();
  }

  public void onEvent(Event.TriviaGetSuccess event) {
    Log.d(TAG, "fetched trivia and ready to play");
    currentTrivia = event.trivia;
    // mark yourself as ready. if both ready, start fight right away
    ready();
  }

  public void onEvent(Event.GameOpponentReady event) {
    Log.d(TAG, "opponent ready");
    // when opponent ask to be ready, we just set it as ready
    // if we too are ready, start the game
    opponentReady();
  }

  public void onEvent(Event.GameOpponentAnswered event) {
    Log.d(TAG, "opponent answered");
    opanswer = event.answer;
    optime = event.time;
    opAnswered = true;
    if (meAnswered) showResults();
  }

  public void onEvent(Event.GameOpponentWalkover event) {
    Log.d(TAG, "opponent walkover");
    // handle walkover, short description: opponent left, we won
    opponentWalkover();
  }

  public void onEvent(Event.AdInterstitialClosed event) {
    EventBus.getDefault().unregister(this);
    finish();
    Intent intent = new Intent(GameActivity.this, MainActivity.class);
    startActivity(intent);
  }

  ////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////  GAME LOGIC ///////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////

  // getting user type
  private void setUserType() {
    isInviter = game.inviter.equals(user.profile.id);
    if (isInviter) {
      usertype = "inviter";
      inviterStart();
    } else {
      usertype = "invited";
      invitedStart();
    }
  }

  // generate random trivias, save to FB and finally get the first trivia
  private void inviterStart() {
    generateTrivia();
    saveTriviaIds();
    getTrivia();
  }

  // we listen for list of trivia
  private void invitedStart() {
    // waiting for the list of trivias
    waitForTrivia();
  }

  // private method to generate rand trivia IDs
  private void generateTrivia() {
    Log.d(TAG, "generating random trivia");
    for (int i = 0; i < TRIVIA_COUNT; i++) {
      int randomid = new Random().nextInt((int) Global.trivia_count); // - random trivia id
      while (triviaIds.contains(randomid))  // - make sure it is not repeated
        randomid = new Random().nextInt((int) Global.trivia_count);
      triviaIds.add(randomid); // - save it to the list
    }
  }

  private void saveTriviaIds() {
    // saving the trivia ids to the game in FB
    List<Integer> ids = new ArrayList<>();

    for (int i = 0; i < triviaIds.size(); i++) ids.add(triviaIds.get(i));

    gamefb.child("trivia").setValue(ids);
  }

  // get the trivia from the API
  private void getTrivia() {
    api.getTrivia(String.valueOf(triviaIds.get(currentRound)));
  }

  // set me as ready
  private void setReady() {
    isReady = true;
    gamefb.child(usertype + "_state").setValue("READY");
  }

  // set me as as waitng
  private void setWaiting() {
    isReady = false;
    gamefb.child(usertype + "_state").setValue("WAITING");
  }

  // opponent ready
  private void opponentReady() {
    opponentReady = true;
    if (isReady) fight();
  }

  // me ready
  private void ready() {
    setReady();
    if (isReady && opponentReady) fight();
  }

  // fight
  private void fight() {
    // this method will be called automatically when both of us are ready at the same time.
    // we start by firing an event listener right away
    watchOpponentAnswer();
    // the opponent has to be READY again before the next round
    opponentReady = false;
    // we unlock the UI
    // NOTE: the UI is locked by default on every new trivia
    text_q.setText(currentTrivia.statement);
    unlockUI();

    // right away after the UI is unlocked we mark the allowed timestart for measuring the diff
    timeAnswerStart = SystemClock.elapsedRealtime();

    // we then set ourselves as in waiting state so that the opponent answers
    setWaiting();
  }

  // handle the answer
  private void answer(boolean answer) {
    // as soon as the user answers, 2 things must be done
    // we immediately capture the time diff capture the time diff, which will help us know who knows the answer faster
    timeAnswerStop = SystemClock.elapsedRealtime();

    // the we lock the UI so nobody can touch anything
    lockUI();

    // there is a game mechanism that if one party doesn't answer, we consider it wrong and since we are here, it means we answered.
    meAnswered = true;

    // convertion answer boolean from the UI into integer for making it easier to process
    myanswer = answer ? 1 : 0;
    // calculating diff
    mytime = (int) (timeAnswerStop - timeAnswerStart);

    // an answer is so fast, it gets written to firebase right away
    gamefb.child("round").child(String.valueOf(currentRound)).child(usertype).child("answer").setValue(myanswer);
    gamefb.child("round").child(String.valueOf(currentRound)).child(usertype).child("time").setValue(mytime);


    // finish round
    finishRound();
  }

  // finish round
  private void finishRound() {
    Log.d(TAG, "Finishing round");
    // we lock the UI as soon as an answer reach our listener
    fade.setVisibility(View.VISIBLE);

    //update views
    rl_start.setVisibility(View.GONE);
    rl_round.setVisibility(View.VISIBLE);
    text_beready.setVisibility(View.GONE);
    text_loading.setVisibility(View.GONE);

    // if opponent didn't answer, we need to wait for him
    if (!opAnswered) {
      // text wating for opponent
      text_opponent.setText(getResources().getString(R.string.game_waitingforopponent));
      text_result.setText("");
      // we wait until we receive an answer
    } else {
      showResults();
    }
  }

  private void showResults() {
    Log.d(TAG, "Showing results");

    // calculating the winner prize will be based on calculate points for every single answer
    int corect = currentTrivia.isCorrect;
    // we won't pass directly to UI because we want to personlize the text later based on who won (me or opponent)
    // so first, we prepare it with an empty value
    String result = "";

    // I answered correctly
    if (myanswer == corect) {
      // opponent aswered correctly too
      if (opanswer == corect) {
        // but I am quicker (an equal time goes to the inviter, so both devices agree)
        if (mytime < optime || (mytime == optime && isInviter)) {
          drawRoundCircles(Util.PLAYER_ME);
          result = getResources().getString(R.string.game_opponentcorrectlast);
          text_result.setText(getResources().getString(R.string.game_correct));
          text_result.setTextColor(getResources().getColor(R.color.green_300));
        }
        // but opponent is quicker
        else {
          drawRoundCircles(Util.PLAYER_OP);
          result = getResources().getString(R.string.game_opponentcorrectfirst);
          text_result.setText(getResources().getString(R.string.game_toolate));
          text_result.setTextColor(getResources().getColor(R.color.red_300));
        }
      }
      //opponent answered wrongly
      else if (opanswer != corect) {
        drawRoundCircles(Util.PLAYER_ME);
        result = getResources().getString(R.string.game_opponentincorrectlast);
        text_result.setText(getResources().getString(R.string.game_correct));
        text_result.setTextColor(getResources().getColor(R.color.green_300));
      }

    } else {
      //opponent wrong too
      if (opanswer != corect) {
        drawRoundCircles(Util.PLAYER_UNSET);
        result = getResources().getString(R.string.game_bothlose);
        text_result.setText(getResources().getString(R.string.game_wrong));
        text_result.setTextColor(getResources().getColor(R.color.red_300));
      } else {
        drawRoundCircles(Util.PLAYER_OP);
        result = getResources().getString(R.string.game_opponentcorrectfirst);
        text_result.setText(getResources().getString(R.string.game_wrong));
        text_result.setTextColor(getResources().getColor(R.color.red_300));

      }

    }

    // we then update the UI with the opponentname in personlised text

    text_opponent.setText(String.format(result, opponent.nick));
    YoYo.with(Techniques.FadeIn)
        .duration(1000)
        .playOn(findViewById(R.id.text_result));
    text_beready.setVisibility(View.VISIBLE);
    text_loading.setVisibility(View.VISIBLE);


    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        nextRound();
      }
    }, 2000);

  }

  private void nextRound() {

    // if game ended early, we will jump to end immediately and save resource no need to load next trivia and display it

    // increment round and reset counters
    currentRound++;
    meAnswered = false;
    opAnswered = false;

    // check if we are done for this game
    if (currentRound == TRIVIA_COUNT || winner() != Util.PLAYER_UNSET) {
      //if we are done, we will show the end of game details
      finishGame();
    } else
      getTrivia();

  }

  private int winner() {
    // check if we have a winner

    int meWon = 0;
    int opWon = 0;

    for (int i = 0; i < gameResults.size(); i++) {
      if (gameResults.get(i).equals(Util.PLAYER_ME))
        meWon++;
      if (gameResults.get(i).equals(Util.PLAYER_OP))
        opWon++;
    }

    Log.d(TAG, gameResults.toString());
    Log.d(TAG, "meWon: " + meWon + ", opWon: " + opWon);

    if ((meWon >= 3) || ((meWon > opWon) && (currentRound >= TRIVIA_COUNT)))
      return Util.PLAYER_ME;
    else if ((opWon >= 3) || (opWon > meWon && currentRound >= TRIVIA_COUNT))
      return Util.PLAYER_OP;

    return Util.PLAYER_UNSET;
  }


  // finish game
  private void finishGame() {
    // disallow walkover because we finished
    gameFinished = true;

    // change UI elements
    rl_round.setVisibility(View.GONE);
    rl_finish.setVisibility(View.VISIBLE);

    int winner = winner();

    // display end of game stats
    if (winner == Util.PLAYER_ME) { // bitcoins to the winner
      user.won(game.prize);
      text_lastresult.setText(R.string.game_won);
      YoYo.with(Techniques.Tada)
          .duration(700)
          .playOn(this.findViewById(R.id.text_lastresult));
      text_amount.setText("+ " + String.format(getResources().getString(R.string.amount_satoshi), game.prize));
      text_amount.setTextColor(getResources().getColor(R.color.green_300));
    } else if (winner == Util.PLAYER_OP) {
      text_lastresult.setText(R.string.game_lost);
      YoYo.with(Techniques.Tada)
          .duration(700)
          .playOn(this.findViewById(R.id.text_lastresult));
      text_amount.setText("");

    }
    //draw
    else {
      user.won(game.prize / 2);
      text_lastresult.setText(R.string.game_draw);
      YoYo.with(Techniques.Tada)
          .duration(700)
          .playOn(this.findViewById(R.id.text_lastresult));
      text_amount.setText("+ " + String.format(getResources().getString(R.string.amount_satoshi), game.prize / 2));
      text_amount.setTextColor(getResources().getColor(R.color.red_300));
    }


    UserManager.getInstance().gameAction(UserManager.USERACTION_MULTIGAME_FINISHED);

    button_end.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        api.finishGame(game);
        UserManager.getInstance().isStartingGame = false;
        AdsHelper.getInstance(getBaseContext()).showInterstitial(GameActivity.this);
      }
    });


  }

  private void walkover() {
    // a walkover ends the game, so leaving the screen afterwards must not send it again
    gameFinished = true;
    api.walkoverGame(game, usertype);

    // if walkover, then we want ads!
    AdsHelper.getInstance(this).showInterstitial(this);
  }

  private void opponentWalkover() {
    Toast.makeText(this, "Opponent just walked over from the game. You won!", Toast.LENGTH_LONG).show();

    lockUI();
    rl_round.setVisibility(View.GONE);
    for (int i = 0; i < gameResults.size(); i++)
      gameResults.set(i, Util.PLAYER_ME);
    finishGame();

  }

  private void lockUI() {
    fade.setVisibility(View.VISIBLE);
    button_true.setEnabled(false);
    button_false.setEnabled(false);
  }

  private void unlockUI() {
    fade.setVisibility(View.GONE);
    button_true.setEnabled(true);
    button_false.setEnabled(true);
  }

  private void drawRoundCircles(int who) {
    // draw round
    if (who == Util.PLAYER_ME) {
      // me won
      for (int i = 0; i < TRIVIA_COUNT; i++) {
        if (gameResults.get(i) == Util.PLAYER_UNSET) {
          gameResults.set(i, Util.PLAYER_ME);
          // i already got the index of the circle
          // lets find it
          int id = this.getResources().getIdentifier("image_round" + (i + 1), "id", this.getPackageName());

          // got it, now update and animate
          ImageView image_round = (ImageView) findViewById(id);
          image_round.setImageResource(R.drawable.round_me);
          YoYo.with(Techniques.Bounce)
              .duration(700)
              .playOn(image_round);

          break;
        }
      }

    } else if (who == Util.PLAYER_OP) {
      for (int i = TRIVIA_COUNT - 1; i >= 0; i--) {
        if (gameResults.get(i) == Util.PLAYER_UNSET) {
          gameResults.set(i, Util.PLAYER_OP);
          // i already got the index of the circle
          // lets find it
          int id = this.getResources().getIdentifier("image_round" + (i + 1), "id", this.getPackageName());

          // got it, now update and animate
          ImageView image_round = (ImageView) findViewById(id);
          image_round.setImageResource(R.drawable.round_op);
          YoYo.with(Techniques.Bounce)
              .duration(700)
              .playOn(image_round);

          break;
        }
      }

    }

  }

  private void setUI() {
    // finding the buttons
    button_true = (Button) findViewById(R.id.button_true);
    button_false = (Button) findViewById(R.id.button_false);
    button_end = (Button) findViewById(R.id.button_end);

    // finding the elements
    text_q = (TextView) findViewById(R.id.text_q);
    text_result = (TextView) findViewById(R.id.text_result);
    text_opponent = (TextView) findViewById(R.id.text_opponent);
    text_loading = (TextView) findViewById(R.id.text_loading);
    text_beready = (TextView) findViewById(R.id.text_beready);
    text_lastresult = (TextView) findViewById(R.id.text_lastresult);
    text_amount = (TextView) findViewById(R.id.text_amount);

    // find some layouts
    fade = (FrameLayout) findViewById(R.id.fade);
    rl_start = (RelativeLayout) findViewById(R.id.rl_start);
    rl_round = (RelativeLayout) findViewById(R.id.rl_round);
    rl_finish = (RelativeLayout) findViewById(R.id.rl_finish);

    // add some listeners
    button_true.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        answer(true);
      }
    });
    button_false.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        answer(false);
      }
    });

    findViewById(R.id.adView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MixpanelHelper.hit(GameActivity.this.getBaseContext(), MixpanelHelper.TYPE_AD,MixpanelHelper.AD_BANNER_GAME);
      }
    });

  }

  @Override
  public void onBackPressed() {
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle("exit?");
    alertDialog.setMessage("exiting game means loosing it. do you really mean it?");

    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "no", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        alertDialog.cancel();
        alertDialog.dismiss();
      }
    });
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "yes", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        walkover();
      }
    });

    alertDialog.show();
  }

  //////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////// Firebase ///////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////

  private void waitForTrivia() {
    gamefb.child("trivia").addValueEventListener(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot snapshot) {
        if (snapshot.exists()) {
          Log.d(TAG, snapshot.getValue() + "");
          GenericTypeIndicator<List<Integer>> t = new GenericTypeIndicator<List<Integer>>() {
          };
          triviaIds = new ArrayList<>(snapshot.getValue(t));
          EventBus.getDefault().post(new Event.TriviaReady());
        }
      }

      @Override
      public void onCancelled(FirebaseError firebaseError) {
        System.out.println("The read failed: " + firebaseError.getMessage());
      }
    });
  }

  private void watchOpponentState() {
    // if inviter, listen for invited and vice verse
    String opponentstate;
    if (isInviter)
      opponentstate = "invited_state";
    else
      opponentstate = "inviter_state";

    // sending a lister for the opponent state
    gamefb.child(opponentstate).addValueEventListener(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot snapshot) {
        // as soon as something changes, we identify it
        // if opponent is waitng, nothing to do
        // if opponent is ready, mark opponent as ready and check if this user is ready
        if (snapshot.getValue() != null) {
          if (((String) snapshot.getValue()).equals("READY"))
            EventBus.getDefault().post(new Event.GameOpponentReady());
          if (((String) snapshot.getValue()).equals("WALKOVER"))
            EventBus.getDefault().post(new Event.GameOpponentWalkover());
        }
      }

      @Override
      public void onCancelled(FirebaseError firebaseError) {
        System.out.println("The read failed: " + firebaseError.getMessage());
      }
    });
  }

  private void watchOpponentAnswer() {
    // we first determine who is who
    String opponenttype;
    if (isInviter) opponenttype = "invited";
    else opponenttype = "inviter";

        /*
        invited_state
        inviter_state

        trivia[]

        round[0]
            answer
            time
        round[1]
            answer
            time
        round[2]
            answer
            time
        */

    // we listen for the round we are at
    gamefb
        .child("round")
        .child(String.valueOf(currentRound))
        .child(opponenttype)
        .addValueEventListener(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot snapshot) {
            // as soon as we get a value, we check if it has an answer AND a time
            if (snapshot.hasChild("answer") && snapshot.hasChild("time")) {

              // inspeting the received answer
              Log.d(TAG, "opponent answered: " + snapshot.child("answer").getValue() + " in time: " + snapshot.child("time").getValue());

              // fire off an event and complete daisychain with method onEvent(Event.GameOpponentAnswered event) that captures the answer and calls showResults()
              // note that we capture the anwer ad the time using GameOpponentAnswered event so we can compare them between ourselves
              Event.GameOpponentAnswered event = new Event.GameOpponentAnswered();
              long optime = (long) snapshot.child("time").getValue();
              long opanswer = (long) snapshot.child("answer").getValue();
              event.time = (int) optime;
              event.answer = (int) opanswer;
              EventBus.getDefault().post(event);

            }
          }

          @Override
          public void onCancelled(FirebaseError firebaseError) {
            System.out.println("The read failed: " + firebaseError.getMessage());
          }
        });
  }
}
