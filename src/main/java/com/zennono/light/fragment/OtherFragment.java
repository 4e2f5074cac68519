/*
 * Runs the profile screen: nickname, wallet amount, avatar, rating bar, and links to the account,
 * about, referral, FAQ and rank screens. onResume refreshes the views and requests the last user
 * activity; EventBus events then refresh the views or rating, finish the activity, or end an
 * avatar upload. Changing the avatar runs showPicturePicker, then onActivityResult, then
 * changePicture, which rotates, scales and uploads the image. A success or failure event then
 * clears the transferring flag and dismisses the progress dialog. Logout shows an interstitial;
 * its close event finishes the activity, and an auth change with no token opens the start screen.
 */
package com.zennono.light.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.zennono.light.Global;
import com.zennono.light.R;
import com.zennono.light.activity.AboutActivity;
import com.zennono.light.activity.AccountActivity;
import com.zennono.light.activity.ReferralActivity;
import com.zennono.light.activity.StartActivity;
import com.zennono.light.api.Api;
import com.zennono.light.dialog.RankDialog;
import com.zennono.light.util.AWSHelper;
import com.zennono.light.util.AdsHelper;
import com.zennono.light.util.Event;
import com.zennono.light.util.UserManager;
import com.zennono.light.util.Util;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;

public class OtherFragment extends Fragment {

    /**
     * Both request codes lead to the same handling in onActivityResult, which does not check
     * requestCode.
     */
    private static final int PICK_IMAGE = 1;
    private static final int KITKAT_PICK_IMAGE = 2;


    private static final String TAG = "OtherFragment";
    private ProgressDialog progressDialog;
    RoundCornerProgressBar progress_rating;
    TextView text_rating;


    View rootView;

    /**
     * Static flag set when the picture picker opens and cleared when the picker is cancelled or the
     * upload ends. While it is set, onPause keeps the event bus registration, so upload success or
     * failure still reaches this fragment while the picker is on top.
     */
    private static boolean transferring = false;

    /**
     * Static, and re-read from UserManager on every resume.
     */
    static UserManager user;
    RoundedImageView image_avatar;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_other, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        user = UserManager.getInstance();

        // onPause may skip unregistering during an upload, so the fragment can still be registered
        // here.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // setUI also calls setRating; the LastUserActivityReceived event calls it again once fresh
        // data arrives.
        setUI();

