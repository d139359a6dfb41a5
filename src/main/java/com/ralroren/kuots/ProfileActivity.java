/*
 * Shows a card owner's avatar and id, both taken from the avatar and ownerID extras of the
 * starting intent.
 */
package com.ralroren.kuots;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The owner of a quote card: avatar and id, as the card hands them over.
 */
public class ProfileActivity extends ActionBarActivity {
    public SimpleDraweeView avatar;
    public TextView ownerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because inflating the SimpleDraweeView in the layout
        // needs an initialized Fresco.
        Fresco.initialize(ProfileActivity.this);
        setContentView(R.layout.activity_profile);
        avatar = (SimpleDraweeView) findViewById(R.id.avatar);
        ownerID = (TextView) findViewById(R.id.ownerID);
        avatar.setImageURI(Uri.parse(getIntent().getStringExtra("avatar")));
        ownerID.setText(getIntent().getStringExtra("ownerID"));
    }
}
