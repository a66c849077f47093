package com.tencent.tcmediax.tceffectplayer.sender;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;
import com.tencent.tcmediax.tceffectplayer.lightgame.EffectSenderGate;
import com.tencent.tcmediax.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A view's queue of effects. Playing an effect sends it to the light game through
 * EffectSenderGate, on the facade's own thread; stopping sends the empty param that stops the game.
 */
public class EffectSenderFacade {

    private static final String TAG = "TCEffectSenderFacade";

    public final Handler handler;
    /**
     * Effects waiting for their trigger; each leaves the queue when it is played.
     */
    public final List<TCEffectParam> effects = new CopyOnWriteArrayList<>();
    /**
     * True from playEffect until the effect has been sent.
     */
    public final AtomicBoolean playing = new AtomicBoolean(false);

    public EffectSenderFacade() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Takes the effect off the queue and sends it. One at a time: refused while another is being
     * sent, and then it stays queued.
     */
    public void playEffect(AtomicReference<TCEffectParam> effect) {
        final TCEffectParam param = effect.get();
        if (param == null || !playing.compareAndSet(false, true)) {
            Log.d(TAG, "playEffect skipped: " + param);
            return;
        }
        effects.remove(param);
        handler.post(() -> {
            try {
                Log.d(TAG, "playEffect: " + param + ", sent: " + EffectSenderGate.sendParam(param));
            } finally {
                playing.set(false);
            }
        });
    }

    public void stopEffect() {
        playing.set(false);
        handler.post(() -> Log.d(TAG, "stopEffect sent: " + EffectSenderGate.sendParam(new TCEffectParam())));
    }
}
