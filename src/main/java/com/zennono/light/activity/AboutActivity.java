/*
 * Shows the about screen and turns two text views into links. Each link opens a fixed web address
 * through an ACTION_VIEW intent.
 */
package com.zennono.light.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zennono.light.R;

public class AboutActivity extends BaseActivity {

    static final String TAG = "AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        findViewById(R.id.text_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://maker.example";
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // the view intent.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        findViewById(R.id.text_wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://blockchain.info/address/YOUR_WALLET_ADDRESS";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });



    }
}
