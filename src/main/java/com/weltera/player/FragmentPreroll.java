package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the preroll sequence before the main launch continues: optional PRB banner, then the
 * PRV/PRA step, then MainActivity.returnFromPrerolls(). Each step ends by calling notifyMethodDone
 * with its own name, which starts the next step.
 */
public class FragmentPreroll extends Fragment {
    private ImageView splashImage;
    private Button prerollClose;
    private WebView prerollView;
    private RelativeLayout prerollvideoLayout;
    private Button prerollvideoClose;
    private VideoView prerollvideoView;
    private String currentAdType;
    private Timer prerollTimer;
    private Handler prbHandler;
    private Runnable prbRunnable;
    private Handler prvHandler;
    private String closedAdType;
    private boolean prvHadError = false;

    private Util util;
    private GlobalAppClass appConfig;
    private Boolean isInUITest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // determine if this is running as part of UI Tests
        try {
            // The lookup succeeds only when the test class is on the classpath, so a normal
            // install takes the ClassNotFoundException branch.
            Class.forName(getContext().getApplicationContext().getPackageName() + ".ExampleInstrumentedTest");
            isInUITest = true;
        } catch (ClassNotFoundException e) {
            isInUITest = false;
        }

        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());


        // Listen for the "preroll audio ended" message
        getActivity().registerReceiver(praEndedReceiver, new IntentFilter("prerollAudioEnded"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_preroll, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        splashImage = view.findViewById(R.id.splash_image);
        prerollView = view.findViewById(R.id.preroll_view);
        prerollClose = view.findViewById(R.id.preroll_close);
        prerollvideoLayout = view.findViewById(R.id.prerollvideo_layout);
        prerollvideoView = prerollvideoLayout.findViewById(R.id.prerollvideo_view);
        prerollvideoClose = prerollvideoLayout.findViewById(R.id.prerollvideo_close);

        // On screen click of the close buttons
        prerollClose.setOnClickListener(v -> closeAd(currentAdType));
        prerollvideoClose.setOnClickListener(v -> closeAd(currentAdType));

        // set the splash image
        Glide.with(getActivity()).load(appConfig.urls.logo).into(splashImage);

        // Start the preroll process
        // under UI tests we skip straight to the end of the prerolls
        if (isInUITest) {
            notifyMethodDone("prvpra");
        } else {
            notifyMethodDone("prerollstart");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so every instance must register there or this
        // call throws.
        getActivity().unregisterReceiver(praEndedReceiver);

        // cancel the skip countdown timer if active
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }
        // and the pending prb auto-close and video watchdog, which need the activity
        if (prbHandler != null) {
            prbHandler.removeCallbacks(prbRunnable);
        }
        if (prvHandler != null) {
            prvHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Can be reached from the close buttons, the PRB auto-close, the video listeners, the 10
     * second watchdog and the audio broadcast. For "prvpra" more than one of these can fire; only
     * the first closes the step, so returnFromPrerolls runs once.
     */
    private void closeAd(String adType) {
        Log.d("CIRRUSDEBUG", "closeAd: " + adType);
        if (adType.equals(closedAdType)) {
            return;
        }
        closedAdType = adType;

        // cancel the skip countdown timer AND the pending prb auto-close runnable
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }
        // Without this removal, a PRB closed early would still get its delayed closeAd("prb"),
        // which would advance the sequence a second time.
        if (prbHandler != null) {
            prbHandler.removeCallbacks(prbRunnable);
            prbHandler = null;
            prbRunnable = null;
        }

        // hide/stop everything
        prerollView.setVisibility(View.INVISIBLE);
        prerollClose.setVisibility(View.INVISIBLE);
        prerollvideoLayout.setVisibility(View.INVISIBLE);
        prerollvideoView.setVisibility(View.INVISIBLE);
        prerollvideoClose.setVisibility(View.INVISIBLE);
        // Safe to reach even when no video was set up, because the PRB path and the no-ad path
        // also come through here.
        prerollvideoView.stopPlayback();

        // notify that we're done
        notifyMethodDone(adType);
    }

    /**
     * Unknown names fall through to default and do nothing, so a misspelled step name silently
     * stalls the sequence.
     */
    public void notifyMethodDone(String completedMethod) {
        switch (completedMethod) {
            case "prerollstart":
                // Hide the menu button
                ((MainActivity) getActivity()).setMenuButton(false);
                // On to the prb
                getPrb();
                break;
            case "prb":
                // on to the prv/pra
                getPrvPra();
                break;
            case "prvpra":
                // return to the launch process on the main activity
                ((MainActivity) getActivity()).returnFromPrerolls();
                break;
            default:
                break;
        }
    }

    /**
     * allowPrerollSkip is the number of seconds before skipping is allowed. The task first runs
     * immediately and decrements at once, so a value of 5 shows "skip in 4" and enables the button
     * about 4 seconds later. A value of 0 enables it on the first tick. The caller treats -1 as
     * "no skip".
     */
    private void prerollSkipHandler(final Button skipButton) {
        // make an array so the countdown
        // remains in sync across threads
        final int[] prerollCountdown = new int[1];
        prerollCountdown[0] = appConfig.ads.allowPrerollSkip;

        // cancel the existing timer if active
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
        }

        // Each call replaces the previous timer, so only the most recent skip button counts down.
        prerollTimer = new Timer();
        TimerTask prerollTask = new TimerTask() {
            public void run() {
                // decrement the preroll seconds countdown
                prerollCountdown[0]--;
                // make sure the countdown is never negative
                if (prerollCountdown[0] < 0) {
                    prerollCountdown[0] = 0;
                }

                // set the text of the button on the UI thread
                if (prerollCountdown[0] == 0) {
                    // enable the skip button
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            skipButton.setEnabled(true);
                            skipButton.setText(getString(R.string.skip_ad));
                        }
                    });
                } else {
                    // update the skip button text
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            skipButton.setEnabled(false);
                            skipButton.setText(String.format(getString(R.string.skip_in), prerollCountdown[0]));
                        }
                    });
                }
            }
        };

        // this countdown is on the second
        prerollTimer.scheduleAtFixedRate(prerollTask, 0, 1000L);
    }

    private void getPrb() {
        currentAdType = "prb";

        // Get a PRB for this session, if available
        String prb = appConfig.ads.getPrb(appConfig);
        // Did we get one?
        if (prb != null) {
            // Show it!
            prerollView.setVisibility(View.VISIBLE);
            // If allowPrerollSkip is -1, we're not allowed to skip
            // otherwise, show the close button and activate the count down
            if (appConfig.ads.allowPrerollSkip != -1) {
                prerollClose.setVisibility(View.VISIBLE);
                prerollSkipHandler(prerollClose);
            } else {
                prerollClose.setVisibility(View.INVISIBLE);
            }
            prerollView.loadData(prb, "text/html; charset=utf-8", "UTF-8");

            // Keep the handler and runnable so that closing the ad
            // early can cancel the pending auto-close
            prbHandler = new Handler();
            prbRunnable = new Runnable() {
                public void run() {
                    // close the PRB
                    closeAd("prb");
                }
            };

            // Start the timer to hide the preroll
            prbHandler.postDelayed(prbRunnable, appConfig.ads.prbDisplayFor * 1000L);
        } else {
            // Continue the process
            Log.d("CIRRUSDEBUG", "NO PRB found... continuing");
            notifyMethodDone("prb");
        }
    }

    private void getPrvPra() {
        currentAdType = "prvpra";

        // try to get a preroll video ad
        // and preroll audio ad for this session
        // [0] is a banner, [1] the audio ad
        // and [2] the URI of the video to play
        String[] prvPra = appConfig.ads.getPrvPra(appConfig);

        // Get out if both are null
        if (prvPra[1] == null && prvPra[2] == null) {
            // There's no video and no audio - we're done
            Log.d("CIRRUSDEBUG", "No PRV or PRA found... continuing");
            closeAd("prvpra");
        } else {
            // if prvPra[0] isn't null, it's a preroll banner
            // we need to show it and respect allowPrerollSkip
            if (prvPra[0] != null) {
                // Show it!
                prerollView.setVisibility(View.VISIBLE);
                // If allowPrerollSkip is -1, we're not allowed to skip
                // otherwise, show the close button and activate the count down
                if (appConfig.ads.allowPrerollSkip != -1) {
                    prerollClose.setVisibility(View.VISIBLE);
                    prerollSkipHandler(prerollClose);
                } else {
                    prerollClose.setVisibility(View.INVISIBLE);
                }
                prerollView.loadData(prvPra[0], "text/html; charset=utf-8", "UTF-8");
            }

            // If prvPra[1] isn't null, it's a preroll audio ad.
            // Its end is reported by the "prerollAudioEnded" broadcast
            if (prvPra[1] != null) {
                ((MainActivity) getActivity()).playAudioAd(prvPra[1], "preroll");
            }

            // If prvPra[2] isn't null, it's a preroll video.
            // When it's done, we close it.
            if (prvPra[2] != null) {
                // make a boolean array so it can
                // be accessed from within the
                // setOnPreparedListener callback
                final Boolean[] prvIsPlaying = new Boolean[1];
                prvIsPlaying[0] = false;

                // show the relative layout the preroll videoview is inside
                prerollvideoLayout.setVisibility(View.VISIBLE);
                prerollvideoView.setVisibility(View.VISIBLE);
                prerollvideoClose.setVisibility(View.INVISIBLE);
                prerollvideoView.setVideoURI(Uri.parse(prvPra[2]));

                // This catches the error and skips the PRV if there's any error
                // on the way to the player and at the player.
                prerollvideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        // Notify
                        Log.d("CIRRUSDEBUG", "PRV error... skipping it");
                        // Set the boolean for the timeout statement
                        prvHadError = true;
                        // Continue
                        closeAd(currentAdType);
                        return true;
                    }
                });

                // Once the video is prepared, start the prv.
                prerollvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(false);
                        prerollvideoView.start();
                        prvIsPlaying[0] = true;
                        // Show close button and activate the count down
                        if (appConfig.ads.allowPrerollSkip != -1) {
                            prerollvideoClose.setVisibility(View.VISIBLE);
                            prerollSkipHandler(prerollvideoClose);
                        } else {
                            prerollvideoClose.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                // After video finishes, we continue the process
                prerollvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        closeAd(currentAdType);
                    }
                });

                // Give up on the video if it hasn't started
                // after 10 seconds and move on.
                prvHandler = new Handler();
                prvHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the boolean is true, it played, if false it didn't.
                        // If it didn't, continue with the process
                        // but only if it didn't already have an error
                        // which triggered the continuation itself.
                        if (prvIsPlaying[0] || prvHadError) {
                            return;
                        } else {
                            Log.d("CIRRUSDEBUG", "PRV wouldn't play... killing it");
                            closeAd(currentAdType);
                        }
                    }
                }, 10000L);
            }
        }
    }

    // Observer for the "prerollAudioEnded" message
    // sent when the preroll audio ad ends
    BroadcastReceiver praEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Did we get the message we expected?
            if (intent.getAction().equals("prerollAudioEnded")) {
                // The preroll audio ended! Continue...
                Log.d("CIRRUSDEBUG", "PRA ended... continuing");
                closeAd("prvpra");
            }
        }
    };
}
