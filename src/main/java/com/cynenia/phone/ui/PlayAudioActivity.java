/*
 * Records a voice fragment of up to 60 seconds to a file path given by the caller, lets the user
 * play it back and seek in it, and returns the path and duration as the activity result. It can
 * also play a downloaded voice mail for a call log entry. A single integer, mState, drives the
 * screen: each transition sets mState and then calls setupViews, which picks the upper button's
 * text, its click listener and which panes are visible. Two timers move the seek bar, one while
 * recording and one while playing. In playing mode, onResume asks DataDownloader for the file, and
 * the listener callbacks later read the file's duration and start playback.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.SimpleAsyncTask;
import com.obririo.voip.utils.Timer;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.remote.DataDownloader;
import com.cynenia.phone.xmpp.MessagingDbAdapter;

import java.io.File;
import java.io.IOException;

import roboguice.inject.InjectView;

/**
 * An activity which allows to record a short audio fragment, playing it and saving it for future
 * use. Can also be used for playing existing audio fragments.
 */
public class PlayAudioActivity extends BaseFragmentActivity implements DataDownloader.IDownloadListener {

    private static final String TAG = PlayAudioActivity.class.getSimpleName();
    
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Constants
    /////////////////////////////////////////////////////////////////////////////////////
    
    public static final String TARGET_FILE_PATH_EXTRA = "com.cynenia.TARGET_FILE_PATH_EXTRA";
    /**
     * Result extra carrying the recorded length in milliseconds as a long, set together with
     * TARGET_FILE_PATH_EXTRA by onSendButtonClick.
     */
    public static final String TARGET_AUDIO_DURATION_EXTRA = "com.cynenia.TARGET_AUDIO_DURATION_EXTRA"; 
    public static final String TARGET_FILE_NAME_EXTRA = "com.cynenia.TARGET_FILE_NAME";
    /**
     * Long extra holding the call log id; onResume reads it with -1 as the default when it is
     * absent.
     */
    public static final String TARGET_DB_CALL_ID_EXTRA = "com.cynenia.TARGET_MESSAGE_ID";
    
    /**
     * Int extra selecting MODE_RECORDING or MODE_PLAYING; onCreate treats a missing or unknown
     * value as recording.
     */
    private static final String MODE_EXTRA = "com.cynenia.MODE";
    
    /**
     * Used both as the seek bar maximum while recording and as the tick value at which the record
     * timer stops recording.
     */
    private static final int MAX_RECORD_LENGTH = 60; // max recording length in seconds
    
    /**
     * Values of mState; setupViews maps states 0 and 1 to the recording controls and states 2 to 4
     * to the playback controls.
     */
    private static final int STATE_READY_TO_RECORD = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_READY_TO_PLAY = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    
    /**
     * Minutes are unpadded and seconds are padded to two digits, as used by secondsToStr.
     */
    private static final String TEMPLATE = "%d:%02d";    
    
    /**
     * Used (as part of the static factory method) to indicate that this activity will be used
     * for capturing new audio messages.
     */
    private static final int MODE_RECORDING = 0;
    
    /**
     * Used (as part of the static factory method) to indicate that this activity will be used
     * for playing existing audio messages.
     */
    private static final int MODE_PLAYING = 1;
    
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// InjectViews
    /////////////////////////////////////////////////////////////////////////////////////
    
    @InjectView(R.id.seek_bar)
    private SeekBar mSeekBar;
    
    @InjectView(R.id.elapsed_time)
    private TextView mElapsedTimeView;
    
    @InjectView(R.id.remaining_time)
    private TextView mRemainingTimeView;
    
    @InjectView(R.id.upper_button)
    private Button mUpperButton;
    
    @InjectView(R.id.cancel_button)
    private Button mCancelButton;
    
    @InjectView(R.id.send_buttons_pane)
    private View mSendButtonsPane;
    
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Injected dependencies
    /////////////////////////////////////////////////////////////////////////////////////    
    
