/*
 * Surface view that plays a video through one MediaPlayer at a time. setVideoURI releases any
 * earlier player, builds a new one with the stored listeners, and picks either the whole URI or a
 * byte range of a local file as the source. It then prepares the player in the background; start,
 * pause and isPlaying do nothing until preparation has finished. The surface callbacks attach the
 * player to the display whenever the surface exists, so the video can be set before or after the
 * surface is created.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a whole URI, or the byte range [offset, offset + len) of a local file.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = VideoView.class.getSimpleName();

    private MediaPlayer mMediaPlayer;
    /**
     * Set in the prepare callback and cleared when the player is released; guards start, pause and
     * isPlaying against a player still preparing.
     */
    private boolean mIsPrepared;
    /**
     * The current surface, or null between surfaceDestroyed and the next surfaceCreated.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Read when preparation finishes, so a listener set after setVideoURI still gets that call.
     * The other three listeners are handed to the player inside setVideoURI and only take effect
     * for the next video.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * @param len 0 plays the whole URI
     */
    public void setVideoURI(Uri uri, long offset, long len) {
        // Releases the previous player first, so only one player exists and the prepare flag
        // starts false.
        stopPlayback();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        try {
            // A positive length means a range of a local file: the URI's path is opened, and the
            // player reads len bytes from offset. Example: offset 4096 and len 1000000 play bytes
            // 4096 through 1004095. The stream closes once setDataSource returns.
            if (len > 0) {
                try (FileInputStream fis = new FileInputStream(uri.getPath())) {
                    mMediaPlayer.setDataSource(fis.getFD(), offset, len);
                }
            } else {
                // A length of zero or less lets the player open the URI itself.
                mMediaPlayer.setDataSource(getContext(), uri);
            }
            // With no surface yet, surfaceCreated attaches the display later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't play " + uri + ": " + e);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        if (mMediaPlayer != null && mIsPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * Does nothing without a player, so it can be called any number of times.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mIsPrepared = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // Detaches the player from the surface that is going away; the player stays and reattaches
        // in surfaceCreated.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
