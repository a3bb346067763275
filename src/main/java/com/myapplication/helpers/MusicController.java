/*
 * Plays one sound at a time through a shared MediaPlayer and reports start, stop and completion to
 * an optional MusicInterface listener. play releases whatever player exists and creates a new one
 * for each sound, so the field holds a different player after every call. stop releases a playing
 * player and leaves the field null. Playback starts only while Constants.isListDisplayed is true.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.myapplication.R;

public class MusicController {

    public interface MusicInterface {
        void musicPlay(View clickedButton);

        void musicStop();

        void onCompletion(MediaPlayer mp);
    }

    private Context mContext;
    private MediaPlayer mp3Player;
    private MusicInterface mMusicInterface;

    private static MusicController ourInstance;

    /**
     * The context from the first call is kept for the instance's whole life; later arguments are
     * ignored.
     */
    public static MusicController getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MusicController(context);
        }
        return ourInstance;
    }

    private MusicController(Context context) {
        this.mContext = context;
        mp3Player = new MediaPlayer();
    }

    public boolean isPlaying() {
        return (mp3Player != null && mp3Player.isPlaying());
    }

    /**
     * Resets the clicked button to its play image and hides the progressBar view in the same
     * parent. clickedView must be an ImageView whose parent is a ViewGroup.
     */
    public void play(View clickedView, String soundUrl) {
        clickedView.setVisibility(View.VISIBLE);
        ((ViewGroup) clickedView.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);

        int resourceId = mContext.getResources().getIdentifier("play_btn", "drawable", mContext.getPackageName());
        ((ImageView) clickedView).setImageResource(resourceId);
        if (mp3Player != null) {
            try {
                // A playing player is stopped first; a paused, finished or unstarted one is only
                // released.
                if (mp3Player.isPlaying()) {
                    mp3Player.stop();
                    mp3Player.reset();
                    mp3Player.release();
                    if (mMusicInterface != null) {
                        mMusicInterface.musicStop();
                    }
                } else {
                    mp3Player.release();
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        // MediaPlayer.create returns null when the sound can't be prepared; then nothing plays and
        // musicPlay is not called.
        mp3Player = MediaPlayer.create(mContext, Uri.parse(soundUrl));
        if (mp3Player != null && Constants.isListDisplayed) {
            mp3Player.start();
            // Replaces any listener set through setMusicCompletionListener.
            mp3Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMusicInterface != null) {
                        mMusicInterface.onCompletion(mp);
                    }
                }
            });

            if (mMusicInterface != null) {
                mMusicInterface.musicPlay(clickedView);
            }
        }
    }

    /**
     * Does nothing unless playing. After release, mp3Player is null until the next play() call.
     */
    public void stop() {
        if (mp3Player != null) {
            try {
                if (mp3Player.isPlaying()) {
                    mp3Player.stop();
                    mp3Player.reset();
                    mp3Player.release();
                    mp3Player = null;
                    if (mMusicInterface != null) {
                        mMusicInterface.musicStop();
                    }
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setMusicInterface(MusicInterface musicInterface) {
        this.mMusicInterface = musicInterface;
    }

    /**
     * Creates an unprepared player when none exists, so the listener has a target. The next play
     * call swaps in a new player, which drops this listener.
     */
    public void setMusicCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (mp3Player == null) {
            mp3Player = new MediaPlayer();
        }
        mp3Player.setOnCompletionListener(listener);
    }

}
