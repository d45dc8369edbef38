package com.lorbelix.museum.activity;

import java.io.File;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.minebex.utils.DDResult;
import com.lorbelix.museum.R;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.task.AppInitializeTask;

/**
 * Launcher: shows the start picture that MainActivity downloaded, runs the initialize task, then
 * opens the intro on the first run of this version, else the home screen.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		String filename = DataModule.getStartPictureFilename();
		if (new File(filename).exists()) {
			ImageView imageView = (ImageView) findViewById(R.id.startImageView);
			imageView.setImageBitmap(BitmapFactory.decodeFile(filename));
		}

		new AppInitializeTask() {
			@Override
			protected void onPostExecute(DDResult result) {
				Class<?> next = DataModule.isAppFirstRunning() ? IntroduceActivity.class : MainActivity.class;
				startActivity(new Intent(StartActivity.this, next));
				finish();
			}
		}.execute("");
	}
}
