/*
 * Static helpers for a game app: a level derived from win and loss counts, a user score built from
 * ad and play statistics, colour and rank text for scores, and UTC timestamp formatting and
 * parsing with relative-time text. It also covers image loading, EXIF-based rotation and export,
 * dp/px conversion, small UI and device checks, plus shared key and state constants. The methods
 * keep no mutable state; prettyTime builds on timeFromString, calculateAverageUserRating builds on
 * map, and rotateBitmap builds on getExifOrientation. Timestamps written by currentTimeToString
 * and dateToString use the same UTC pattern that timeFromString reads back.
 */
package com.zennono.light.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.dialog.PersistentDialog;
import com.zennono.light.model.UserActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rsg.mailchimp.api.MailChimpApiException;
import rsg.mailchimp.api.lists.ListMethods;

public class Util {

    /**
     * Scales the rating from calculateRating (a fraction between 0 and 1) to a whole number by
     * flooring. For example, 9 wins and 1 loss give about 0.1078, so the level is 10; with no
     * games at all the rating is 0 and so is the level.
     */
    public static int level(int winCount, int lossCount) {
        double rating = calculateRating(winCount, lossCount) * 100d;
        int finalLevel = (int) Math.floor(rating);
        return finalLevel;
    }

    /**
     * Computes a Wilson-style lower confidence bound, but phat is built from a third of the
     * positive count, so the result stays well below the plain win share. Worked example for 9
     * positive and 1 negative: n=10, phat=0.3, the numerator is 0.3+0.19208-0.34288=0.1492 and the
     * denominator is 1.38416, giving about 0.1078.
     */
    public static Double calculateRating(int positive, int negative) {
        int n = positive + negative;
        double z = 1.96; // 95% confidence
        double phat = (positive / 3d) / n;
        double rating = (phat + z * z / (2 * n) - z * Math.sqrt((phat * (1 - phat) + z * z / (4 * n)) / n)) / (1 + z * z / n);
        // With n=0 both phat and the z*z/(2*n) terms become 0/0 or infinite, so the formula yields
        // NaN; that case is mapped to 0 so callers get a usable value.
        if (Double.isNaN(rating))
            rating = 0d;
        return rating;
    }

    /**
     * Builds a score from all activity records: a click-rate term (parabola or a flat 50), a
     * 10-point bonus for long viewing time, up to 5 points each for single games, multi games and
     * rounds, minus 10 for each record with a click share over 50%. The highest reachable total is
     * 100. An empty list scores 50, because the NaN click rate and the NaN average length both
     * fail their comparisons.
     */
    public static double calculateAverageUserRating(ArrayList<UserActivity> usv) {
        double average = 0;
        double adsclicked = 0;
        double adsshown = 0;
        double averagelength = 0;
        long singlegamesplayed = 0;
        long multigamesplayed = 0;
        long roundsplayed = 0;

        // Check each item
        for (UserActivity ua : usv) {
            // A record with ads clicked but none shown divides by zero to Infinity and is
            // penalised; one with zero clicks and zero shown gives NaN and is not.
            if ((double)ua.adsClicked / ua.adsShown * 100 > 50) {
                // User clicked over 50% of ads, yikes...
                average -= 10;
            }
            adsclicked += ua.adsClicked;
            adsshown += ua.adsShown;
            averagelength += ua.avgAdTime;
            singlegamesplayed += ua.singleGamesPlayed;
            multigamesplayed += ua.multiGamesPlayed;
            roundsplayed += ua.roundsPlayed;
        }

        // Click rate in percent over all activities
        double crr = adsclicked / adsshown * 100;
        // More than 10 ads shown or a click rate above 50% goes through the parabola; anything
        // else, including no ads shown yet (a click rate of 0/0), gets the flat 50.
        if (adsshown > 10 || crr > 50) {
            // Parabola over the click rate, never below zero
            double i = Math.max(-1 * Math.pow((3 * crr / 5) - 8, 2) + 75, 0);
            // The parabola peaks at 75 for a click rate of about 13.3%. At 0% it gives 11
            // (−64+75), at 25% it gives 26 (−49+75), and above about 27.8% it is clamped to 0.
            average += i;
        } else {
            // Few ads shown and a low click rate: flat score
            average += 50;
        }

        // Averages avgAdTime over the number of records, not over the ads shown, before testing
        // the threshold.
        if ((averagelength / usv.size()) >= 2000) {
            // Long average ad viewing time
            average += 10;
        }

        // Let's award points based on activity
        average += Math.floor(map(singlegamesplayed, 0, 10, 0, 5));

        // Each counter is clamped to its range, scaled onto 0..5 and floored, so for example 4
        // single games give 2, 3 multi games give 3, and 999 rounds give 4.995, which floors to 4.
        average += Math.floor(map(multigamesplayed, 0, 5, 0, 5));

        average += Math.floor(map(roundsplayed, 0, 1000, 0, 5));

        return average;
    }

