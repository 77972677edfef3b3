/*
 * Shows a message as an incoming phone call, with the title as caller name, the text as call
 * status and the media URL as a video that plays once the call is answered. buildBundle packs
 * those fields into the extras that onCreate reads back; onCreate also starts the default ringtone
 * and marks the message read. Declining, the video finishing or the screen pausing stops the
 * ringtone, and declining or completion also closes the screen. The connected state needs both an
 * accepted call and a prepared video, and whichever of the two listeners runs second applies it.
 */
package com.belmenia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belmenia.R;

public class FakePhoneCallActivity extends Activity {
    
    private static final String TAG = FakePhoneCallActivity.class.getSimpleName();
    
    private Ringtone ringtone;

    private ImageView gradientImageView;
    private TextView callStatusTextView;
    private ImageButton callAcceptButton;
    private VideoView videoView;

    /**
     * Set by CallOnPreparedListener; together with hasAcceptedCall it decides whether onPrepared
     * or callAccepted shows the connected state.
     */
    private boolean isVideoPrepared = false;
    private boolean hasAcceptedCall = false;

    protected static final String EXTRA_CALLER_NAME = "com.belmenia.sdk.fpc.CALLER_NAME";
    protected static final String EXTRA_VIDEO = "com.belmenia.sdk.fpc.VIDEOURI";
    protected static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.fpc.MESSAGE_ID";
    protected static final String EXTRA_INCOMING_TEXT = "com.belmenia.sdk.fpc.INCOMING_TEXT";

    /**
     * Packs the message fields under the keys that onCreate reads; EventTracker attaches the
     * result to the launch intent.
     */
    protected static Bundle buildBundle(Message message){
        Bundle bundle = new Bundle();
        bundle.putCharSequence(FakePhoneCallActivity.EXTRA_MESSAGE_ID, message.getMessageID());
        bundle.putCharSequence(FakePhoneCallActivity.EXTRA_CALLER_NAME, message.getTitle());
        bundle.putCharSequence(FakePhoneCallActivity.EXTRA_VIDEO, message.getMediaURL());
        bundle.putCharSequence(FakePhoneCallActivity.EXTRA_INCOMING_TEXT, message.getText());
        return bundle;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carnival_activity_phone_call);              
    
        // Defaults for a launch without extras; a bundle that lacks a key gives null instead,
        // which the isEmpty checks below treat as empty.
        String videoUrl = "";
        String callerName = "";
        String messageId = null;
        String incomingText = "";
        setupActionBar();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            callerName = extras.getString(EXTRA_CALLER_NAME);
            videoUrl = extras.getString(EXTRA_VIDEO);   
            messageId = extras.getString(FakePhoneCallActivity.EXTRA_MESSAGE_ID);
            incomingText = extras.getString(FakePhoneCallActivity.EXTRA_INCOMING_TEXT);
        } 

        TextView callerNameTextView = (TextView)findViewById(R.id.callerNameTextView);
        ImageButton callDeclineButton = (ImageButton)findViewById(R.id.callDeclineButton);
        callStatusTextView = (TextView)findViewById(R.id.callStatusTextView);
        callAcceptButton = (ImageButton)findViewById(R.id.callAcceptButton);
        gradientImageView = (ImageView)findViewById(R.id.gradientImageView);
        videoView = (VideoView)findViewById(R.id.videoView);

        // Keeps the layout's own status text unless the message supplies one.
        if(!TextUtils.isEmpty(incomingText)){
            callStatusTextView.setText(incomingText);
        }

        videoView.setOnPreparedListener(new CallOnPreparedListener());
        videoView.setOnCompletionListener(new CallOnCompletionListener());
        callDeclineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRingtone();
                finish();
            }
        });
        callAcceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {   
                callAccepted();
            }
        });

        callerNameTextView.setText(callerName);


        // Without a video URL no video is set, so onPrepared never runs and an accepted call stays
        // at the connecting status.
        if(!TextUtils.isEmpty(videoUrl)){
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setVideoURI(videoUri);
        }   

        // keep the call screen in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        playRingtone();      
        
        // The message is marked read as soon as the screen opens, whether or not the call is
        // answered.
        markAsRead(messageId);
    }
    
    /**
     * Marks the message as read on the server, if there is one.
     * 
     * @param messageId MessageId of the message
     */  
    private void markAsRead(String messageId){
        if(messageId != null){
            WebServicesHelper.postMessageMarkAsRead(messageId);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // hide the action bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
           if(getActionBar()!=null){
               getActionBar().hide();
           }
        }          
      
    }

    /**
     * The call screen closes once the video has played to its end.
     */
    private class CallOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopRingtone();
            finish();
        }     
    }

    private class CallOnPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            isVideoPrepared = true;
            // The video prepared after the call was accepted, so this finishes the switch that
            // callAccepted left at connecting. Example: accept first, and the status reads
            // connecting; when the video prepares, it reads connected and the gradient is hidden.
            if(FakePhoneCallActivity.this.hasAcceptedCall) {
                callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connected));
                gradientImageView.setVisibility(View.GONE);
            }            

        }     
    }

    private void playRingtone(){
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, alert);
        // getRingtone returns null when no ringtone can be loaded
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Called from decline, completion, accept and pause; a null ringtone means nothing was played.
     */
    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();        
        }
    }

    /**
     * Example: prepared first, then accepted, gives connected at once with the gradient hidden;
     * accepted first gives connecting, and onPrepared completes it. The accept button is hidden
     * either way, so the call cannot be answered twice.
     */
    private void callAccepted(){
        this.hasAcceptedCall = true;
        if(isVideoPrepared) {
            callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connected));
            callAcceptButton.setVisibility(View.GONE);
            gradientImageView.setVisibility(View.GONE);
        } else {
            callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connecting));
            callAcceptButton.setVisibility(View.GONE);       
        }

        stopRingtone();    
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ringing if the screen is left without answering or declining.
        stopRingtone();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled here.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {       
        super.onConfigurationChanged(newConfig);    
    }
}
