// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): the S3 client. It talks to no
// server; TransferUtility does the (local) work.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
    }

    public void setRegion(Region region) {
    }
}