    /**
     * Picks a colour band by thresholds checked from the top down, each band being exclusive at
     * its lower edge; a rating of exactly 90 falls into greenlight. NaN fails every comparison,
     * including the last one, so it keeps the yellowdark default.
     */
    public static int getRatingColor(Context ctx, double rating) {
        int ret = ctx.getResources().getColor(R.color.rating_yellowdark);
        if (rating > 90) {
            ret = ctx.getResources().getColor(R.color.rating_greendark);
        } else if (rating > 75) {
            ret = ctx.getResources().getColor(R.color.rating_greenlight);
        } else if (rating > 60) {
            ret = ctx.getResources().getColor(R.color.rating_yellowlight);
        } else if (rating > 50) {
            ret = ctx.getResources().getColor(R.color.rating_yellowdark);
        } else if (rating > 35) {
            ret = ctx.getResources().getColor(R.color.rating_orangelight);
        } else if (rating > 20) {
            ret = ctx.getResources().getColor(R.color.rating_orangedark);
        } else if (rating > 10) {
            ret = ctx.getResources().getColor(R.color.rating_redlight);
        } else if (rating <= 10) {
            ret = ctx.getResources().getColor(R.color.rating_reddark);
        }
        return ret;
    }

    /**
     * Maps a score onto five rank strings in bands of 20, with each lower edge exclusive; 80 gives
     * rank_3, while 0, negative values and NaN all fall through to rank_0.
     */
    public static String getRatingString(Context ctx, double rating) {
        String ret;
        if (rating > 80) {
            ret = ctx.getResources().getString(R.string.rank_4);
        } else if (rating > 60) {
            ret = ctx.getResources().getString(R.string.rank_3);
        } else if (rating > 40) {
            ret = ctx.getResources().getString(R.string.rank_2);
        } else if (rating > 20) {
            ret = ctx.getResources().getString(R.string.rank_1);
        } else {
            ret = ctx.getResources().getString(R.string.rank_0);
        }
        return ret;
    }

