/*
 * Records one voice clip from the microphone into a fixed file in the app's external cache
 * directory, then lets the user play it back, delete it, or upload it with a name/location to the
 * configured shoutout URL. Opening the view stops radio playback and asks for microphone
 * permission. A single record button does different things depending on btnRecordMode, and two
 * flags make its clicks alternate between start and stop. A one-second Timer moves the progress
 * bar and stops recording or playback at its limit. Upload runs on a worker thread that calls
 * uploadAudio, which starts and joins its own request thread, and posts the result back to the UI.
 */
package com.weltera.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentShoutout extends Fragment {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * microphone request.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Static, so it is shared by every instance and set again in each onCreate. The recorder
     * writes it, the player reads it, delete removes it and upload sends it, so only one clip
     * exists at a time.
     */
    private static String shoutoutFileName;
    /**
     * Stays false until a granted result arrives; record-mode clicks do nothing while it is false.
     */
    private boolean permissionToRecordAccepted = false;
    private String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Either "record" or "play". It picks what a btnRecord click does and what the timer stops
     * when it reaches its limit.
     */
    private String btnRecordMode = "record";
    /**
     * Flipped on each click so that clicks alternate between start and stop; setRecordButtonMode
     * resets both flags to true.
     */
    private boolean shouldStartRecording = true;
    private boolean shouldStartPlaying = true;
    /**
     * Null while idle; each start creates a fresh instance and each stop releases it and sets it
     * back to null.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private TextView label;
    private EditText inputNamelocation;
    private ProgressBar progress;
    private TextView progressValue;
    private ImageButton btnDelete;
    private ImageButton btnRecord;
    private ImageButton btnUpload;
    private Util util;
    private GlobalAppClass appConfig;
    /**
     * The one active countdown; startTimer cancels the previous timer before making a new one.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The latest upload worker; a new upload interrupts it if it is still referenced.
     */
    private Thread requestThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());

        shoutoutFileName = getContext().getExternalCacheDir().getAbsolutePath();
        shoutoutFileName += "/shoutout.m4a";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shoutout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stop the radio playback before recording a shoutout
        ((MainActivity) getActivity()).stopPlayback();

        // ask for mic permissions
        requestPermissions(recordPermissions, REQUEST_RECORD_AUDIO_PERMISSION);

        // bind the views
        label = view.findViewById(R.id.label_shoutout);
        inputNamelocation = view.findViewById(R.id.input_namelocation_shoutout);
        progress = view.findViewById(R.id.progress_shoutout);
        progressValue = view.findViewById(R.id.progress_value_shoutout);
        btnDelete = view.findViewById(R.id.btn_delete_shoutout);
        btnRecord = view.findViewById(R.id.btn_record_shoutout);
        btnUpload = view.findViewById(R.id.btn_upload_shoutout);

        // color the widgets
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        inputNamelocation.setBackgroundColor(Color.parseColor("#" + appConfig.colors.transport));
        inputNamelocation.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnDelete.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        btnRecord.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        btnUpload.setColorFilter(Color.parseColor("#" + appConfig.colors.transport));
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#"+ appConfig.colors.transport)));
        progressValue.setTextColor(Color.parseColor("#" + appConfig.colors.transport));

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete the audio file!
                final File file = new File(shoutoutFileName);
                // With no file nothing is deleted, but the button still returns to record mode.
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d("CIRRUSDEBUG", "Shoutout file deleted");
                    } else {
                        Log.d("CIRRUSDEBUG", "Shoutout file NOT deleted");
                    }
                }
                // set button to record mode
                setRecordButtonMode("record");
            }
        });
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace in record mode: the first click starts recording and sets the flag to
                // false. The second click stops it, and stopRecording switches to play mode. In
                // play mode the clicks alternate start and stop in the same way.
                if (btnRecordMode.equals("record")) {
                    if (permissionToRecordAccepted) {
                        onRecord(shouldStartRecording);
                        shouldStartRecording = !shouldStartRecording;
                    }
                } else if (btnRecordMode.equals("play")) {
                    onPlay(shouldStartPlaying);
                    shouldStartPlaying = !shouldStartPlaying;
                }
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check shoutoutNameLocation for something
                if (inputNamelocation.getText().length() > 0) {
                    // upload audio with name/location, off the UI thread
                    String containsNames = inputNamelocation.getText().toString();
                    // uploadAudio blocks this worker until the request ends, and v.post moves the
                    // result back to the UI thread. A null response, or one without "success" in
                    // it, shows the error alert.
                    new Thread(() -> {
                        String response = uploadAudio(containsNames);
                        v.post(() -> {
                            if (response != null) {
                                if (response.contains("success")) {
                                    util.showAlert(getContext(), getString(R.string.thanks), getString(R.string.shoutout_success));
                                } else {
                                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                                }
                            } else {
                                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                            }
                            // set button to record mode
                            setRecordButtonMode("record");
                        });
                    }).start();
                } else {
                    // tell user shoutoutNameLocation is required
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_namelocation_required));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // an interrupted request delivers empty results
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // This runs after any permission result, so a denial, or an interrupted request that left
        // the flag false, shows the alert.
        if (!permissionToRecordAccepted) {
            util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_permission_denied_message));
        }
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // A new player is created for each play; prepare() is synchronous. If it throws, the icon
        // stays unchanged, but the click handler has already flipped the flag, so the next click
        // goes to stopPlaying, which handles the null player.
        player = new MediaPlayer();
        try {
            player.setDataSource(shoutoutFileName);
            player.prepare();
            player.start();
            // getDuration() is in ms, rounded up to whole seconds so the clip plays to its end:
            // 3700 ms gives 4 s. If the duration is unknown (-1), the result is 0, and the progress
            // division then works on float and cannot throw.
            startTimer((player.getDuration() + 999) / 1000);
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle, null));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CIRRUSDEBUG", "Player prepare() failed");
            player.release();
            player = null;
        }
    }

    private void stopPlaying() {
        // the timer may already have stopped playback
        if (player != null) {
            player.release();
            player = null;
        }
        btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle, null));
        // The cancelled timer is kept; cancelling it again in startTimer has no effect.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void startRecording() {
        // MediaRecorder needs this order: the source before the output format, and the format
        // before the encoder and the output file. Other orders throw IllegalStateException. The
        // clip is HE-AAC in an MPEG-4 container at 32 kbps and 44.1 kHz.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setAudioEncodingBitRate(32000);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(shoutoutFileName);

        try {
            recorder.prepare();
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle, null));
            recorder.start();
            // shoutoutMaxDuration is in milliseconds, and integer division drops the remainder:
            // 30500 gives 30 s.
            startTimer(appConfig.shoutoutMaxDuration / 1000);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CIRRUSDEBUG", "Recorder prepare() failed");
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        if (recorder != null) {
            // MediaRecorder.stop() throws RuntimeException if no valid audio was captured, for
            // example when stopped almost immediately; the file then holds no clip.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // The return value of delete is ignored; release and the switch to play mode still
                // happen.
                new File(shoutoutFileName).delete();
            }
            recorder.release();
            recorder = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Play mode is set even when the clip was discarded above.
        setRecordButtonMode("play");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release the microphone; stopPlaying releases the player and stops the timer, which needs the activity
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        stopPlaying();
    }

    /**
     * Blocks the caller until the request thread finishes, so it must be called off the UI thread.
     * It returns the server response, or null if an IOException was thrown.
     */
    public String uploadAudio(String containsNames) {
        // array so the result can be set
        // from inside the request thread
        final String[] results = new String[1];

        // Network requests on Android
        // must be made on another thread
        if (requestThread != null) {
            requestThread.interrupt();
            requestThread = null;
        }
        requestThread = new Thread(() -> {
            // get the audio file
            File audioFile = new File(shoutoutFileName);

            try {
                MultipartUtility multipart = new MultipartUtility(appConfig.urls.shoutout, "UTF-8");

                // Form fields are written in this order, followed by the audio as the "file" part.
                multipart.addFormField("stationCallsign", appConfig.callSign);
                multipart.addFormField("playSessionId", appConfig.playSessionId);
                multipart.addFormField("senderName", containsNames);

                multipart.addFilePart("file", audioFile);

                // Send it!
                results[0] = multipart.finish();
                Log.d("CIRRUSDEBUG", "Shoutout upload response = " + results[0]);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });

        // start upload
        requestThread.start();

        // wait for completion
        try {
            // join makes the worker's write to results[0] visible here. If the calling thread is
            // interrupted, the exception is only printed and results[0] may still be null.
            requestThread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return results[0];
    }

    /**
     * Both flags are reset so that the next click in either mode starts, not stops.
     */
    private void setRecordButtonMode(String mode) {
        btnRecordMode = mode;
        shouldStartRecording = true;
        shouldStartPlaying = true;
        if (mode.equals("play")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle, null));
        } else if (mode.equals("record")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.mic, null));
        }
    }

    /**
     * Trace with maxSeconds = 4: the ticks show 0s to 4s with progress 0, 25, 50, 75 and 100, and
     * the tick showing 4s stops the action. With 0, the first tick stops at once; 0/0 gives NaN,
     * which casts to a progress of 0.
     */
    private void startTimer(int maxSeconds) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        final int[] timerProgress = new int[1];
        timerProgress[0] = 0;
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // Update the textview/progress bar on the UI thread
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        String timerProgressText = timerProgress[0] + "s";
                        progress.setProgress((int) (timerProgress[0] * 100.00f / maxSeconds), true);
                        progressValue.setText(timerProgressText);

                        // If we're at the end of the max duration,
                        // then stop recording or playing.
                        // This can happen if they record the max
                        // number of seconds or if they record
                        // fewer, then we arrive at the end
                        // while they are playing.
                        if (timerProgress[0] >= maxSeconds) {
                            // In record mode stopRecording cancels the timer and switches to play
                            // mode. In play mode, resetting play mode makes shouldStartPlaying
                            // true, so the next click replays.
                            if (btnRecordMode.equals("record")) {
                                stopRecording();
                            } else if (btnRecordMode.equals("play")) {
                                stopPlaying();
                                setRecordButtonMode("play");
                            }
                        }

                        // Incremented after the check, so the label shows whole seconds elapsed.
                        timerProgress[0]++;
                    }
                });
            }
        };
        // A delay of 0 runs the first tick at once, which shows 0s before the first second passes.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }
}
