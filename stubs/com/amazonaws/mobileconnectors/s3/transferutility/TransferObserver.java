// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): the handle of one S3 transfer.
// The transfer has already finished when this is returned; setting the listener reports its
// outcome (posted to the main looper).
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int id;
    private final TransferState state;
    private final Exception error;

    TransferObserver(int id, TransferState state, Exception error) {
        this.id = id;
        this.state = state;
        this.error = error;
    }

    public void setTransferListener(final TransferListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null)
                    listener.onError(id, error);
                else
                    listener.onStateChanged(id, state);
            }
        });
    }
}
