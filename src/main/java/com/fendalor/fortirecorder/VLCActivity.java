package com.fendalor.fortirecorder;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the "url" extra full screen with the platform's own player: a live RTSP stream, or the
 * local StreamProxy URL of a clip.
 */
public class VLCActivity extends Activity 
{
	VideoView video;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		video.start();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		video.stopPlayback();
	}
}
