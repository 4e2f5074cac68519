/*
 * Runs one single-player true/false trivia game driven by EventBus events and timed round
 * callbacks. A UserGameStart event fetches the game and SingleGameGetSuccess starts it. Each round
 * then asks the Api for a random unused trivia, and its arrival as TriviaGetSuccess shows the
 * question and unlocks the buttons. An answer is written with its time to the game's Firebase node
 * and scored. After two seconds the next round starts or, once hearts drop below zero, finishGame
 * rates the run and pays the winnings. The gameFinished and finishGame flags stop the delayed
 * round step after the game ends and let only the first finishGame call pay out.
 */
package com.zennono.light.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;
import com.amulyakhare.textdrawable.TextDrawable;
import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.api.Api;
import com.zennono.light.model.SingleGame;
import com.zennono.light.model.Trivia;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.MixpanelHelper;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zennono.light.util.risenumber.RiseNumberTextView;
import com.firebase.client.Firebase;

import de.greenrobot.event.EventBus;

import icepick.State;

import java.util.ArrayList;
import java.util.Random;

public class SingleGameActivity_v2
        extends BaseActivity
{

    static final String TAG = "SingleGameActivity_v2";

    /**
     * Static, so the fetched game is shared by all instances of this activity and outlives any one
     * of them; onDestroy and lastAction report it finished through the Api.
     */
    static SingleGame game;
    static boolean replay = false;
    int currentRound = 0;
    /**
     * Trivia ids already shown in this game; getTrivia rerolls any id found here, and ids are
     * added only when a trivia actually arrives.
     */
    ArrayList<Integer> usedTrivia = new ArrayList<>();
    /**
     * 1 for a true answer and 0 for false, compared with Trivia.isCorrect in showResults.
     */
    int answer;
    /**
     * Taken from elapsedRealtime, which ignores wall-clock changes; their difference becomes time
     * in milliseconds.
     */
    long timeAnswerStart = 0, timeAnswerStop = 0;
    int wonCount = 0;
    long wonSatoshi = 0;

    @State int level = 0;
    @State long points = 0;
    @State long nextLevelPoints = Global.firstLevel;
    /**
     * A wrong answer removes one heart and the game ends only when hearts fall below zero, so six
     * wrong answers end it from the start value of five.
     */
    @State int hearts = 5;
    /**
     * Milliseconds taken on the last answer, read by calculatePoints for the speed bonus.
     */
    int time;

    //UI
    Button button_true;
    Button button_false;
    Button button_end;
    TextView text_q;
    TextView text_result;
    RiseNumberTextView text_satoshi;
    TextView text_prize;
    TextView text_loading;
    TextView text_beready;
    TextView text_truth;
    TextView text_lastresult;
    TextView text_amount;

    TextView text_levelup;
    TextView text_points;

    FrameLayout fade;
    RelativeLayout rl_start;
    RelativeLayout rl_round;
    RelativeLayout rl_finish;
    IconRoundCornerProgressBar level_progress;

    /**
     * Set at the start of finishGame so the pending round callback in showResults stops instead of
     * starting another round.
     */
    boolean gameFinished = false;
    /**
     * Set at the end of finishGame; it guards the payout and keeps onPause and onResume from
     * ending the game again.
     */
    boolean finishGame = false;

    Api api;
    Firebase gamefb;

    Trivia currentTrivia;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlegame_v2);
        setUI();
        // setUI must run first, because lockUI uses the button fields it assigns.
        lockUI();
        MixpanelHelper.game(this, MixpanelHelper.GAME_SINGLEPLAYER_START);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        api = Api.init();
        // The game itself arrives later through the UserGameStart and SingleGameGetSuccess
        // handlers below.
        api.monitorSingleGame(user.profile.id);
        // Coming back to a game already past its first round ends it instead of resuming it.
        if(!finishGame && currentRound>0) finishGame();
        AdsHelper.getInstance(this).requestInterstitial(this, AdsHelper.INTERSTITIAL_GAME);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen ends an unfinished game, except when the pause comes from the
        // interstitial ad being shown.
        if(!finishGame  && !AdsHelper.getInstance(this).interstitialShown) finishGame();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (game != null) api.finishSingleGame(game);
        EventBus.getDefault().unregister(this);

        MixpanelHelper.game(this,MixpanelHelper.GAME_SINGLEPLAYER_FINISH);
    }


    public void onEvent(Event.TriviaGetSuccess event)
    {
        // The id is recorded before the question is shown so getTrivia never picks it again in
        // this game.
        usedTrivia.add(event.trivia.id);
        currentTrivia = event.trivia;
        fight();
    }

    public void onEvent(Event.AdInterstitialClosed event)
    {
        // The interstitial is shown from lastAction at the end of a game, so closing any
        // interstitial closes this activity.
        finish();
    }

    public void onEvent(Event.UserGameStart event)
    {
        api.getSingleGame(event.gameid);
        // Cancelling stops subscribers later in EventBus's delivery order from also handling this
        // game start.
        EventBus.getDefault().cancelEventDelivery(event);

    }

    public void onEvent(Event.SingleGameGetSuccess event)
    {
        game = event.game;
        // Only starts at round zero, so a repeated fetch during a game just replaces the stored
        // game.
        if(currentRound==0) start();
        EventBus.getDefault().cancelEventDelivery(event);
    }


    private void start()
    {
        replay = false;
        currentRound = 0;
        fade.setVisibility(View.VISIBLE);
        lockUI();
        drawHearts();

        // All round answers of this game are written under this Firebase node.
        gamefb = api.fb_singlegames.child(game.id);

        getTrivia();

        Log.d(TAG,"Starting single game: "+game.id);

    }

    private void getTrivia()
    {

        Log.d(TAG,"generating random trivia");

        // Picks an id from 0 to trivia_count minus one and rerolls while it is in usedTrivia; the
        // question comes back asynchronously as TriviaGetSuccess.
        int randomid = new Random().nextInt((int) Global.trivia_count);
        while (usedTrivia.contains(randomid))
            randomid = new Random().nextInt((int) Global.trivia_count);

        api.getTrivia(String.valueOf(randomid));

    }

    private void fight()
    {
        text_q.setText(currentTrivia.statement);
        unlockUI();
        // Timing starts only once the question is visible and the buttons are enabled.
        timeAnswerStart = SystemClock.elapsedRealtime();

    }

    private void answer(boolean answerType)
    {
        timeAnswerStop = SystemClock.elapsedRealtime();
        lockUI();
        answer = answerType ? 1 : 0;
        // For example, a start of 10000 and a stop of 11450 give 1450 ms, worth 2 bonus points in
        // calculatePoints.
        time = (int) (timeAnswerStop - timeAnswerStart );
        // Both values go under round/<currentRound> of the game node, the answer as 1 or 0 and the
        // time in milliseconds.
        gamefb.child("round").child(String.valueOf(currentRound)).child("answer").setValue(answer);
        gamefb.child("round").child(String.valueOf(currentRound)).child("time").setValue(time);

        finishRound();
    }

    private void finishRound()
    {

        Log.d(TAG,"Finishing round");

        // The results are drawn first, then the view switches from the start panel to the round
        // panel.
        showResults();

        rl_start.setVisibility(View.GONE);
        rl_round.setVisibility(View.VISIBLE);

        text_beready.setVisibility(View.GONE);
        text_loading.setVisibility(View.GONE);
    }

    private void showResults()
    {
        Log.d(TAG,"Showing results");

        fade.setVisibility(View.VISIBLE);
        int correct = currentTrivia.isCorrect;
        // Taken before manageLevel, so the prize shown is the one added.
        long prize = 0;

        // A correct answer adds points and a prize; a wrong one only costs a heart, leaving points
        // and winnings unchanged.
        if (answer == correct)
        {
            wonCount++;
            points += calculatePoints();
            prize = calculatePrize();
            wonSatoshi += prize;
        }
        else
            hearts--;

        // Runs after points change so setTopUI draws the new level and progress.
        manageLevel();

        setResultsUI(answer == correct);
        setTopUI(answer == correct, prize);

        // After two seconds of showing the result, the next question is fetched or, with hearts
        // below zero, the game ends. The gameFinished check drops this step if the game was ended
        // meanwhile, for example by back press or pause.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (gameFinished) return;
                if (hearts < 0)
                    finishGame();
                else
                {
                    nextRound();
                }
            }
        }, 2000);
    }

    private void nextRound()
    {
        // The round number is raised before fetching so the next answer is stored under the new
        // round.
        currentRound++;
        getTrivia();
        UserManager.getInstance().gameAction(UserManager.USERACTION_ROUND);
    }

    private void finishGame()
    {

        // Set first so the delayed round step in showResults does nothing from here on.
        gameFinished = true;
        fade.setVisibility(View.VISIBLE);

        rl_round.setVisibility(View.GONE);
        rl_start.setVisibility(View.GONE);
        rl_finish.setVisibility(View.VISIBLE);



        String rating;

        // rounds count from zero, so currentRound + 1 rounds are played, the one on screen included
        double wonRatio = (double) wonCount/(currentRound+1);

        // Example: 3 correct of 5 rounds gives 0.6, which fails the 0.6 test and passes the 0.8
        // test, so rating_3 is shown; only a perfect run reaches rating_5.
        if((wonRatio<0.2)||(Double.isNaN(wonRatio)))
        {
            rating = getString(R.string.rating_0);
        }
        else if(wonRatio<0.4)
        {
            rating = getString(R.string.rating_1);
        }
        else if(wonRatio<0.6)
        {
            rating = getString(R.string.rating_2);

        }
        else if(wonRatio<0.8)
        {
            rating = getString(R.string.rating_3);

        }
        else if(wonRatio<1)
        {
            rating = getString(R.string.rating_4);

        }
        else
        {
            rating = getString(R.string.rating_5);

        }

        text_lastresult.setText(rating);
        YoYo.with(Techniques.Tada).duration(700).playOn(findViewById(R.id.text_lastresult));

        // The amount shown is set before the check below, which may zero what is actually
        // credited.
        text_amount.setText("+ " + String.format(getResources().getString(R.string.amount_satoshi), wonSatoshi));
        text_amount.setTextColor(getResources().getColor(R.color.green_300));

        // Only the first call pays out and submits the score; later calls just redraw the finish
        // panel.
        if(!finishGame)
        {
            // Winnings above 2000 with currentRound at most 10, above 5000 at most 20, above 10000
            // at most 30, or a ratio above one, are zeroed and logged; user.won is still called,
            // with zero. Example: 2100 won at currentRound 8 pays nothing.
            if ((wonSatoshi > 2000 && currentRound <= 10) || (wonSatoshi > 5000 && currentRound <= 20) || (wonSatoshi > 10000 && currentRound <= 30)||(wonRatio>1)) {

                wonSatoshi=0;
                MixpanelHelper.hit(this, MixpanelHelper.SUSPICIOUS_ACTIVITY, "singleplayer_new_high_win");

            }

            user.won(wonSatoshi);
            api.submitScore(points);
            UserManager.getInstance().gameAction(UserManager.USERACTION_SINGLEGAME_FINISHED);

        }

        finishGame = true;

        // The end button closes out the game through lastAction rather than finishing the activity
        // directly.
        button_end.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                replay = false;
                lastAction();
            }
        });
    }

    /**
     * Hides every panel, reports the game finished, clears the user's starting flag and shows the
     * interstitial, whose close event finishes the activity.
     */
    private void lastAction()
    {
        rl_start.setVisibility(View.GONE);
        rl_round.setVisibility(View.GONE);
        rl_finish.setVisibility(View.GONE);

        api.finishSingleGame(game);

        user.isStartingGame=false;

        AdsHelper.getInstance(this).showInterstitial(this);


    }

    /**
     * Reports a walkover for the game, closes this activity and opens MainActivity.
     */
    private void walkover()
    {
        api.walkoverSingleGame(game);
        finish();

        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);

    }


    /**
     * Only disables the buttons; callers show the fade overlay themselves.
     */
    private void lockUI()
    {
        button_true.setEnabled(false);
        button_false.setEnabled(false);
    }

    /**
     * Also hides the fade overlay, so a question becomes interactive only once the overlay is
     * gone.
     */
    private void unlockUI()
    {
        fade.setVisibility(View.GONE);
        button_true.setEnabled(true);
        button_false.setEnabled(true);
    }

    private void setResultsUI(boolean won)
    {
        if (won)
        {
            text_result.setText(getResources().getString(R.string.game_correct));
            text_result.setTextColor(getResources().getColor(R.color.green_300));
        }
        else
        {
            text_result.setText(getResources().getString(R.string.game_wrong));
            text_result.setTextColor(getResources().getColor(R.color.red_300));
        }

        YoYo.with(Techniques.FadeIn).duration(500).playOn(findViewById(R.id.text_result));

        YoYo.with(Techniques.FadeIn).duration(1000).playOn(findViewById(R.id.text_truth));

        // A missing explanation clears the previous round's text rather than leaving it on screen.
        if(currentTrivia.additionalInfo==null)
            text_truth.setText("");
        else
            text_truth.setText(currentTrivia.additionalInfo);

        text_beready.setVisibility(View.VISIBLE);
        text_loading.setVisibility(View.VISIBLE);

    }

    private void setTopUI(boolean won, long prize)
    {
        if (won)
        {
            try
            {
                // Animates the counter up to the total winnings; if that throws, the fallback
                // parses the number shown and adds this round's prize.
                text_satoshi.withNumber((int) wonSatoshi).setDuration(500).start();
            }
            catch (Exception e)
            {
                long t = Long.valueOf(text_satoshi.getText().toString());
                text_satoshi.setText(String.valueOf(prize + t));
            }

            text_prize.setText("+" + prize);
            text_prize.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeOutDown).duration(1000).playOn(findViewById(R.id.text_prize));
        }
        else
            drawHearts();

        drawLevel();
    }

    /**
     * Outlines the first 5 minus hearts heart images, found by the ids image_heart1 to
     * image_heart5; with 3 hearts left, image_heart1 and image_heart2 are outlined. Nothing is
     * drawn once hearts is below zero.
     */
    private void drawHearts()
    {
        if(hearts>=0)
        {
            for (int i = 0; i < 5 - hearts; i++)
            {
                int id = getResources().getIdentifier("image_heart" + (i + 1), "id", getPackageName());
                ImageView image = (ImageView) findViewById(id);
                image.setImageResource(R.drawable.ic_favorite_border_white_36dp);

            }
        }
    }

    private void drawLevel()
    {

        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .width(Util.dpToPx(SingleGameActivity_v2.this,30))  // width in px
                .height(Util.dpToPx(SingleGameActivity_v2.this,30)) // height in px
                .textColor(Color.WHITE)
                .bold()
                .endConfig()
                .buildRect(String.valueOf(level), getResources().getColor(android.R.color.transparent));

        // The served progress bar (2.0.3) takes only icon resources, so the drawable goes on its icon view.
        ((ImageView) level_progress.findViewById(R.id.iv_progress_icon)).setImageDrawable(drawable);

        // Progress is measured within the current level: points above the previous level's
        // threshold, out of that level's span. At level 0 the previous threshold is 0 because
        // calculateLevelPoints(-1) truncates 2^-1 to 0, so the bar shows points out of firstLevel.
        level_progress.setProgress(points - calculateLevelPoints(level - 1));
        level_progress.setMax(nextLevelPoints - calculateLevelPoints(level - 1));
        text_points.setText(points+" points");

    }

    private void manageLevel()
    {
        int prevLevel = level;
        if(points>=Global.firstLevel)
        {
            // The level is one more than Util.log2 of how many whole firstLevel amounts the points
            // hold; below firstLevel the level stays as it was.
            level = Util.log2((int) Math.floor((double) points /Global.firstLevel)) +1;
        }
        // At level 0, nextLevelPoints keeps its initial firstLevel value.
        if(level!=0)
        {
            nextLevelPoints = calculateLevelPoints(level);
        }
        // Points only grow in this class, so the level never drops; a rise plays the level-up
        // slide.
        if(prevLevel<level)
        {
            text_levelup.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideOutUp).duration(2000).playOn(findViewById(R.id.text_levelup));
        }

    }


    // Points needed for a level double with each level
    private long calculateLevelPoints(int level)
    {
        // The int cast truncates, so level -1 yields 0 and level 2 yields four times firstLevel.
        return Global.firstLevel * (int) Math.pow(2, level);
    }

    /**
     * Sums basicPoints, a speed bonus (3 under 1 s, 2 under 2 s, 1 under 3 s), a wallet bonus of
     * wallet / walletDivider rounded down and capped at 5, and twice the level. Example: 1450 ms
     * at level 2 with a capped wallet bonus gives basicPoints + 2 + 5 + 4.
     */
    private long calculatePoints(){
        long p = Global.basicPoints;

        if(time>=3000){
            p+=0;
        }
        else if(time>=2000){
            p+=1;
        }
        else if(time>=1000){
            p+=2;
        }
        else{
            p+=3;
        }

        // The compound assignment narrows the double result back to long.
        p += Math.min(Math.floor(Double.valueOf(user.profile.wallet)/ Global.walletDivider),5);

        p += (level*2);

        return p;

    }

    private long calculatePrize()
    {
        // A round worth 35 points or more pays a flat 350. Otherwise the prize is points × 10
        // scaled by the userRating percent, with a floor of 10. Example: 20 points at rating 50
        // gives 100; 3 points at rating 20 gives 6, raised to 10.
        long prize;
        if(calculatePoints()>=35)
            prize = 350;
        else
        {
            // calculatePoints reads only fields, so calling it again gives the same value as the
            // test above.
            prize = (long) (calculatePoints() * 10.0 * UserManager.getInstance().userRating / 100.0);
            if (prize < 10)
                prize = 10;
        }
        return prize;
    }

    private void setUI()
    {
        button_true = (Button) findViewById(R.id.button_true);
        button_false = (Button) findViewById(R.id.button_false);
        button_end = (Button) findViewById(R.id.button_end);
        text_q = (TextView) findViewById(R.id.text_q);
        text_result = (TextView) findViewById(R.id.text_result);
        text_satoshi = (RiseNumberTextView) findViewById(R.id.text_satoshi);
        text_prize = (TextView) findViewById(R.id.text_prize);
        text_truth = (TextView) findViewById(R.id.text_truth);
        text_loading = (TextView) findViewById(R.id.text_loading);
        text_beready = (TextView) findViewById(R.id.text_beready);
        text_lastresult = (TextView) findViewById(R.id.text_lastresult);
        text_amount = (TextView) findViewById(R.id.text_amount);

        fade = (FrameLayout) findViewById(R.id.fade);

        rl_start = (RelativeLayout) findViewById(R.id.rl_start);
        rl_round = (RelativeLayout) findViewById(R.id.rl_round);
        rl_finish = (RelativeLayout) findViewById(R.id.rl_finish);

        button_true.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                answer(true);
            }
        });

        button_false.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                answer(false);
            }
        });

        level_progress = (IconRoundCornerProgressBar) findViewById(R.id.progress_level);

        text_levelup = (TextView) findViewById(R.id.text_levelup);

        text_points = (TextView) findViewById(R.id.text_points);

        // Draws the level badge and progress for the initial state; it needs level_progress and
        // text_points assigned above.
        drawLevel();

    }

    @Override
    public void onBackPressed()
    {
        // Back does not close the screen: yes ends the game and shows the finish panel, and no
        // just dismisses the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(SingleGameActivity_v2.this).create();
        alertDialog.setTitle("exit?");
        alertDialog.setMessage("do you really want to finish the game?");
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "no", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.cancel();
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finishGame();
            }
        });
        alertDialog.show();
    }


}
