/*
 * Provides a settings row that records a voicemail greeting, uploads it, and streams the stored
 * greeting back for playback or deletion. getView caches the child views in a HolderView stored as
 * the row's tag, and on every bind it rebuilds the player and the listeners. Tapping the record
 * button alternates between starting and stopping. Stopping writes the recording to a fixed
 * temporary file and shows an upload dialog, then hands the file to GreetingManager. The manager's
 * status callback is moved onto the UI thread, and on upload success it rebuilds the player, while
 * on delete success it hides playback. mDialogState records which operation owns the shared
 * progress dialog, so each callback closes only its own dialog.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unique.packagename.R;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.player.audio.AudioPlayerVippieAuthForGreetingManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

public class PreferenceGreetingVoicemail extends DialogPreference {

    /**
     * Every recording and upload uses the same temporary path built from this base name.
     */
    private final static String FILE_NAME_GREETING_VOICEMAIL_TEMPORARY = "greeting_voicemail_temporary";
    /**
     * It is both passed to the recorder and appended to the temporary file name, so both use this
     * value.
     */
    private final static String AUDIO_RECORDER_FILE_EXT_MP3 = ".mp3";

    /**
     * 0 until first use, 1 while an upload dialog is showing, 2 while the greeting stream is being
     * prepared; the dismiss paths check it so that one operation's callback leaves the other's
     * dialog open.
     */
    private int mDialogState = 0;
    /**
     * Set true only by startRecording and reset by stopRecording; readers check it together with a
     * non-null mRecorder.
     */
    private boolean mRecorderRecording = false;
    private Recorder mRecorder = null;
    private ProgressDialog mDialog;
    private long mStartTime;
    /**
     * Drives the recording timer, while handler below runs the five-second sync timeout.
     */
    private Handler customHandler = new Handler();

    private Handler handler;

    /**
     * Replaced by each setupPlayer call and set to null after a successful delete.
     */
    private AudioPlayerVippieAuthForGreetingManager mAudioPlayer;
    /**
     * Created on the first bind of a new row view, so it is null until getView has run.
     */
    public GreetingManager greetingManager;
    protected Handler mHandler;

    public PreferenceGreetingVoicemail(Context context) {
        super(context, null);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void init() {
        // Every constructor calls this, so handler exists before setupPlayer posts its timeout.
        handler = new Handler();
        setLayoutResource(R.layout.settings_preference_greeting_voicemail);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);

        // A recycled row already carries its holder, so only a fresh view looks up its children
        // and creates mHandler and a GreetingManager.
        HolderView holderView = (HolderView) view.getTag();
        // One non-cancellable dialog per preference, shared by sync and upload; only code in this
        // class dismisses it.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext());
            mDialog.setCancelable(false);
        }
        if (holderView == null) {
            holderView = new HolderView();
            view.setTag(holderView);
            mHandler = new Handler();
            greetingManager = new GreetingManager();

            holderView.newRecord = (ImageButton) view.findViewById(R.id.nagrywaj);
            holderView.recordInfo = (TextView) view.findViewById(R.id.info_text);

            holderView.mPlayLayout = (RelativeLayout) view.findViewById(R.id.recorder);
            holderView.mDeleteGreeting = (LinearLayout) view.findViewById(R.id.greeting_voicemail_delete);
            holderView.mPlayButton = (LinearLayout) view.findViewById(R.id.greeting_voicemail_play);
            holderView.mPlayStopIcon = (ImageView) view.findViewById(R.id.greeting_voicemail_stop_play_icon);
        }
        // This runs on every bind, so each call replaces the player, releasing the previous one,
        // and re-registers every listener.
        setupPlayer(holderView);
        setupListeners(holderView);

        // The timer writes into the holder from the latest bind.
        updateTimerRunnable.setHolderView(holderView);
        return view;
    }

    /**
     * Releases the old player, prepares a new one asynchronously from the greeting's streaming
     * URI, and shows the sync dialog in state 2. The play button gets its handler only in
     * onPrepared, which is also where the playback row is made visible.
     */
    private void setupPlayer(final HolderView holderView) {
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }
        mAudioPlayer = new AudioPlayerVippieAuthForGreetingManager();

        mDialog.dismiss();

        mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mDialog.isShowing() && mDialogState == 2) {
                    mDialog.dismiss();
                }
                holderView.mPlayLayout.setVisibility(View.VISIBLE);
                holderView.mPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pausing also rewinds to position 0, so the next press replays from the
                        // start rather than resuming.
                        if (mAudioPlayer.isPlaying()) {
                            mAudioPlayer.pause();
                            mAudioPlayer.seekTo(0);
                            holderView.mPlayStopIcon.setBackgroundResource(R.drawable.play_arrow);
                        } else {
                            mAudioPlayer.start();
                            holderView.mPlayStopIcon.setBackgroundResource(R.drawable.button_stop);
                        }
                    }
                });
            }
        });
        mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                holderView.mPlayStopIcon.setBackgroundResource(R.drawable.play_arrow);
            }
        });

        Uri uriToStreaming = greetingManager.getUriToStreaming();
        try {
            mAudioPlayer.setDataSource(getContext(), uriToStreaming);
            mAudioPlayer.prepareAsync();
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resets the player after a failure and closes the dialog only if it is still
                    // the sync dialog.
                    mAudioPlayer.reset();
                    if (mDialog.isShowing() && mDialogState == 2) {
                        mDialog.dismiss();
                    }
                    return false;
                }
            });
            // show progress while the greeting is synchronized
            mDialog.setMessage("Synchronize greeting voicemail");
            mDialog.show();
            mDialogState = 2;
        } catch (IOException e) {
            e.printStackTrace();
        }

        holderView.mDeleteGreeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greetingManager.sendDeleteFile();
            }
        });

        // After 5000 ms, if any dialog is still showing, the player is reset and the dialog
        // closed; mDialogState is not checked here, so an upload dialog showing at that moment
        // closes too.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDialog.isShowing()) {
                    mAudioPlayer.reset();
                    mDialog.dismiss();
                }
            }
        }, 5000);
    }

    /**
     * The button cycles from idle to recording, and from recording to an upload. Each tap clears
     * the listener and setAgainListener restores it one second later, so further taps in that
     * second do nothing.
     */
    private void setupListeners(final HolderView holderView) {
        holderView.recordInfo.setText("Press to start recording");
        holderView.newRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holderView.newRecord.setOnClickListener(null);
                if (mRecorder != null) {
                    // A leftover recorder that is not recording is treated like no recorder: a new
                    // recording starts.
                    if (mRecorderRecording) { // recording is running
                        Log.e("TESTY", "stop recording");
                        holderView.recordInfo.setText("Press to start recording");
                        stopRecording(holderView);
                        // show progress dialog
                        mDialog.setMessage("Progress upload");
                        mDialog.show();
                        mDialogState = 1;
                        // send greeting
                        sendVoicemailGreeting(holderView);
                    } else {
                        Log.e("TESTY", "start recording");
                        holderView.recordInfo.setText("Press to stop recording");
                        startRecording();
                    }
                } else {
                    holderView.recordInfo.setText("Press to stop recording");
                    startRecording();
                }
                setAgainListener(holderView);
            }
        });

        // Registered on every bind with the current holder, so responses update the latest views.
        greetingManager.setGreetingManagerListener(getGreetingManagerListener(holderView));
    }

    /**
     * Posting on the button runs the re-install on the UI thread after 1000 ms; the restored
     * handler calls this method again, which keeps the one-second lockout in place on every tap.
     */
    private void setAgainListener(final HolderView holderView) {
        holderView.newRecord.postDelayed(new Runnable() {
            @Override
            public void run() {
                holderView.newRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holderView.newRecord.setOnClickListener(null);
                        if (mRecorder != null) {
                            if (mRecorderRecording) { // recording is running
                                Log.e("TESTY", "stop recording");
                                holderView.recordInfo.setText("Press to start recording");
                                stopRecording(holderView);
                                // show progress dialog
                                mDialog.setMessage("Progress upload");
                                mDialog.show();
                                mDialogState = 1;
                                // send greeting
                                sendVoicemailGreeting(holderView);
                            } else {
                                Log.e("TESTY", "start recording");
                                holderView.recordInfo.setText("Press to stop recording");
                                startRecording();
                            }
                        } else {
                            holderView.recordInfo.setText("Press to stop recording");
                            startRecording();
                        }
                        setAgainListener(holderView);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Manager responses are moved onto the activity's UI thread before views are touched; the cast
     * requires getContext() to be an Activity, otherwise it throws ClassCastException.
     */
    private GreetingManager.GreetingManagerListener getGreetingManagerListener(final HolderView holderView) {
        return new GreetingManager.GreetingManagerListener() {
            @Override
            public void onResponseStatus(final GreetingManager.Status status) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog.isShowing() && mDialogState == 1) {
                            mDialog.dismiss();
                        }
                        onResponseFromGreetingManager(holderView, status);
                    }
                });
            }
        };
    }

    /**
     * Upload success rebuilds the player so that the new greeting streams, and delete success
     * hides the playback row and drops the player. Any other status changes nothing beyond the
     * dialog handling in the caller.
     */
    private void onResponseFromGreetingManager(HolderView holderView, GreetingManager.Status status) {
        if (status == GreetingManager.Status.UPLOAD_OK) {
            setupPlayer(holderView);
            Toast.makeText(getContext(),
                    getContext().getResources().getString(R.string.uploading_success),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (status == GreetingManager.Status.DELETE_OK) {
            holderView.mPlayLayout.setVisibility(View.GONE);
            // With the player set to null, setupPlayer's null check skips the release on the next
            // bind.
            mAudioPlayer.release();
            mAudioPlayer = null;
            Toast.makeText(getContext(),
                    getContext().getResources().getString(R.string.deleting_success),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private View.OnClickListener getOnClickListenerDelete(final HolderView holderView) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteGreetingVoicemail(holderView);
            }
        };
    }

    private void deleteGreetingVoicemail(final HolderView holderView) {
        greetingManager.sendDeleteFile();
    }

    /**
     * Records only when external storage is mounted and the audio mode is normal; otherwise it
     * shows a toast and leaves mRecorder and mRecorderRecording unchanged. On success it stamps
     * mStartTime with elapsedRealtime and runs the timer at once.
     */
    private void startRecording() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AudioManager audioManager = (AudioManager) getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getMode() == AudioManager.MODE_NORMAL) {
                // start recording
                mRecorder = new Recorder(getFilePathTemporary().getPath());
                mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, AUDIO_RECORDER_FILE_EXT_MP3,
                        getContext());
                mStartTime = SystemClock.elapsedRealtime();
                mRecorderRecording = true;
                updateTimerRunnable.run();
            } else {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.microphone_used_by_other_application),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Toast.makeText(getContext(),
                    getContext().getResources().getString(R.string.insert_sd_card),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Resetting the recorder to null and the flag to false makes the timer's next run stop
     * re-posting and show the idle prompt.
     */
    private void stopRecording(HolderView holderView) {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
            mStartTime = 0;
            mRecorderRecording = false;
        }
    }

    private File getFilePathTemporary() {
        // Builds greeting_voicemail_temporary.mp3 inside the temp/ folder from StorageUtils; the
        // recorder output and the upload source both come from this method, so they match.
        File directory = StorageUtils.getFolder("temp/");
        File file = new File(directory, FILE_NAME_GREETING_VOICEMAIL_TEMPORARY
                + AUDIO_RECORDER_FILE_EXT_MP3);
        return file;
    }

    private void sendVoicemailGreeting(final HolderView holderView) {
        // The shared dialog is passed to the manager along with the file.
        greetingManager.sendFile(getFilePathTemporary(), mDialog);
    }

    /**
     * Writes elapsed recording time into the row's label and re-posts itself while recording
     * continues.
     */
    public class UpdateTimerRunnable implements Runnable {

        private HolderView holderView;

        public void setHolderView(HolderView holderView) {
            this.holderView = holderView;
        }

        @Override
        public void run() {
            long timeInMilliseconds = 0L;
            if (mStartTime < 0) {
                timeInMilliseconds = 0;
            } else {
                timeInMilliseconds = SystemClock.elapsedRealtime() - mStartTime;
            }
            // Example: 83456 ms gives secs 83, so mins 1 and secs 23; 83456 / 100 = 834, and 834 %
            // 10 = 4 tenths; the label reads "1:23.4  Click to stop recording".
            int secs = (int) (timeInMilliseconds / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (timeInMilliseconds / 100);
            milliseconds = milliseconds % 10;
            holderView.recordInfo.setText("" + mins + ":"
                    + (secs < 10 ? "0" + secs : secs) + "."
                    + milliseconds + "  Click to stop recording");

            // rec is true only when a recorder exists and the flag is set; a 0 ms delay re-runs
            // the timer on the next turn of the main looper until recording stops.
            boolean rec = false;
            if (mRecorder != null) {
                rec = mRecorderRecording;
            }
            if (rec) {
                customHandler.postDelayed(this, 0);
            } else {
                holderView.recordInfo.setText("Click to start recording");
            }
        }
    }

    private UpdateTimerRunnable updateTimerRunnable = new UpdateTimerRunnable();

    private int[] amplitudes = new int[100];
    private int amplitudeIndex = 0;

    /**
     * Caches a row's child views once per inflated view and is stored as that view's tag.
     */
    class HolderView {

        private ImageButton newRecord;
        private TextView recordInfo;

        private RelativeLayout mPlayLayout;
        private LinearLayout mPlayButton;
        private LinearLayout mDeleteGreeting;
        private ImageView mPlayStopIcon;
    }
}