        Api.init().getLastUserActivity();
        setRating();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(!transferring)
            EventBus.getDefault().unregister(this);

    }




    public void onEvent(Event.AuthStateChanged event) {

        // Leaves for the start screen only when the auth data is gone and no token is stored.
        // finish() stops Back from returning here.
        if(event.authData == null && user.getToken(getActivity()).isEmpty()) {
            Log.d(TAG, "unauth succesful");

            Intent intent = new Intent(getActivity(), StartActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

    }

    public void onEvent(Event.UserDataChanged event) {

        setUI();
    }

    /**
     * Fires after the logout click shows the interstitial, so closing the ad ends this activity.
     */
    public void onEvent(Event.AdInterstitialClosed event) {
        getActivity().finish();
    }

    public void onEvent(Event.UserAvatarUploadSuccess event) {
        transferring = false;

        String url = String.format(AWSHelper.AWS_S3_LINK_AVATAR, UserManager.getInstance().profile.id);
        // The avatar URL is built only from the profile id, so a new upload has the same URL.
        // Skipping the memory and disk caches makes Picasso fetch the new image.
        Picasso.with(getActivity()).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(image_avatar);

        progressDialog.dismiss();
    }

    public void onEvent(Event.UserAvatarUploadFail event) {
        transferring = false;

        Toast.makeText(getActivity(), "Failed to upload photo, try again", Toast.LENGTH_SHORT).show();

        progressDialog.dismiss();
    }

    public void onEvent(Event.LastUserActivityReceived event) {
        setRating();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than OK with data, such as a cancelled picker, just clears transferring
        // so onPause can unregister again.
        if (resultCode == getActivity().RESULT_OK && data != null) {

            Uri originalUri = data.getData();

            String path = Util.uriToPath(getActivity(), originalUri);
            Bitmap bitmap = Util.uriToBitmap(originalUri, getActivity());

            changePicture(path, bitmap);

        } else
            transferring = false;
    }


    private void setUI() {

        ((TextView)rootView.findViewById(R.id.text_nick)).setText(user.profile.nick);

        rootView.findViewById(R.id.rl_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // show interstitial
                AdsHelper.getInstance(getActivity()).showInterstitial(getActivity());
                // The interstitial is shown first; navigation then happens through the
                // AdInterstitialClosed and AuthStateChanged events.
                user.logout(getActivity());
            }
        });

        rootView.findViewById(R.id.rl_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
            }
        });

        // wallet is held as a String; when it is null, the amount shown is 0.
        long satoshi = 0;
        if(user.profile.wallet != null) {
            satoshi = Long.valueOf(user.profile.wallet);
        }
        ((TextView)rootView.findViewById(R.id.text_amount)).setText(String.format(getResources().getString(R.string.amount_satoshi), satoshi));

        rootView.findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.rl_referral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ReferralActivity.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.rl_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = "http://app.example/faq";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // user info
        rootView.findViewById(R.id.rl_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showRankDialog();
            }
        });

        ((TextView) rootView.findViewById(R.id.text_referral)).setText(String.format(getString(R.string.other_refer), Global.referred_prize, Global.referral_prize));


        // Loads with Picasso's default caching, unlike the upload-success path.
        loadAvatar();
        setRating();

    }

    private void loadAvatar() {

        image_avatar = (RoundedImageView) rootView.findViewById(R.id.image_avatar);
        image_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicturePicker();
            }
        });

        String url = String.format(AWSHelper.AWS_S3_LINK_AVATAR, UserManager.getInstance().profile.id);

        Picasso.with(getActivity()).load(url).into(image_avatar);

    }


    public void showPicturePicker() {

        transferring = true;

        // Below KitKat, a chooser for JPEG content is used; from KitKat on, the picker reads from
        // the MediaStore images collection.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), PICK_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, KITKAT_PICK_IMAGE);
        }

    }


    /**
     * The progress dialog cannot be cancelled, so it stays until a success or failure event
     * dismisses it.
     */
    private void changePicture(String filepath, Bitmap bitmap) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading photo");
        progressDialog.setCancelable(false);
        progressDialog.show();


        try {

            Bitmap resized = Util.rotateBitmap(filepath, bitmap);

            // resize to 200x200
            resized = Bitmap.createScaledBitmap(resized, 200, 200, true);

            // upload to aws
            File file = Util.bitmapToFile(getActivity(), resized);
            AWSHelper.uploadUserAvatar(getActivity(), file, UserManager.getInstance().profile.id);

        } catch (Exception e) {

            e.printStackTrace();
            // Posts the same failure event as a failed upload, so the toast and dismiss live in
            // one handler. The fragment is still registered because transferring kept it on the
            // bus.
            transferring = false;

            EventBus.getDefault().post(new Event.UserAvatarUploadFail());
        }

    }


    private void setRating() {

        progress_rating = (RoundCornerProgressBar) rootView.findViewById(R.id.progress_rank);
        text_rating = (TextView) rootView.findViewById(R.id.text_rank);

        // userRating is used as a 0 to 100 percentage; the cast truncates, so 72.9 shows as 72 on
        // the bar and "(72%)" in the text.
        progress_rating.setProgress((int)UserManager.getInstance().userRating);
        progress_rating.setMax(100);
        progress_rating.setProgressColor(Util.getRatingColor(getActivity(), UserManager.getInstance().userRating));
        text_rating.setText(Util.getRatingString(getActivity(), UserManager.getInstance().userRating) + " (" + (int) UserManager.getInstance().userRating + "%)");

    }

    private void showRankDialog() {

        DialogFragment f = new RankDialog();
        // Shows RankDialog through a new transaction on the activity's support fragment manager,
        // tagged "dialog".
        f.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");

    }




}
