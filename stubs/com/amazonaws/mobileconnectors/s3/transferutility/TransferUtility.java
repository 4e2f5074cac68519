// Stand-in for the AWS Mobile SDK for Android (com.amazonaws): S3 uploads. An upload copies the
// file to <folder>/<bucket>/<key>, where the folder is the system property "aws.stub.dir" if set,
// else <filesDir>/s3.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads run to completion inside upload() before it returns, with no background transfer; the S3
 * client argument is ignored.
 */
public class TransferUtility {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Context context;

    public TransferUtility(AmazonS3Client s3, Context context) {
        this.context = context;
    }

    public TransferObserver upload(String bucket, String key, File file) {
        int id = nextId.getAndIncrement();
        try {
            copy(file, new File(storageDir(), bucket + "/" + key));
            return new TransferObserver(id, TransferState.COMPLETED, null);
        } catch (IOException e) {
            return new TransferObserver(id, TransferState.FAILED, e);
        }
    }

    private File storageDir() {
        String dir = System.getProperty("aws.stub.dir");
        return dir != null ? new File(dir) : new File(context.getFilesDir(), "s3");
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            File parent = to.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot create " + parent);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
