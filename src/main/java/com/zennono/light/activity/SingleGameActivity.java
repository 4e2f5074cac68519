/*
 * Runs a single-player true/false trivia game backed by Firebase, driven by event-bus callbacks.
 * onResume starts monitoring this user's single game and sets the per-answer prize.
 * Event.UserGameStart fetches the game, and SingleGameGetSuccess stores it and starts round 0.
 * Each round, getTrivia requests an unused random id, TriviaGetSuccess shows the statement, and
 * answer writes the answer and response time to Firebase. finishRound then shows results, or an
 * interstitial whose close event shows them, and a 2-second delay starts the next round.
 * finishGame computes the rating and payout, and its flags stop the round loop and keep the win
 * from being awarded twice.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.model.SingleGame;
import com.zennono.light.model.Trivia;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zennono.light.util.risenumber.RiseNumberTextView;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Random;

public class SingleGameActivity extends BaseActivity {

    static final String TAG = "SingleGameActivity";
    /**
     * Static, so it is shared by every instance of this activity; onDestroy reports it finished
     * whenever it is non-null.
     */
    static SingleGame game;
    Api api;
    int currentRound = 0;
    /**
     * Ids of trivia already asked in this session; getTrivia keeps drawing until it gets an id
     * that is not in this list.
     */
    ArrayList<Integer> usedTrivia = new ArrayList<>();
    Trivia currentTrivia;
    /**
     * Both hold SystemClock.elapsedRealtime values, and their difference is the answer time in
     * milliseconds.
     */
    long timeAnswerStart = 0;
    long timeAnswerStop = 0;
    /**
     * 1 for true and 0 for false, which is the form showResults compares with Trivia.isCorrect.
     */
    int answer;
    int time;
    int wonCount = 0;
    /**
     * Set by finishGame and checked by the delayed runnable in showResults, so no further round
     * starts once the game has ended.
     */
    boolean gameFinished = false;
    /**
     * Becomes true after finishGame has run; it blocks a second payout and makes a closed
     * interstitial end the activity instead of showing results.
     */
    boolean finishGame = false;
    boolean replay = false;
    /**
     * Amount earned per correct answer; the running total and the final payout are both wonCount
     * times this value.
     */
    long prize = 0;
    /* UI */
    Button button_true;
    Button button_false;
    Button button_end;
    RelativeLayout rl_start;
    RelativeLayout rl_round;
    RelativeLayout rl_finish;
    FrameLayout fade;
    TextView text_q;
    TextView text_result;
    RiseNumberTextView text_satoshi;
    TextView text_truth;
    TextView text_loading;
    TextView text_beready;
    TextView text_lastresult;
    TextView text_amount;

    /* Firebase */
    Firebase gamefb;
    /* Lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlegame);
        AdsHelper.getInstance(this).loadBanner((AdView) this.findViewById(R.id.adView));
        setUI();
        // The answer buttons stay disabled until the first trivia arrives and fight unlocks them.
        lockUI();
        }

    @Override
    public void onResume() {
        super.onResume();
        api = Api.init();
        // Only monitoring starts here; the game itself arrives later through the UserGameStart and
        // SingleGameGetSuccess events.
        api.monitorSingleGame(this.user.profile.id);
        MixpanelHelper.game(this, MixpanelHelper.GAME_SINGLEPLAYER_START);
        // Scales the global prize by the user's rating as a percentage, with a floor of 10. For
        // example, 200 at rating 35 gives 70, while rating 3 gives 6, which is raised to 10.
        prize = (long) (Global.prize_singleplayer * UserManager.getInstance().userRating / 100.0);
        if(prize < 10 )prize = 10;
        }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen mid-game ends it, unless the pause comes from an interstitial being
        // shown, so the periodic ads don't end the game.
        if(!finishGame && !AdsHelper.getInstance(this).interstitialShown)finishGame();
        }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(game != null)api.finishSingleGame(game);
        EventBus.getDefault().unregister(this);
        MixpanelHelper.game(this, MixpanelHelper.GAME_SINGLEPLAYER_FINISH);
        }
    
    /* Events */
    public void onEvent(Event.TriviaGetSuccess event) {
        // The id is recorded before the question is shown, so later draws skip it.
        usedTrivia.add(event.trivia.id);
        currentTrivia = event.trivia;
        fight();
        }

    /**
     * Mid-game, this shows the results that finishRound held back for the ad and preloads the next
     * interstitial. After the game has ended, lastAction's ad is the one closing, so the activity
     * finishes.
     */
    public void onEvent(Event.AdInterstitialClosed event) {
        if(!finishGame){
            showResults();
            AdsHelper.getInstance(this).requestInterstitial(this, AdsHelper.INTERSTITIAL_GAME);
        }else{
            finish();
        }
    }

    public void onEvent(Event.UserGameStart event) {
        api.getSingleGame(event.gameid);
        // Cancels delivery so no other subscriber handles this event.
        EventBus.getDefault().cancelEventDelivery(event);
        }

    public void onEvent(Event.SingleGameGetSuccess event) {
        game = event.game;
        // start runs only while no round has advanced; later updates just replace the stored game.
        if(currentRound == 0) start();
        EventBus.getDefault().cancelEventDelivery(event);
        }

    /* Functions */
    private void start() {
        replay = false;
        fade.setVisibility(View.VISIBLE);
        lockUI();
        // gamefb must be set here, before any answer is written under it.
        gamefb = api.fb_singlegames.child(game.id);
        getTrivia();
        Log.d(TAG, "Starting single game: " + game.id);
    }

    private void getTrivia() {
        Log.d(TAG, "generating random trivia");
        // Random ids run from 0 to Global.trivia_count minus 1.
        int randomid = new Random().nextInt((int)Global.trivia_count);
        while(usedTrivia.contains(randomid)){
            randomid = new Random().nextInt((int)Global.trivia_count);
        }
        api.getTrivia(String.valueOf(randomid));
    }

    private void fight() {
        text_q.setText(currentTrivia.statement);
        unlockUI();
        timeAnswerStart = SystemClock.elapsedRealtime();
        }

    private void answer(boolean answerType) {
        timeAnswerStop = SystemClock.elapsedRealtime();
        lockUI();
        answer = answerType ? 1 : 0;
        time = (int)(timeAnswerStop - timeAnswerStart);
        // Writes under round/<index> of this game's node. For example, answering true in round 3
        // after 2.4 s stores round/3/answer = 1 and round/3/time = 2400.
        gamefb.child("round").child(String.valueOf(currentRound)).child("answer").setValue(answer);
        gamefb.child("round").child(String.valueOf(currentRound)).child("time").setValue(time);
        finishRound();
    }

    private void finishRound() {
        Log.d(TAG, "Finishing round");
        //show ad
        if(currentRound > 0 && currentRound % 5 == 0){
            AdsHelper.getInstance(this).showInterstitial(this);
        }else if (currentRound > 600){
            finishGame();
        }else{
            showResults();
        }
        // Whichever branch runs, the overlay and round layout are shown and the loading texts
        // hidden until showResults brings them back.
        fade.setVisibility(View.VISIBLE);
        rl_start.setVisibility(View.GONE);
        this.rl_round.setVisibility(View.VISIBLE);
        this.text_beready.setVisibility(View.GONE);
        this.text_loading.setVisibility(View.GONE);
        }

    private void showResults() {
        Log.d(TAG, "Showing results");
        int correct = currentTrivia.isCorrect;
        if (answer == correct) {
            wonCount++;
            text_result.setText(getResources().getString(R.string.game_correct));
            text_result.setTextColor(getResources().getColor(R.color.green_300));
            try {
                // Animates the total up to wonCount × prize, e.g. 3 × 70 = 210; if the animation
                // throws, the total is set directly instead.
                text_satoshi.withNumber((int) (wonCount * prize)).setDuration(500).start();
            } catch (Exception e) {
                long oldprize = Long.valueOf(text_satoshi.getText().toString());
                text_satoshi.setText(String.valueOf(wonCount * prize));
                }
        }else{
            text_result.setText(getResources().getString(R.string.game_wrong));
            text_result.setTextColor(getResources().getColor(R.color.red_300));
        }
        YoYo.with(Techniques.FadeIn).duration(500).playOn(findViewById(R.id.text_result));
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(findViewById(R.id.text_truth));
        if(currentTrivia.additionalInfo == null)text_truth.setText("");
        else text_truth.setText(currentTrivia.additionalInfo);
        text_beready.setVisibility(View.VISIBLE);
        text_loading.setVisibility(View.VISIBLE);
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                if(!gameFinished) nextRound();
            }
            }, 2000);
        }

    private void nextRound() {
        // The index is incremented before the trivia request, so the next answer is written under
        // the new round number.
        currentRound++;
        getTrivia();
        UserManager.getInstance().gameAction(UserManager.USERACTION_ROUND);
    }

    private void finishGame() {
        gameFinished = true;
        fade.setVisibility(View.VISIBLE);
        rl_round.setVisibility(View.GONE);
        rl_start.setVisibility(View.GONE);
        rl_finish.setVisibility(View.VISIBLE);
        // currentRound is the index of the round on screen. For example, 7 wins at index 10 give
        // 0.7 and rating_3. At index 0, zero wins gives NaN and rating_0, while one win gives
        // Infinity and rating_5.
        double wonRatio = (double)wonCount / currentRound;
        String resultdesc;
        if(wonRatio < 0.2 || Double.isNaN(wonRatio)){
            resultdesc =  getString(R.string.rating_0);
        }else if(wonRatio < 0.4){
            resultdesc =  getString(R.string.rating_1);
        }else if(wonRatio < 0.6){
            resultdesc =  getString(R.string.rating_2);
        }else if(wonRatio < 0.8){
            resultdesc =  getString(R.string.rating_3);
        }else if(wonRatio < 1){
            resultdesc =  getString(R.string.rating_4);
        }else{
            resultdesc =  getString(R.string.rating_5);
        }
        // rounds count from zero, so currentRound + 1 rounds are played, the one on screen included
        if(wonCount > currentRound + 1){
            wonCount = 0;
            MixpanelHelper.hit(this, MixpanelHelper.SUSPICIOUS_ACTIVITY, "singleplayer_classic_high_win");
        }
        // For example, a prize of 70 and 7 wins pay 490.
        long result = prize * wonCount;
        text_lastresult.setText(resultdesc);
        YoYo.with(Techniques.Tada).duration(700).playOn(findViewById(R.id.text_lastresult));
        text_amount.setText("+ " + String.format(getResources().getString(R.string.amount_satoshi),result));
        text_amount.setTextColor(getResources().getColor(R.color.green_300));
        // The award runs only on the first call, so the back dialog, onPause and round 600 can't
        // each pay out.
        if(!finishGame) {
            user.won(result);
            UserManager.getInstance().gameAction(UserManager.USERACTION_SINGLEGAME_FINISHED);
        }
        finishGame = true;
        button_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay = false;
                lastAction();
                }
            });
        }

    /**
     * Hides all layouts, reports the game finished, clears isStartingGame and shows an
     * interstitial. Because the finishGame flag is already set, closing that ad finishes the
     * activity.
     */
    private void lastAction() {
        rl_start.setVisibility(View.GONE);
        rl_round.setVisibility(View.GONE);
        rl_finish.setVisibility(View.GONE);
        api.finishSingleGame(game);
        user.isStartingGame = false;
        AdsHelper.getInstance(this).showInterstitial(this);
    }

    /**
     * Reports a walkover for the game, closes this screen and opens MainActivity.
     */
    private void walkover() {
        api.walkoverSingleGame(game);
        this.finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /* UI */
    private void lockUI() {
        button_true.setEnabled(false);
        button_false.setEnabled(false);
        }

    private void unlockUI() {
        fade.setVisibility(View.GONE);
        button_true.setEnabled(true);
        button_false.setEnabled(true);
        }

    /**
     * Binds every view field; it must run before lockUI, which uses the buttons, as onCreate does.
     */
    private void setUI() {
        button_true = (Button)findViewById(R.id.button_true);
        button_false = (Button)findViewById(R.id.button_false);
        button_end = (Button)findViewById(R.id.button_end);
        text_q = (TextView)findViewById(R.id.text_q);
        text_result = (TextView)findViewById(R.id.text_result);
        text_satoshi = (RiseNumberTextView)findViewById(R.id.text_satoshi);
        text_truth = (TextView)findViewById(R.id.text_truth);
        text_loading = (TextView)findViewById(R.id.text_loading);
        text_beready = (TextView)findViewById(R.id.text_beready);
        text_lastresult = (TextView)findViewById(R.id.text_lastresult);
        text_amount = (TextView)findViewById(R.id.text_amount);
        fade = (FrameLayout)findViewById(R.id.fade);
        rl_start = (RelativeLayout)findViewById(R.id.rl_start);
        rl_round = (RelativeLayout)findViewById(R.id.rl_round);
        rl_finish = (RelativeLayout)findViewById(R.id.rl_finish);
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
        // Banner clicks are only logged as an analytics event.
        findViewById(R.id.adView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.hit(getBaseContext(), MixpanelHelper.TYPE_AD, MixpanelHelper.AD_BANNER_GAME);
            }
        });
        }

    @Override
    public void onBackPressed() {
        // Asks for confirmation; "yes" ends the game through finishGame, which shows the finish
        // layout and pays out once, and "no" just closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("exit?");
        alertDialog.setMessage("do you really want to finish the game?");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                alertDialog.dismiss();
                }
            });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishGame();
            }
            });
        alertDialog.show();
        }

}
