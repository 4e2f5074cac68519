// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): Cognito credentials. Nothing is
// fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
