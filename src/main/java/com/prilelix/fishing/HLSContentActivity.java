/*
 * Reads a content id and a stream URL from one bundle extra, gives the VideoView a MediaController
 * anchored to it, and starts playing the parsed URL. The activity finishes when playback
 * completes; on a playback error it shows a long toast and finishes.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays one content item's stream full screen, and closes when it ends or cannot be played.
 */
public class HLSContentActivity extends AppCompatActivity
{
    private static final String EXTRA = "com.prilelix.fishing.HLS_CONTENT_ACTIVITY_EXTRA";

    public static Intent createIntent(Context context, int id, String url)
    {
        Intent intent = new Intent(context, HLSContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("url", url);
        intent.putExtra(EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hls_content);

        Bundle bundle = getIntent().getBundleExtra(EXTRA);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the VideoView places the play and seek controls over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Toast.makeText(HLSContentActivity.this, R.string.content_play_error, Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so the VideoView neither shows its
                // own error dialog nor calls the completion listener as well.
                return true;
            }
        });

        // The URI is set before start; VideoView holds the start request until the stream is
        // prepared, so playback begins once it loads.
        videoView.setVideoURI(Uri.parse(bundle.getString("url")));
        videoView.start();
    }
}
