/*
 * Shows one media file picked by the launching intent's extras. An image extra fills the image
 * view and titles it with the file name, and a video extra starts playback in the video view with
 * a media controller. A details extra fills the details line. Each viewer becomes visible only if
 * its extra is present, and onStart and onStop report visibility to MainApplication.
 */
package com.quanenix.sec.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.selsalin.vedo.R;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.support.AppSecGlobals;

public class FileViewerActivity extends Activity
{
    public static final String INTENT_ACTION_IMAGE = "com.selsalin.ui.gui.media.INTENT_ACTION_IMAGE";
    public static final String INTENT_ACTION_VIDEO = "com.selsalin.ui.gui.media.INTENT_ACTION_VIDEO";
    public static final String INTENT_ACTION_DETAILS = "com.selsalin.ui.gui.media.INTENT_ACTION_DETAILS";

    String filename_image = null;
    String filename_video = null;
    String media_details = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileviewer_layout);
        Intent thisInt = getIntent();
        filename_image = thisInt.getStringExtra(INTENT_ACTION_IMAGE);
        filename_video = thisInt.getStringExtra(INTENT_ACTION_VIDEO);
        media_details = thisInt.getStringExtra(INTENT_ACTION_DETAILS);

        // The path string is parsed as a Uri; getLastPathSegment then gives the file name for the
        // title.
        if(filename_image!=null)
        {
            ImageView imageView = (ImageView) findViewById(R.id.imageViewer);
            Uri imgUri = Uri.parse(filename_image);
            // Clearing with null first makes ImageView reload even if the same Uri was set before.
            imageView.setImageURI(null);
            imageView.setImageURI(imgUri);
            imageView.setVisibility(View.VISIBLE);
            TextView titleView = (TextView) findViewById(R.id.mediaTitle);
            titleView.setText(imgUri.getLastPathSegment());
        }

        if(filename_video!=null)
        {
            // The false argument hides the fast-forward and rewind buttons of the controller.
            MediaController media_controller = new MediaController(this, false);
            VideoView videoView = (VideoView) findViewById(R.id.videoViewer);
            videoView.setVideoURI(Uri.parse(filename_video));
            videoView.setMediaController(media_controller);
            videoView.requestFocus();
            videoView.start();
            videoView.setVisibility(View.VISIBLE);

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(AppSecGlobals.TAG, "[VIDEO VIEW] Complete");
                }
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // the completion listener is not called.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i(AppSecGlobals.TAG, "[VIDEO VIEW] Error what:"+what+" extra:"+extra);
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(AppSecGlobals.TAG, "[VIDEO VIEW] Prepared");
                }
            });
            TextView titleView = (TextView) findViewById(R.id.mediaTitle);
            titleView.setText(Uri.parse(filename_video).getLastPathSegment());
        }

        TextView detailView = (TextView) findViewById(R.id.mediaDetails);
        // media_details is null when the extra is absent, and the TextView then shows empty text.
        detailView.setText(media_details);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(AppSecGlobals.TAG, "[BROWSER] FileViewerActivity onStart");
        // Reports the activity as started to the application, passing false; the matching
        // activityPaused call is in onStop.
        MainApplication.activityResumed(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(AppSecGlobals.TAG, "[BROWSER] FileViewerActivity onResume");


    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(AppSecGlobals.TAG, "[BROWSER] FileViewerActivity onStop");
        MainApplication.activityPaused();
    }

}
