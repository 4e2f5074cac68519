// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): states of an S3 transfer.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED
}