    @Inject
    private MessagingDbAdapter mMessagingDb;
    
    @Inject
    private DataDownloader mDataDownloader;    
    
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Internal state
    /////////////////////////////////////////////////////////////////////////////////////
    
    private int mState;
    /**
     * Set only in onCreate from the intent; it decides whether the send pane shows and what back
     * press and playback completion do.
     */
    private int mMode;
    /**
     * In recording mode this is the path supplied by the caller; in playing mode it is replaced by
     * the downloaded file's path once the download completes.
     */
    private String mTargetFilePath;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private Timer mRecordTimer;
    private Timer mPlayTimer;
    
    /**
     * Length of the recorded fragment in ms, taken from the record timer; only the recording paths
     * set it, and onSendButtonClick returns it.
     */
    private long mFragmentDurationMs;
    /**
     * Whole seconds used as the seek bar maximum during playback, truncated, so 12345 ms gives 12.
     * In playing mode it comes from the file's metadata instead.
     */
    private int mFragmentDurationSec;
    
    /**
     * Voice-mail file name looked up from the call log in playing mode; the download callbacks
     * compare against it.
     */
    private String mFileName = null;
  
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Event handlers and listeners
    /////////////////////////////////////////////////////////////////////////////////////
        
    // upper buttons click listeners
    
