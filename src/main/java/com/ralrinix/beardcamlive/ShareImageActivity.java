/*
 * Shows the image decoded from the file path in the "uri" extra, and on a click offers that file
 * to other apps through a chooser.
 */
package com.ralrinix.beardcamlive;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/** Shows the saved photo, whose path is the extra "uri", and shares it with other apps. */
public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener {
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_image);
		// The extra holds a plain file path, not a Uri string. onClick turns it into a file Uri.
		imagePath = getIntent().getStringExtra("uri");
		((ImageView) findViewById(R.id.share_img)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
	}

	@Override
	public void onClick(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		startActivity(Intent.createChooser(share, getString(R.string.share_via)));
	}
}
