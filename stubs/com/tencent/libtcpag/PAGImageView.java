package com.tencent.libtcpag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the PAG renderer's image view (com.tencent.libtcpag, the maker's PAG renderer,
 * which can't be had). It draws nothing: it runs a frame clock on the main looper at the
 * composition's frame rate (numFrames = duration x frameRate) and posts its listener callbacks
 * there. Its methods may be called from any thread.
 */
public class PAGImageView extends View {

    public interface PAGImageViewListener {
        void onAnimationStart(PAGImageView view);

        void onAnimationEnd(PAGImageView view);

        void onAnimationCancel(PAGImageView view);

        void onAnimationRepeat(PAGImageView view);

        void onAnimationUpdate(PAGImageView view);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<PAGImageViewListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable frameTick = this::onFrameTick;
    private PAGComposition composition;
    /** -1 until the first frame is shown. */
    private int currentFrame = -1;
    /** 1 plays once, 0 or less plays endlessly. */
    private int repeatCount = 1;
    private int loopsDone;
    private volatile boolean playing;

    public PAGImageView(Context context) {
        super(context);
    }

    public synchronized PAGComposition getComposition() {
        return composition;
    }

    public synchronized void setComposition(PAGComposition composition) {
        this.composition = composition;
        currentFrame = -1;
        loopsDone = 0;
    }

    public void addListener(PAGImageViewListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(PAGImageViewListener listener) {
        listeners.remove(listener);
    }

    /** Starts or resumes the clock; after the last frame it starts again from the first. */
    public synchronized void play() {
        if (playing || composition == null) {
            return;
        }
        playing = true;
        if (currentFrame >= numFrames() - 1) {
            currentFrame = -1;
            loopsDone = 0;
        }
        mainHandler.post(() -> {
            for (PAGImageViewListener listener : listeners) {
                listener.onAnimationStart(this);
            }
        });
        scheduleTick();
    }

    public synchronized void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        mainHandler.removeCallbacks(frameTick);
        mainHandler.post(() -> {
            for (PAGImageViewListener listener : listeners) {
                listener.onAnimationCancel(this);
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Frames of one loop. */
    public synchronized int numFrames() {
        if (composition == null) {
            return 0;
        }
        return (int) Math.max(1, Math.round(composition.duration() * composition.frameRate / 1000000.0));
    }

    public synchronized int currentFrame() {
        return currentFrame;
    }

    public synchronized void setCurrentFrame(int frame) {
        currentFrame = Math.max(0, Math.min(numFrames() - 1, frame));
    }

    public synchronized void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * 1 stretches the content to the view, 3 fills the view, 0 draws it unscaled. The stand-in
     * draws nothing, so the mode changes nothing here.
     */
    public void setScaleMode(int scaleMode) {
    }

    private synchronized void scheduleTick() {
        mainHandler.removeCallbacks(frameTick);
        mainHandler.postDelayed(frameTick, Math.max(1, Math.round(1000 / composition.frameRate)));
    }

    /** Runs on the main looper: shows the next frame, then reports the loop or the end. */
    private void onFrameTick() {
        boolean repeated = false;
        boolean ended = false;
        synchronized (this) {
            if (!playing || composition == null) {
                return;
            }
            if (currentFrame + 1 < numFrames()) {
                currentFrame++;
            } else if (repeatCount <= 0 || ++loopsDone < repeatCount) {
                currentFrame = 0;
                repeated = true;
            } else {
                playing = false;
                ended = true;
            }
        }
        for (PAGImageViewListener listener : listeners) {
            if (ended) {
                listener.onAnimationEnd(this);
            } else {
                if (repeated) {
                    listener.onAnimationRepeat(this);
                }
                listener.onAnimationUpdate(this);
            }
        }
        if (!ended) {
            scheduleTick();
        }
    }
}