    private View.OnClickListener RECORD_BUTTON_CLICK_LISTENER = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The upper button holds one of these five listeners at a time, chosen by
            // setupRecording or setupPlaying from mState, so its action follows the state.
            startRecording();
        }
    };
    
    private View.OnClickListener STOP_RECORDING_BUTTON_CLICK_LISTENER = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            stopRecording();
        }
    };
    
    private View.OnClickListener PLAY_BUTTON_CLICK_LISTENER = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            startPlaying();
        }
    };    
    
    private View.OnClickListener PAUSE_BUTTON_CLICK_LISTENER = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            pausePlaying();
        }
    };
    
    private View.OnClickListener CONTINUE_BUTTON_CLICK_LISTENER = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            continuePlaying();
        }
    };
    
    // seek bar listener
    
    private SeekBar.OnSeekBarChangeListener SEEK_BAR_CHANGE_LISTENER = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // empty        
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // empty        
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act here; setProgress calls from moveSeekBarTo also fire this
            // callback, with fromUser false. The bar is disabled while recording or playing, so
            // user seeks happen only when ready or paused.
            if (fromUser) {
                // Forcing the paused state makes the upper button call continuePlaying, which
                // resumes from the new position. Seek bar units are seconds, so progress 5 seeks
                // to 5000 ms.
                mState = STATE_PAUSED;
                setupViews();
                mPlayTimer.seekTo(progress * 1000); // precision loss
                moveSeekBarTo(progress, seekBar.getMax());
                // The player is null when preparing it failed; then only the timer and the labels
                // move.
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(progress * 1000); // precision loss
                }
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Lifecycle methods
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an intent to start a new instance of this activity in RECORDING mode.
     * 
     * @param context
     *            the parent context
     * @param filePath
     *            path to the file which will be used to store the captured audio on the device FS
     * @return an instance of an Intent class which can be used to start this activity
     */
    public static Intent createIntentForAudioCapture(Context context, String filePath) {
        // The caller starts this intent for a result; onSendButtonClick answers with RESULT_OK and
        // the file path and duration extras.
        Intent intent = new Intent(context, PlayAudioActivity.class);
        intent.putExtra(TARGET_FILE_PATH_EXTRA, filePath);
        intent.putExtra(MODE_EXTRA, MODE_RECORDING);        
        return intent;
    }

    /**
     * Starts a new instance of this activity in PLAYING  mode.
     * 
     * @param context
     *            the parent context
     * @param dbCallId
     *            id of the call log entry whose voice mail should be played
     */
    public static void startPlayingAudio(Context context, long dbCallId) {
        // Started without a result; onResume resolves the call id to a voice-mail file name.
        Intent intent = new Intent(context, PlayAudioActivity.class);
        intent.putExtra(TARGET_DB_CALL_ID_EXTRA, dbCallId);
        intent.putExtra(MODE_EXTRA, MODE_PLAYING);                
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_audio_page);
        
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mElapsedTimeView = (TextView) findViewById(R.id.elapsed_time);
        mRemainingTimeView = (TextView) findViewById(R.id.remaining_time);
        mUpperButton = (Button) findViewById(R.id.upper_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mSendButtonsPane = findViewById(R.id.send_buttons_pane);
        
        // Tick values are compared with MAX_RECORD_LENGTH, so they are treated as seconds;
        // reaching 60 stops recording as if Stop had been pressed.
        mRecordTimer = new Timer();
        mRecordTimer.addListener(new Timer.OnTickListener() {
            
            @Override
            public void onTimerTick(long timeElapsed) {
                moveSeekBarTo((int) timeElapsed, MAX_RECORD_LENGTH);
                if (timeElapsed >= MAX_RECORD_LENGTH) {
                    stopRecording();
                }
            }
        });        

        // Follows playback on the seek bar against mFragmentDurationSec; it is started, paused,
        // resumed and stopped alongside the media player.
        mPlayTimer = new Timer();
        mPlayTimer.addListener(new Timer.OnTickListener() {
            
            @Override
            public void onTimerTick(long timeElapsed) {
                moveSeekBarTo((int) timeElapsed, mFragmentDurationSec);                
            }
        });
        
        
        mMode = getIntent().getIntExtra(MODE_EXTRA, MODE_RECORDING);
        switch (mMode) {
        case MODE_RECORDING:
            mState = STATE_READY_TO_RECORD;
            break;
        case MODE_PLAYING:
            mState = STATE_READY_TO_PLAY;
            break;
        default:
            mState = STATE_READY_TO_RECORD;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so download callbacks are handled only while the
        // activity is in the foreground.
        mDataDownloader.addDownloadListener(this);
        
        switch (mMode) {
        case MODE_RECORDING:
            mTargetFilePath = getIntent().getStringExtra(TARGET_FILE_PATH_EXTRA);                        
            break;
        case MODE_PLAYING:
            final long messageId = getIntent().getLongExtra(TARGET_DB_CALL_ID_EXTRA, -1);
            // Every resume in playing mode looks up the file, starts its download and marks the
            // voice mail as listened.
            mFileName = CyneniaCallLog.Calls.getVoiceMailFileName(this, messageId);
            // When the call log has no file name for the id, a toast is shown and the rest of the
            // setup, including the seek listener and setupViews, is skipped.
            if (mFileName == null) {
                Toast.makeText(this, R.string.err_failed_to_load_audio, Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog stays until notifyDownloadCompleted or notifyDownloadFailed hides it;
            // cancelling it finishes the activity.
            showProgress();
            mDataDownloader.downloadData(mFileName);
            
            new SimpleAsyncTask() {
                
                @Override
                protected void doInBackground() {
                    CyneniaCallLog.Calls.markVmAsListened(getApplicationContext(), messageId);
                }
            }.doInBackground();
            
            break;             
        }        
                
        mSeekBar.setOnSeekBarChangeListener(SEEK_BAR_CHANGE_LISTENER);
        
        // Restores the controls for the current state, which onPause may have moved from recording
        // or playing to ready or paused.
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        mDataDownloader.removeDownloadListener(this);
        // Leaving the screen while recording ends the recording but keeps the fragment captured so
        // far, with its length taken from the record timer, so the user comes back to the playback
        // controls.
        if (mState == STATE_RECORDING) {
            releaseMediaRecorder();
            mFragmentDurationMs = mRecordTimer.getElapsedTimeMs();
            mFragmentDurationSec = (int) mFragmentDurationMs / 1000;
            mState = STATE_READY_TO_PLAY;
        }

        // Playback is paused rather than stopped, so the Play button resumes through
        // continuePlaying from the same position.
        if (mState == STATE_PLAYING) {
            mediaPlayer.pause();
            mPlayTimer.pause();
            mState = STATE_PAUSED;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both release methods skip a recorder or player that is already null, so after a cancel
        // or back press this call only stops the timers again.
        releaseMediaRecorder();
        releaseMediaPlayer();
    }

    private void setupViews() {
        // Guards against calls that arrive after finish(), such as timer ticks or a completed
        // download.
        if (!isFinishing()) {
            switch (mState) {
            case STATE_READY_TO_RECORD:
            case STATE_RECORDING:
                mCancelButton.setVisibility(View.VISIBLE);
                mSendButtonsPane.setVisibility(View.GONE);
                setupRecording(mState);
                break;
            case STATE_READY_TO_PLAY:
            case STATE_PLAYING:
            case STATE_PAUSED:
                mCancelButton.setVisibility(View.GONE);
                // In playing mode the send pane is INVISIBLE rather than GONE, so it keeps its
                // space in the layout while hidden.
                mSendButtonsPane.setVisibility(mMode == MODE_RECORDING ? View.VISIBLE : View.INVISIBLE);
                setupPlaying(mState);
                break;
            default:
            }
        }
    }
    
    private void setupRecording(int state) {
        switch (state) {
        case STATE_READY_TO_RECORD:
            mSeekBar.setMax(MAX_RECORD_LENGTH);
            moveSeekBarTo(0, MAX_RECORD_LENGTH);
            mUpperButton.setText(getResources().getText(R.string.record));
            mUpperButton.setOnClickListener(RECORD_BUTTON_CLICK_LISTENER);
            break;
        case STATE_RECORDING:
            mUpperButton.setText(getResources().getText(R.string.stop));
            mUpperButton.setOnClickListener(STOP_RECORDING_BUTTON_CLICK_LISTENER);
            break;
        default:
            // empty
        }
    }
    
    private void setupPlaying(int state) {
        // The maximum is reset on every call because playback uses the fragment length instead of
        // the recording maximum of 60.
        mSeekBar.setMax(mFragmentDurationSec);
        switch (state) {
        case STATE_READY_TO_PLAY:
            moveSeekBarTo(0, mFragmentDurationSec);
            mUpperButton.setText(getResources().getText(R.string.play));
            mUpperButton.setOnClickListener(PLAY_BUTTON_CLICK_LISTENER);
            break;
        case STATE_PLAYING:
            mUpperButton.setText(getResources().getText(R.string.pause));
            mUpperButton.setOnClickListener(PAUSE_BUTTON_CLICK_LISTENER);
            break;
        case STATE_PAUSED:
            mUpperButton.setText(getResources().getText(R.string.play));
            mUpperButton.setOnClickListener(CONTINUE_BUTTON_CLICK_LISTENER);
            break;
        default:
            // empty
        }        
    }
    
    private void moveSeekBarTo(int progress, int maxProgress) {
        // do nothing if Activity has already been destroyed or is being destroyed at the moment
        if (isFinishing()) {
            return;
        }
        
        // positioning the cursor
        mElapsedTimeView.setText(secondsToStr(progress));
        // Both labels come from the same seconds: progress 15 with a maximum of 60 shows 0:15
        // elapsed and 0:45 remaining.
        mRemainingTimeView.setText(secondsToStr(maxProgress - progress));
        mSeekBar.setProgress(progress);
    }    

    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Clicking on buttons
    /////////////////////////////////////////////////////////////////////////////////////
    
    public void onCancelRecordButtonClick(View v) {
        // Releasing before finish() stops any recording in progress and frees the microphone at
        // once rather than waiting for onDestroy.
        releaseMediaRecorder();
        releaseMediaPlayer();
        finish();
    }
    
    public void onSendButtonClick(View v) {
        Intent data = new Intent();        
        // From here on the recorded file is handed to the caller; this screen does not delete it
        // after a send.
        data.putExtra(TARGET_FILE_PATH_EXTRA, mTargetFilePath);
        data.putExtra(TARGET_AUDIO_DURATION_EXTRA, mFragmentDurationMs);
        setResult(RESULT_OK, data);    
        finish();
    }
    
    public void onDeleteButtonClick(View v) {
        // The delete button sits in the send pane, which is visible only in recording mode, so
        // this discards the recorded fragment.
        deleteTargetFile();
        finish();
    }
    
    public void onTopFreeSpaceClick(View v) {
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity; after it, the recorder and player are
        // released, and in recording mode the unsent recording is deleted.
        super.onBackPressed();
        releaseMediaRecorder();
        releaseMediaPlayer();
        
        if (mMode == MODE_RECORDING) {            
            deleteTargetFile();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Recording control
    /////////////////////////////////////////////////////////////////////////////////////    
    
    private void startRecording() {
        // MediaRecorder needs this order: source, then output format, then file and encoder, then
        // prepare and start. Any failure is logged, the partly set up recorder is released, a
        // toast is shown, and the state stays ready to record.
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(mTargetFilePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            
            mediaRecorder.prepare();            
            mediaRecorder.start();        
            // The state, controls and timer change only after start() has succeeded.
            mState = STATE_RECORDING;
            setupViews();
            mRecordTimer.start();
            mSeekBar.setEnabled(false);
        } catch (Throwable th) {
            PtLog.error(TAG, "Failed to start recording", th);
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
            Toast.makeText(this, "Failed to start recording: " + th.getMessage(), Toast.LENGTH_LONG).show();
        }
    }    

    private void stopRecording() {
        // The recorder is released before the player is prepared on the same file, so the player
        // reads the finished recording.
        releaseMediaRecorder();
        
        mState = STATE_READY_TO_PLAY;
        setupViews();
        
        initMediaPlayer();
        
        // The duration comes from the record timer, not from the file: 12345 ms elapsed gives 12
        // seconds for the seek bar.
        mFragmentDurationMs = mRecordTimer.getElapsedTimeMs();
        mFragmentDurationSec = (int) mFragmentDurationMs / 1000;
        mSeekBar.setEnabled(true);
        mSeekBar.setMax(mFragmentDurationSec);
        moveSeekBarTo(0, mFragmentDurationSec);
    }
    
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no data was captured, for
                // example right after start; the exception is logged and the recorder is still
                // released.
                mediaRecorder.stop();
            } catch (RuntimeException ex) {
                PtLog.warn(TAG, ex);
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        
        // The state and timer are reset even when no recorder was held, so every exit path that
        // calls this leaves the state at ready to play.
        mState = STATE_READY_TO_PLAY;
        mRecordTimer.stop();
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Play audio and seek
    /////////////////////////////////////////////////////////////////////////////////////    
    
    private void startPlaying() {        
        // Each start prepares a fresh player from mTargetFilePath, so playback begins at zero; on
        // failure initMediaPlayer leaves mediaPlayer null and shows a toast.
        initMediaPlayer();        
        if (mediaPlayer == null) {
            return;
        }
        
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();                
            }
        });
        
        moveSeekBarTo(0, mFragmentDurationSec);
        mediaPlayer.start();
        mPlayTimer.start();
        mSeekBar.setEnabled(false);
        mState = STATE_PLAYING;
        setupViews();
        
        // This replaces the completion listener set before start(), so in playing mode reaching the
        // end of the fragment finishes the activity rather than calling stopPlaying().
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mMode == MODE_PLAYING) {
                    finish();
                } else {
                    stopPlaying();
                }
            }
        });
    }
        
    private void pausePlaying() {
        mediaPlayer.pause();
        mPlayTimer.pause();
        // The seek bar is enabled while paused so the user can move the position before
        // continuing.
        mSeekBar.setEnabled(true);
        mState = STATE_PAUSED;
        setupViews();
    }
    
    private void continuePlaying() {
        // Resumes the existing player from its current position, which the seek bar may have
        // moved; the play timer goes on from its paused or sought value.
        mediaPlayer.start();
        mPlayTimer.proceed();
        mSeekBar.setEnabled(false);
        mState = STATE_PLAYING;
        setupViews();
    }    
    
    private void stopPlaying() {        
        // Shows the bar full at the end, for example 12 of 12 seconds with 0:00 remaining;
        // pressing Play then prepares a new player through startPlaying.
        moveSeekBarTo(mFragmentDurationSec,mFragmentDurationSec);
        mSeekBar.setEnabled(true);
        mPlayTimer.stop();
        mState = STATE_READY_TO_PLAY;
        setupViews();
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Resource control
    /////////////////////////////////////////////////////////////////////////////////////
    
    private void initMediaPlayer() {
        try {
            // prepare() is synchronous and reads the file on the calling thread. On failure the
            // player is released and a toast is shown.
            if (mediaPlayer != null) {
                // An earlier player, such as the one prepared after recording, is released before
                // the new one replaces it.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mTargetFilePath);
            mediaPlayer.prepare();            
        } catch (Throwable th) {
            PtLog.error(TAG, "Failed to play audio", th);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
            Toast.makeText(this, "Failed to play audio: " + th.getMessage(), Toast.LENGTH_LONG).show();
        }
    }    
    
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mPlayTimer.stop();
    }
    
    private void deleteTargetFile() {
        try {
            // Any exception, such as the one from a null path, is logged and swallowed, so the
            // exit paths that call this still finish.
            File targetFile = new File(mTargetFilePath);
            if (targetFile.exists() && !targetFile.delete()) {
                PtLog.warn(TAG, "Failed to delete file: " + mTargetFilePath);
            }            
        } catch (Exception ex) {
            PtLog.warn(TAG, ex);
        }
    }    
    
    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Misc
    /////////////////////////////////////////////////////////////////////////////////////
    
    public static String secondsToStr(long value) {
        // Only whole seconds are handled: 75 gives 1:15 and 605 gives 10:05.
        final long mins = value / 60;
        final long secs = value % 60;
        return String.format(TEMPLATE, mins, secs);
    }

    @Override
    public void notifyDownloadCompleted(String filename) {
        // Ignored once the activity is finishing, because its views and player are being torn
        // down.
        if (isFinishing()) {
            return;
        }
        
        if (filename.equals(mFileName)) {
            // The UI work is posted with runOnUiThread, so this callback may arrive on any thread.
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    hideProgress();
                    // The download is stored in the app's private files directory under mFileName,
                    // and that file becomes the playback source.
                    mTargetFilePath = getFileStreamPath(mFileName).getPath();
                    
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(mTargetFilePath);
                    // The duration metadata is a string of milliseconds; 8450 becomes 8 seconds
                    // after integer division.
                    String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        metaRetriever.release();
                    } catch (IOException ex) {
                        PtLog.warn(TAG, ex);
                    }
            
                    mFragmentDurationSec = Integer.parseInt(duration) / 1000;
            
                    // setupViews sets the seek bar maximum from the new duration, and then
                    // playback starts without a tap.
                    setupViews();
                    startPlaying();                    
                }
            });
        }
    }

    @Override
    public void notifyDownloadFailed(String filename) {
        if (isFinishing()) {
            return;
        }
        
        // Only a failed download of the requested file closes this screen.
        if (!filename.equals(mFileName)) {
            return;
        }
        // On the UI thread the dialog is closed, the error is shown and the screen is closed.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(PlayAudioActivity.this,
                               R.string.err_failed_to_download_data,
                               Toast.LENGTH_LONG).show();
                finish();
            }
        });    
    }
    
    private void showProgress() {
        // Cancelling the download dialog hides it and closes the screen.
        showProgress(R.string.audio_download_progress, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                hideProgress();
                finish();
            }
        });
    }
}