    /**
     * Creates a new player for each call; the completion listener resets and releases it, so the
     * caller keeps no handle and nothing has to be freed later.
     */
    public static void soundNotification(Context ctx) {
        MediaPlayer mp = MediaPlayer.create(ctx, R.raw.notification);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }

        });
        mp.start();
    }

    /**
     * Parses the input as a UTC timestamp and returns an empty string when it cannot be parsed.
     * Otherwise the age in seconds is reduced step by step, with integer division, into seconds,
     * minutes or hours. From 24 to 47 hours it gives "yesterday", and at 48 hours or more the day
     * of the month with the month name in the default locale.
     */
    public static String prettyTime(String input, Context cntx) {
        String output = "";
        Date comptime = timeFromString(input);
        if (comptime != null) {
            String lang = Locale.getDefault().getLanguage();
            Calendar c = Calendar.getInstance();
            c.setTime(comptime);
            Calendar s = Calendar.getInstance();
            long old = c.getTimeInMillis();
            long compare = (s.getTimeInMillis() - old) / 1000;
            long finalResult = 0;

            /* sec */
            if (compare <= 1) {
                // Times in the future give a negative difference, so they also land here as one
                // second.
                output = "1 " + cntx.getResources().getString(R.string.second);
            } else if (compare < 60) {
                output = compare + " " + cntx.getResources().getString(R.string.seconds2);
            } else {

                /* min */
                finalResult = (compare / 60);
                // The division truncates, so 119 seconds become 1 minute; 7500 seconds become 125
                // minutes and then 2 hours below.
                if (finalResult <= 1) {
                    output = "1 " + cntx.getResources().getString(R.string.minute);
                } else if (finalResult < 60) {
                    output = finalResult + " " + cntx.getResources().getString(R.string.minutes2);
                } else {

                    /* hour */
                    finalResult = finalResult / 60;
                    if (finalResult <= 1) {
                        output = "1 " + cntx.getResources().getString(R.string.hour);
                    } else if (finalResult < 24) {
                        output = finalResult + " " + cntx.getResources().getString(R.string.hours2);
                    } else {

                        /* day */
                        if (finalResult < 48) {
                            output = cntx.getResources().getString(R.string.yesterday);
                        } else {

                            /* older: day and month */
                            String time = "";
                            if (c.get(Calendar.MINUTE) < 10) {
                                time = "0";
                            }
                            time = c.get(Calendar.HOUR_OF_DAY) + ":" + time + c.get(Calendar.MINUTE);
                            // Only the day and month go into the result; the year is not shown.
                            output = c.get(Calendar.DAY_OF_MONTH) + " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * Uses the same pattern and UTC zone that timeFromString parses, so the stored text can be
     * read back as the same instant.
     */
    public static String currentTimeToString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = f.format(new Date());
        return format;
    }

    public static String currentDateToString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = f.format(new Date());
        return format;
    }

    /**
     * The input must be non-null. Anything from the first dot onward is dropped, and parse
     * failures are swallowed and give null. DateFormat.parse does not require the whole string to
     * be consumed, so a full date-time string also parses, to midnight UTC of its date.
     */
    public static Date dateFromString(String input) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        String datestr = input;
        if (input.contains(".")) {
            datestr = input.substring(0, input.indexOf("."));
        }
        try {
            date = format.parse(datestr);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * The input must be non-null. A trailing fractional-seconds part after the first dot is cut
     * off before parsing in UTC; on failure the result is null rather than an exception.
     */
    public static Date timeFromString(String input) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        String datestr = input;
        if (input.contains(".")) {
            datestr = input.substring(0, input.indexOf("."));
        }
        try {
            date = format.parse(datestr);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Formats in UTC with the pattern timeFromString reads, so the two round-trip to the second.
     */
    public static String dateToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = format.format(date);
        return dateString;
    }

    /**
     * Looks up the media DATA column through the content resolver; when the query returns no
     * cursor it falls back to the path part of the URI itself.
     */
    public static String uriToPath(Context ctx, Uri uri) {
        String path = "";
        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
            cursor.close();
        } else
            path = uri.getPath();

        return path;
    }

    /**
     * The URI is turned into a string and parsed again before opening. The stream is closed by
     * try-with-resources, and any failure is logged and gives null, as does an undecodable stream.
     */
    public static Bitmap uriToBitmap(Uri uri, Context ctx) {
        String path = uri.toString();
        Bitmap bitmap = null;
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(path))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reads the EXIF orientation from the file at src and applies the matching matrix. The result
     * is either the input itself or a new bitmap; in the second case the input has been recycled
     * and must not be used again.
     */
    public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
        try {
            int orientation = getExifOrientation(src);

            // A normal EXIF orientation is already upright, so the bitmap is returned untouched and
            // is not recycled.
            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                return bitmap;
            }

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                // Order matters here: rotate first, then mirror horizontally. Transpose and
                // transverse combine a quarter turn with the same mirror.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                default:
                    return bitmap;
            }

            try {
                // Filtering is on for smoother rotated output; if memory runs out, the untouched
                // input is returned and is not recycled.
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return oriented;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Reads the orientation tag through reflection, behind an API-level check. Every exception is
     * caught and logged, so callers receive ORIENTATION_NORMAL instead of an error.
     */
    private static int getExifOrientation(String src) throws IOException {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                Class<?> exifClass = Class.forName("android.media.ExifInterface");
                Constructor<?> exifConstructor = exifClass.getConstructor(String.class);
                Object exifInstance = exifConstructor.newInstance(src);
                Method getAttributeInt = exifClass.getMethod("getAttributeInt", String.class, Integer.TYPE);
                Field tagOrientationField = exifClass.getField("TAG_ORIENTATION");
                String tagOrientation = (String) tagOrientationField.get(null);
                // The normal orientation passed here is the value used when the tag is absent. Any
                // failure above also leaves it, so rotateBitmap treats the image as upright.
                orientation = (Integer) getAttributeInt.invoke(exifInstance, tagOrientation, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Log tag used by bitmapToFile; the other constants are shared key names and state values, and
     * the WAITING and WALKOVER values are the same strings in the user and game groups.
     */
    public static final String TAG = "Util";
    public static final String REFERRAL_PRIZE = "referral_prize";
    public static final String REFERRED_PRIZE = "referred_prize";
    public static final String SPECIALOFFER = "specialOffer";

    public static final String TRANSACTION_DEPOSIT = "DEPOSIT";
    public static final String TRANSACTION_WITHDRAW = "WITHDRAW";

    public static final String GAME_USER_READY = "READY";
    public static final String GAME_USER_WAITING = "WAITING";
    public static final String GAME_USER_WALKOVER = "WALKOVER";
    public static final String GAME_STATE = "game_state";
    public static final String GAME_INVITER = "inviter";
    public static final String GAME_INVITER_STATE = "inviter_state";
    public static final String GAME_INVITED = "invited";
    public static final String GAME_INVITED_STATE = "invited_state";
    public static final String GAME_STATE_WAITING = "WAITING";
    public static final String GAME_STATE_WALKOVER = "WALKOVER";
    public static final String GAME_STATE_ACCEPTED = "ACCEPTED";
    public static final String GAME_STATE_DECLINED = "DECLINED";
    public static final String GAME_PRIZE1 = "prize1";
    public static final String GAME_PRIZE2 = "prize2";
    public static final String GAME_PRIZE3 = "prize3";
    public static final String GAME_SPRIZE1 = "sprize1";
    public static final String GAME_SPRIZE2 = "sprize2";
    public static final String GAME_SPRIZE3 = "sprize3";
    public static final String TRIVIA_COUNT = "trivia_count";
    public static final String CURRENTVERSION = "currentVersion";

    /**
     * Integer codes for a player slot: unset, the local player, or the opponent.
     */
    public static final int PLAYER_UNSET = 0;
    public static final int PLAYER_ME = 1;
    public static final int PLAYER_OP = 2;

    /**
     * Runs the subscribe call on a new thread and returns at once, with no result reported back.
     * The API key and list id come from string resources. Only the API exception is caught and
     * logged; the finally block logs completion either way.
     */
    public static void addEmailToMailchimpList(final Context ctx, final String email) {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                ListMethods listMethods = new ListMethods(ctx.getString(R.string.mailchimp_key));
                try {
                    listMethods.listSubscribe(ctx.getString(R.string.mailchimp_list), email);
                } catch (MailChimpApiException e) {
                    Log.e("MailChimp", "Exception subscribing person: " + e.getMessage());
                } finally {
                    Log.d("MailChimp", "Email subscribe finished");
                }
            }
        };
        new Thread(run).start();
    }

    /**
     * Returns true only when Global.currentVersion, read as a decimal number, is strictly greater
     * than 1.33. For example "1.4" gives true, but "1.10" is read as 1.1 and gives false. An empty
     * version gives false; non-numeric text throws NumberFormatException.
     */
    public static boolean isUpdate() {

        if (!Global.currentVersion.isEmpty()) {
            if (Double.valueOf("1.33") < Double.valueOf(Global.currentVersion)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Gives the floor of the base-2 logarithm from the bit position of the highest set bit. For 9
     * there are 28 leading zeros, so the result is 31−28=3, the same as for 8. Zero and negative
     * input are rejected.
     */
    public static int log2(int n) {
        if (n <= 0)
            throw new IllegalArgumentException();
        return 31 - Integer.numberOfLeadingZeros(n);
    }

    /**
     * Turns a server error code into a user message, with a generic text for unknown codes; the
     * code must be non-null because the switch is on a string.
     */
    public static String errorToString(String code) {
        String result;
        switch (code) {
            case "INVALID_EMAIL":
                result = "We do not have this email.";
                break;
            case "INVALID_PASSWORD":
                result = "This password is incorrect.";
                break;
            case "INVALID_CREDENTIALS":
                result = "The specified authentication credentials are invalid.";
                break;
            case "INVALID_AUTH_ARGUMENTS":
                result = "Login information is invalid.";
                break;
            case "LIMITS_EXCEEDED":
                result = "Unfortunately there are too many players active. Please retry in a moment.";
                break;
            case "NETWORK_ERROR":
                result = "Check your internet connection.";
                break;
            case "DISCONNECTED":
                result = "Check your internet connection.";
                break;
            case "EMAIL_TAKEN":
                result = "This email is already taken.";
                break;
            default:
                result = "That's an error.";
                break;
        }
        return result;
    }

    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Scales by the physical horizontal density (xdpi) over the 160 baseline rather than by
        // the density bucket; with an xdpi of 320, 10 dp become 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public static int pxToDp(Context ctx, int px) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Applies the inverse of dpToPx's factor; because both round, converting there and back
        // can be off by one.
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    // Maps value from one range onto another, clamped to the output bounds
    public static double map(double value, double istart, double istop, double ostart, double ostop) {
        // Values outside the input range are clamped to the output ends. Inside it the mapping is
        // linear, so map(4,0,10,0,5) gives 2.0 and map(25,0,10,0,5) gives 5. An empty input range
        // with value equal to both ends gives NaN.
        if (value < istart) {
            return ostart;
        } else if (value > istop) {
            return ostop;
        } else {
            return ostart + (ostop - ostart) * ((value - istart) / (istop - istart));
        }
    }

    public static void hideKeyboard(Context ctx, EditText edit) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given field, so the field must be attached to a window
        // for the call to act.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    public static String getAndroidId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ID is returned as an empty string, so callers never receive null.
        if (id == null || id.isEmpty()) {
            id = "";
        }
        return id;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray returns
     * null when the bytes are not an image.
     */
    public static Bitmap Base64ToBitmap(String encodedImage) {
        byte[] imageAsBytes = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    public static File bitmapToFile(Context ctx, Bitmap bitmap) {
        // Names the file by the current time in milliseconds, so two calls in the same millisecond
        // write to the same file.
        File file = new File(ctx.getCacheDir(), "file-" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to convert image to JPEG", ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to close output stream", ex);
                }
            }
        }
        // The file is returned even if writing failed, so it may be empty or may not exist.
        return file;
    }

    /**
     * Scans the hosts file line by line and returns on the first line containing the marker
     * string. A missing or unreadable file counts as no blocker.
     */
    public static boolean usingAdblocker() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains("admob")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Compares each running process name with a fixed list of package names and returns true on
     * the first match.
     */
    public static boolean usingGamekillers(Activity a) {
        String[] killers = {"com.aag.killer", "com.kiragames.unblockmefree", "cn.mm.gk", "com.cih.gamecih"};

        ActivityManager mActivityManager = (ActivityManager) a
                .getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager
                .getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {

            if (Arrays.asList(killers).contains(procInfos.get(i).processName)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Resolves both resource IDs to strings now, passes them as the "text" and "title" arguments,
     * and shows the dialog under the tag "dialog"; show commits the transaction it is given.
     */
    public static void showPersistentDialog(AppCompatActivity activity, int text, int title) {

        DialogFragment df = new PersistentDialog();

        Bundle args = new Bundle();
        args.putString("text", activity.getString(text));
        args.putString("title", activity.getString(title));
        df.setArguments(args);
        df.show(activity.getSupportFragmentManager().beginTransaction(), "dialog");
    }
}
