/*
 * Sets up one static S3 client and uses it to upload a user's avatar. The client is created on
 * first use with Cognito caching credentials and the stored application context.
 * getInstance(context) must run before s3() or uploadUserAvatar, because initClients reads that
 * static context. Upload results are not returned; they arrive later as UserAvatarUploadSuccess or
 * UserAvatarUploadFail on EventBus.
 */
package com.zennono.light.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import de.greenrobot.event.EventBus;

import java.io.File;

public class AWSHelper {

    private final static String TAG = AWSHelper.class.getSimpleName();



    // Application specific constants
    public static final String AWS_IDENTITY_POOL_ID = "YOUR_AWS_IDENTITY_POOL_ID";
    /**
     * The same region is used for the credentials provider and for the S3 client.
     */
    public static final Regions AWS_REGION = Regions.EU_WEST_1;

    /**
     * Formatted with the user id, so user "abc" gets the key "avatar/abc.png"; the link below
     * follows the same pattern.
     */
    public static String AWS_S3_KEY_AVATAR = "avatar/%s.png";
    public static String AWS_S3_BUCKET_AVATAR = "example-bucket";
    public static String AWS_S3_LINK_AVATAR = "https://s3-eu-west-1.amazonaws.com/example-bucket/avatar/%s.png";


    private static AWSHelper _instance;
    private static Context context;
    /**
     * The public constructor also overwrites the static context used by initClients.
     */
    public AWSHelper(Context context) {
        AWSHelper.context = context;
    }
    public static AWSHelper getInstance(Context context) {
        if (_instance == null) {
            synchronized (AWSHelper.class) {
                // Stores the application context so the long-lived static client does not keep a
                // reference to an activity.
                if (_instance == null)
                    _instance = new AWSHelper(context.getApplicationContext());
            }
        }
        return _instance;
    }


    private static AmazonS3Client s3 = null;
    /**
     * Creates the client on the first call and returns the same one afterward.
     */
    public static AmazonS3Client s3 () {
        validateCredentials();
        return AWSHelper.s3;
    }


    public static void validateCredentials() {
        if (s3 == null) {
            initClients(); // Initialize clients.
        }
    }


    private static void initClients () {

        // The caching provider keeps the Cognito identity and credentials on the device, so later
        // launches reuse them.
        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                context,
                AWS_IDENTITY_POOL_ID,
                AWS_REGION);

        s3 = new AmazonS3Client(credentials);
        s3.setRegion(Region.getRegion(AWS_REGION));
    }



    public static void uploadUserAvatar (Context context, File avatar, String userid) {

        // Upload the file
        String key = String.format(AWS_S3_KEY_AVATAR, userid);

        // A new TransferUtility is made for each upload; it uses the context passed to this
        // method, while the client uses the stored one.
        final TransferUtility transferManager = new TransferUtility(AWSHelper.s3(), context);
        TransferObserver observer = transferManager.upload(
                AWS_S3_BUCKET_AVATAR,  // The S3 bucket to upload to
                key,                   // The key for the uploaded object
                avatar);               // The file where the data to upload exists

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                // Only COMPLETED posts an event; other state changes post nothing, and errors are
                // reported through onError.
                if (state == TransferState.COMPLETED)
                    EventBus.getDefault().post(new Event.UserAvatarUploadSuccess());
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.i(TAG, "Upload photo progress: " + bytesCurrent + "/" + bytesTotal);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Shop photo transfer failed: " + ex.toString());
                EventBus.getDefault().post(new Event.UserAvatarUploadFail());
            }
        });
    }

}
