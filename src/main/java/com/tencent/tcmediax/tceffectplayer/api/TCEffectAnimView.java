/*
 * Hosts an effect animation inside a FrameLayout that owns a TCEffectPlayer and registers itself
 * as that player's play listener and anim view. Player events drive the view tree: on the main
 * thread the view creates, resizes or removes a VideoTextureView child, and that child's surface
 * callbacks hand the matching SurfaceTexture back to the player. Scale type, render rotation and
 * the last video size are stored here and applied to every texture view when it is built or
 * updated. Public controls mostly forward to the player, and events are relayed to an optional
 * IAnimPlayListener. A queue of TCEffectParam items held by an EffectSenderFacade is fired at
 * start, progress or end events through checkTCEffectPlayback.
 */
package com.tencent.tcmediax.tceffectplayer.api;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.logging.LogHelper;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.EffectImageView;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.player2.VideoSize;
import com.tencent.tcmediax.tceffectplayer.player2.VideoTextureView;
import com.tencent.tcmediax.tceffectplayer.plugin.IAlphaAnimPlugin;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.sender.EffectSenderFacade;
import com.tencent.tcmediax.tceffectplayer.lightgame.EffectSenderGate;
import com.tencent.tcmediax.tceffectplayer.util.TextBuilder;
import com.tencent.tcmediax.utils.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives player events through ITCEffectPlayListener and surface lifecycle through
 * SurfaceTextureListener, which is registered only on the current inner texture view.
 */
public class TCEffectAnimView extends FrameLayout
        implements ITCEffectPlayListener, TextureView.SurfaceTextureListener {

    private static final String TAG = "TCEffect.AnimView";

    /**
     * onPlayEvent calls these: onPlayStart on event 2003, onPlayEnd on 2006, onPlayError on any
     * negative event, and onPlayEvent for every event except progress events (2005) when the
     * progress callback is off.
     */
    public interface IAnimPlayListener {
        /**
         * 播放开始
         */
        void onPlayStart();
        /**
         * 播放异常
         */
        void onPlayError(int errorCode);
        /**
         * 播放事件
         */
        void onPlayEvent(int event, Bundle param);
        /**
         * 播放结束
         */
        void onPlayEnd();
    }

    private final Context mContext;

    /**
     * Set only by prepareTextureViewRunnable and nulled only by hide; null means no render surface
     * is attached, and the surface callbacks and updateVideoWH check for it.
     */
    private VideoTextureView mInnerTextureView;
    /**
     * Added once in the constructor, centered and invisible; hide always sets it invisible, and
     * requestUpdateResource treats its visibility as a sign that output is on screen.
     */
    private final EffectImageView tepgView;
    private final TCEffectPlayer mEffectPlayer;
    /**
     * Last reported video size, possibly stored before any texture view exists; it is applied to a
     * view only when both values are positive.
     */
    private int videoWidth, videoHeight;
    private IAnimPlayListener mListener;
    /**
     * Read only by onPlayEvent, where size event 2009 resizes the view only in VIDEO_MODE_NONE;
     * setVideoMode keeps this copy in step with the player.
     */
    private TCEffectPlayerConstant.VideoMode mVideoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL_REVERSE;
    /**
     * Bound to the main looper so that view changes requested from player callbacks run on the UI
     * thread.
     */
    private final Handler mHandler;
    /**
     * May be null, in which case progress events are dropped and keepsLastFrame receives null.
     */
    private TCEffectConfig config;
    private TCEffectPlayerConstant.ScaleType scaleType = TCEffectPlayerConstant.ScaleType.FIT_CENTER;
    /**
     * Kept in the range 0 to 359 by setRenderRotation.
     */
    private int renderRotation;
    /**
     * Filled from event 200004 and cleared by startPlay and stopPlay.
     */
    private TCEffectAnimInfo tcAnimInfo;

    public TCEffectAnimView(Context context) {
        this(context, null);
    }

    public TCEffectAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogHelper.log(new StringBuilder().append("create new ").append(this).append("with attr= "),
                attrs != null ? "true" : "false", TAG);
        mContext = context;
        // The image view is added before any texture view, so a texture view added later is drawn
        // on top of it.
        tepgView = new EffectImageView(context);
        tepgView.setVisibility(INVISIBLE);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(tepgView, layoutParams);

        mEffectPlayer = new TCEffectPlayer(context);
        // The player reports events back to this view through onPlayEvent and also holds a
        // reference to the view itself.
        mEffectPlayer.setPlayListener(this);
        mEffectPlayer.setAnimView(this);
        mHandler = new Handler(mContext.getMainLooper());

        Log.i(TAG, "init for " + this + ", Player:" + mEffectPlayer);
    }

    /**
     * Every log line in this class is prefixed with this string, and the hex hash code tells
     * instances apart.
     */
    public String toString() {
        return TextBuilder.create("TCEffectAnimView[")
                .append(Integer.toHexString(hashCode()))
                .append("] ").toString();
    }

    public void setAudioFrameDataListener(ITCEffectAudioFrameDataListener audioFrameDataListener) {
        mEffectPlayer.setAudioFrameDataListener(audioFrameDataListener);
    }

    /**
     * Normalizes any angle before passing it on. For example, -90 % 360 is -90, and adding 360
     * gives 270; 450 becomes 90.
     */
    public void setRenderRotation(int rotationDegree) {
        this.renderRotation = rotationDegree % 360;
        if (this.renderRotation < 0) {
            this.renderRotation += 360;
        }
        mEffectPlayer.setRenderRotation(renderRotation);
    }

    /**
     * Static helper that needs no view instance and delegates to the player's own preload.
     */
    public static TCEffectAnimInfo preloadTCAnimInfo(String playUrl, TCEffectConfig effectConfig) {
        return TCEffectPlayer.preloadTCAnimInfo(playUrl, effectConfig);
    }

    public static String getSdkVersion() {
        return "3.4.0.245";
    }

    /**
     * Maps the scale type to the player's render mode: FIT_XY gives 2, CENTER_CROP gives 0, and
     * any other value, null included, gives 1. The stored scaleType is reapplied to each texture
     * view.
     */
    public void setScaleType(TCEffectPlayerConstant.ScaleType scaleType) {
        this.scaleType = scaleType;
        int renderMode = 0;
        if (scaleType == TCEffectPlayerConstant.ScaleType.FIT_XY) {
            renderMode = 2;
        } else if (scaleType != TCEffectPlayerConstant.ScaleType.CENTER_CROP) {
            renderMode = 1;
        }
        this.mEffectPlayer.setRenderMode(renderMode);
    }

    /**
     * Calls hide(true) first, so at most one texture child exists after it runs. The new view is
     * non-opaque so transparent pixels blend over what lies beneath. Scale, rotation and any valid
     * size are set before addView, and this view becomes its surface listener.
     */
    private final Runnable prepareTextureViewRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, TCEffectAnimView.this + "prepare texture task [run]");
            hide(true);
            mInnerTextureView = new VideoTextureView(mContext, null);
            mInnerTextureView.setOpaque(false);
            mInnerTextureView.setSurfaceTextureListener(TCEffectAnimView.this);
            // A null scaleType falls back to FIT_CENTER here, while the player keeps whatever
            // render mode it was last given.
            scaleType = scaleType == null ? TCEffectPlayerConstant.ScaleType.FIT_CENTER : scaleType;
            mInnerTextureView.setScaleType(scaleType);
            mInnerTextureView.setVideoRotation(renderRotation);
            // only apply a valid video size
            if (videoWidth > 0 && videoHeight > 0) {
                VideoSize videoSize = mInnerTextureView.videoSize;
                videoSize.width = videoWidth;
                videoSize.height = videoHeight;
                mInnerTextureView.requestLayout();
            }
            addView(mInnerTextureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            Log.i(TAG, TCEffectAnimView.this + "prepare texture task [finish] mInnerTextureView:" + mInnerTextureView);
        }
    };


    /**
     * Removing the pending runnable before posting merges repeated prepare requests into a single
     * run on the main thread.
     */
    private void prepareTextureView() {
        Log.i(TAG, TCEffectAnimView.this + "prepare texture task");
        mHandler.removeCallbacks(prepareTextureViewRunnable);
        mHandler.post(prepareTextureViewRunnable);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Available textView[" + (mInnerTextureView != null && mInnerTextureView.isAvailable()) + "] : " + mInnerTextureView);
        // Callbacks that arrive while no texture view exists, or before it is available, are
        // ignored.
        if (mInnerTextureView == null || !mInnerTextureView.isAvailable()) {
            return;
        }

        final SurfaceTexture curSfTexture = mInnerTextureView.getSurfaceTexture();
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Available surfaceTexture:" + curSfTexture);
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Available surface       :" + surface);
        // Identity check: a surface that belongs to an earlier, replaced texture view is never
        // handed to the player.
        if (curSfTexture != surface) {
            Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Available return because surface not match!");
            return;
        }
        // Gives the player the live surface and its pixel size so that it can start rendering into
        // it.
        mEffectPlayer.setAvailableSurfaceTexture(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Size textView[" + (mInnerTextureView != null && mInnerTextureView.isAvailable()) + "] : " + mInnerTextureView);
        if (mInnerTextureView == null || !mInnerTextureView.isAvailable()) {
            return;
        }

        final SurfaceTexture curSfTexture = mInnerTextureView.getSurfaceTexture();
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Size surfaceTexture:" + curSfTexture);
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Size surface       :" + surface);
        if (curSfTexture != surface) {
            Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Size return because surface not match!");
            return;
        }

        // Only resizes that belong to the current texture view reach the player.
        mEffectPlayer.setSurfaceTextureSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Destroyed textView[" + (mInnerTextureView != null && mInnerTextureView.isAvailable()) + "] : " + mInnerTextureView);
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Destroyed surface       :" + surface);
        Log.d(TAG, TCEffectAnimView.this + "SurfaceTexture Destroyed surfaceTexture:" + (mInnerTextureView == null ? null : mInnerTextureView.getSurfaceTexture()));

        // The player is told about every destroyed surface, with no match check, and the view
        // removal is posted to run after this callback returns.
        mEffectPlayer.onSurfaceTextureDestroyed();
        mHandler.post(() -> {
            hide(true);
        });
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While playing, each plugin gets the event in list order; the first that returns true
        // consumes it, and neither later plugins nor child views see it.
        AnimPluginManager pluginManager = mEffectPlayer.getPluginManager();
        if (mEffectPlayer.isPlaying() && event != null && pluginManager != null) {
            for (IAlphaAnimPlugin plugin : pluginManager.plugins) {
                if (plugin.onDispatchTouchEvent(event)) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(TAG, TCEffectAnimView.this + "onDetachedFromWindow");
        try {
            // Any exception from teardown is printed and swallowed, so detaching never throws from
            // here.
            super.onDetachedFromWindow();
            mEffectPlayer.onSurfaceTextureDestroyed();
            mEffectPlayer.onDetachedFromWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前TextureView的显示区域
     *
     * @return 显示区域
     */
    public RectF getSurfaceDisplayRectF(){
        // Bounds come from the texture view's layout position, relative to this view.
        return new RectF(mInnerTextureView.getLeft(), mInnerTextureView.getTop(), mInnerTextureView.getRight(), mInnerTextureView.getBottom());
    }

    /**
     * The fields are stored at once on the calling thread, and the posted runnable reads them when
     * it runs, so each queued update applies the latest size.
     */
    private void updateVideoWH(final int videoWidth, final int videoHeight) {
        TCEffectAnimView.this.videoWidth = videoWidth;
        TCEffectAnimView.this.videoHeight = videoHeight;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInnerTextureView != null) {
                    int width = TCEffectAnimView.this.videoWidth;
                    int height = TCEffectAnimView.this.videoHeight;
                    // only apply a valid video size
                    if (width > 0 && height > 0) {
                        VideoSize videoSize = mInnerTextureView.videoSize;
                        videoSize.width = width;
                        videoSize.height = height;
                        mInnerTextureView.requestLayout();
                    }
                    // Scale type and rotation are reapplied even when the size is not valid, and
                    // invalidate forces a redraw.
                    scaleType = scaleType == null ? TCEffectPlayerConstant.ScaleType.FIT_CENTER : scaleType;
                    mInnerTextureView.setScaleType(scaleType);
                    mInnerTextureView.setVideoRotation(renderRotation);
                    mInnerTextureView.invalidate();
                }
            }
        });
    }

    /**
     * 播放事件回调
     * 只有开启了进度回调，才会转发事件类型为 2005 的进度事件
     *
     * @param event 事件id
     * @param param 事件携带的参数
     */
    @Override
    public void onPlayEvent(EffectPlayer player, int event, Bundle param) {
        // Progress events (2005) reach the listener and the effect check only when the config
        // enables the progress callback; without a config it is off.
        if (event == 2005) {
            if (this.config != null && this.config.isEnableProgressCallback()) {
                if (this.mListener != null) {
                    this.mListener.onPlayEvent(event, param);
                }
                // Effects with playMode 1 react to progress, so they can trigger only when the
                // progress callback is enabled.
                checkTCEffectPlayback(false, event, param);
            }
        } else {
            // Every event other than progress is logged and forwarded, including 2006, so the
            // listener receives both onPlayEvent and onPlayEnd for it.
            Log.i(TAG, this + "[onPlayEvent] event:" + event + ", param:" + param);
            if (this.mListener != null) {
                this.mListener.onPlayEvent(event, param);
            }
        }

        // On end, the texture is removed unless the config keeps the last frame, then the listener
        // is told and a queued effect with playMode 0 may start.
        if (event == 2006) {
            if (!PlayerUtils.keepsLastFrame(this.config)) {
                hide(true);
            }
            if (this.mListener != null) {
                this.mListener.onPlayEnd();
            }
            checkTCEffectPlayback(false, event, new Bundle());
        } else if (event < 0) {
            // The message in EVT_PARAM1 is only logged; the listener receives just the negative
            // code.
            String msg = param == null ? "" : param.getString("EVT_PARAM1");
            Log.e(TAG, this + "[onPlayError] event:" + event + ", msg:" + (msg != null ? msg : ""));
            if (this.mListener != null) {
                this.mListener.onPlayError(event);
            }
        } else if (event == 2003) {
            if (this.mListener != null) {
                this.mListener.onPlayStart();
            }
            // Start is where a queued effect with playMode 2 fires.
            checkTCEffectPlayback(false, event, new Bundle());
        } else if (event == 200002) {
            // Event 200002 builds a fresh texture view on the main thread.
            prepareTextureView();
        } else if (event == 200004) {
            // EVT_PARAM1 is accepted as anim info only if it is a TCEffectAnimInfo; any other
            // value clears the stored info.
            Parcelable object = null;
            if (param != null) {
                object = param.getParcelable("EVT_PARAM1");
            }
            if (object instanceof TCEffectAnimInfo) {
                this.tcAnimInfo = (TCEffectAnimInfo) object;
            } else {
                this.tcAnimInfo = null;
            }
        } else if (event == 1000001) {
            // EVT_PARAM1 true removes the texture view at once, while false or missing defers the
            // removal.
            boolean ignoreSetVisible = param != null && param.getBoolean("EVT_PARAM1");
            hide(ignoreSetVisible);
        } else if (event == 2009 || event == 200003 || event == 200001) {
            // Size events: 200003 stores and applies the size; 200001 only stores it, and the next
            // texture view built picks it up; 2009 applies only in VIDEO_MODE_NONE. For example,
            // 200001 with 720x1280 followed by 200002 yields a view whose videoSize is 720x1280.
            int videoWidth = param.getInt("EVT_PARAM1");
            int videoHeight = param.getInt("EVT_PARAM2");
            if (event != 2009) {
                if (event != 200001) {
                    updateVideoWH(videoWidth, videoHeight);
                } else {
                    this.videoWidth = videoWidth;
                    this.videoHeight = videoHeight;
                }
            } else if (this.mVideoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
                updateVideoWH(videoWidth, videoHeight);
            }
        }
    }

    /**
     * The listener is detached before removal, so callbacks from the old texture never reach this
     * view. mInnerTextureView is nulled either way, so later surface callbacks stop at their null
     * check. The image view is always made invisible.
     */
    private void hide(boolean ignoreClearTexture) {
        Log.d(TAG, toString() + ",hide[" + ignoreClearTexture + "] TextureView:"+(mInnerTextureView == null ?  "unavailable":"available")+",tepgView:" + (tepgView.getVisibility() == View.VISIBLE ? "visible" : "un-visible"));
        if (mInnerTextureView != null) {
            mInnerTextureView.setSurfaceTextureListener(null);
            final View textureView = mInnerTextureView;
            // True removes the view now; false posts the removal to this view's message queue, so
            // the old view stays attached briefly.
            if (ignoreClearTexture) {
                removeView(textureView);
            } else {
                this.post(() -> removeView(textureView));
            }
            mInnerTextureView = null;
        }
        tepgView.setVisibility(INVISIBLE);
    }

    public void requestUpdateResource() {
        // The update is forwarded only while something is shown, meaning a texture view exists or
        // the image view is visible.
        boolean textureOut = this.mInnerTextureView != null;
        boolean tepgOut = (this.tepgView != null && this.tepgView.getVisibility() == VISIBLE);
        if (textureOut || tepgOut) {
            this.mEffectPlayer.requestUpdateResource();
        }
    }

    public void seekProgress(float progress) {
        mEffectPlayer.seekProgress(progress);
    }

    public void seekTo(long timeMs) {
        mEffectPlayer.seekTo(timeMs);
    }

    public void setMute(boolean mute) {
        mEffectPlayer.setMute(mute);
    }

    public void setVideoMode(TCEffectPlayerConstant.VideoMode videoMode) {
        // Both the player and the local copy are updated, because onPlayEvent reads the local
        // copy.
        this.mEffectPlayer.setVideoMode(videoMode);
        this.mVideoMode = videoMode;
    }

    public void setPlayListener(IAnimPlayListener listener) {
        this.mListener = listener;
    }

    public void setOnResourceClickListener(OnResourceClickListener resourceClickListener) {
        this.mEffectPlayer.setMixOnResourceClickListener(resourceClickListener);
    }

    public void setDuration(long timeMs) {
        this.mEffectPlayer.setDuration(timeMs);
    }

    public void setLoop(boolean loop) {
        this.mEffectPlayer.setLoop(loop);
    }

    public void setLoopCount(final int count) {
        this.mEffectPlayer.setLoopCount(count);
    }


    public void setFetchResource(IFetchResource resource) {
        mEffectPlayer.setMixFetchResourceHandler(resource);
    }

    public void setConfig(TCEffectConfig config) {
        // The same object drives the progress gating and the keep-last-frame check here and is
        // also passed to the player.
        this.config = config;
        mEffectPlayer.setConfig(config);
    }

    public int startPlay(String playUrl) {
        Log.i(TAG, TCEffectAnimView.this + "startPlay playUrl:" + playUrl);
        // Anim info from a previous play is dropped before the new play can report its own info.
        tcAnimInfo = null;
        return mEffectPlayer.startPlay(playUrl);
    }

    /**
     * A null or empty list plays normally. An empty URL with effects queues them and fires the
     * first at once if the sender is idle, then returns 0 without starting the player. Otherwise
     * the effects are queued and fire later on the events that match their playMode.
     */
    public int startPlay(String playUrl, List<TCEffectParam> effects) {
        Log.d(TAG, this + " ,startPlay, playUrl: " + playUrl + " ,effectsList:" + effects);
        if (effects == null || effects.size() == 0) {
            return this.startPlay(playUrl);
        }
        if (TextUtils.isEmpty(playUrl)) {
            if (effects.size() > 0) {
                this.addEffects(effects);
                this.checkTCEffectPlayback(true, 0, new Bundle());
            }
            return 0;
        }
        this.addEffects(effects);
        return this.startPlay(playUrl);
    }

    public void stopPlay(boolean clearLastFrame) {
        Log.i(TAG, TCEffectAnimView.this + " stopPlay clear:" + clearLastFrame);
        // The sender is stopped only when EffectSenderGate reports it available, and its pending
        // messages are dropped first. The texture view is then removed at once, whatever
        // clearLastFrame is.
        mEffectPlayer.stopPlay(clearLastFrame);
        if (mEffectSender != null) {
            Log.d("TCEffectSenderFacade", "stopEffect");
            if (EffectSenderGate.isAvailable()) {
                mEffectSender.handler.removeCallbacksAndMessages(null);
                mEffectSender.stopEffect();
            }
        }

        tcAnimInfo = null;
        hide(true);
    }

    /**
     * Stops the player with the last frame cleared, drops the sender's pending messages and quits
     * its looper; any exception there is ignored.
     */
    public void onDestroy() {
        Log.d(TAG, this + "onDestroy");
        mEffectPlayer.stopPlay(true);
        if (mEffectSender != null) {
            try {
                mEffectSender.handler.removeCallbacksAndMessages(null);
                mEffectSender.handler.getLooper().quitSafely();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return true 如果正在播放中
     */
    public boolean isPlaying() {
        return mEffectPlayer.isPlaying();
    }

    public int getRenderRotation() {
        return renderRotation;
    }

    public void pause() {
        Log.i(TAG, TCEffectAnimView.this + "pause");
        mEffectPlayer.pause();
    }

    public void resume() {
        Log.i(TAG, TCEffectAnimView.this + "resume");
        mEffectPlayer.resume();
    }

    public TCEffectAnimInfo getTCAnimInfo() {
        return tcAnimInfo;
    }

    /**
     * Created lazily by addEffects; it stays null until effects are first supplied, so stop,
     * destroy and the effect check skip it until then.
     */
    private EffectSenderFacade mEffectSender;

    /**
     * Appends to the sender's queue without clearing it or removing duplicates, so repeated calls
     * build up the queue.
     */
    private void addEffects(List<TCEffectParam> effects) {
        Log.d(TAG, this + " ,addEffects: " + effects);
        if (this.mEffectSender == null) {
            this.mEffectSender = new EffectSenderFacade();
        }
        if (mEffectSender != null) {
            Log.d("TCEffectSenderFacade", "addEffects: " + effects);
            if (effects != null && effects.size() > 0) {
                mEffectSender.effects.addAll(effects);
            }
        }
    }

    /**
     * Starts the first queued effect when the event matches its playMode. Mode 0 fires on end
     * (2006), mode 2 on start (2003), and mode 1 on progress (2005) near the end. A call from
     * startPlay (isCalledFromStartPlay true) ignores the mode and fires only if the sender is not
     * already playing. Nothing happens without a sender, when EffectSenderGate is unavailable,
     * or when the queue is empty.
     */
    private void checkTCEffectPlayback(final boolean isCalledFromStartPlay, final int event, final Bundle param) {
        Log.d(TAG, this + " ,checkTCEffectPlayback, forcePlayRightNow: " + isCalledFromStartPlay + " ,event:" + event + " ,bundle:" + param);
        if (mEffectSender != null) {
            if (EffectSenderGate.isAvailable() && !mEffectSender.effects.isEmpty()) {
                // Only the head of the queue is considered, and this method never removes it.
                TCEffectParam effectParam = mEffectSender.effects.get(0);
                AtomicReference<TCEffectParam> reference = new AtomicReference<>(effectParam);
                if (isCalledFromStartPlay) {
                    if (!mEffectSender.playing.get()) {
                        mEffectSender.playEffect(reference);
                    }
                } else {
                    int playMode = effectParam.playMode;
                    if (playMode == 0 && event == 2006) {
                        mEffectSender.playEffect(reference);
                    } else if (playMode == 2 && event == 2003) {
                        mEffectSender.playEffect(reference);
                    } else if (playMode == 1 && event == 2005 && param != null) {
                        int durationMs = param.getInt("EVT_PLAY_DURATION_MS", 0);
                        int progressMs = param.getInt("EVT_PLAY_PROGRESS_MS", 0);
                        // A zero duration returns early, before the division below.
                        if (durationMs == 0) {
                            Log.e("TCEffectSenderFacade", "checkTEEffectTrigger durationInMs is 0");
                            return;
                        }
                        // trigger in advance before the end of longer videos
                        float triggerPercent = durationMs > 2000
                                ? (float) (durationMs - effectParam.advancedPlaybackTimeBeforePlayEnd) / durationMs * 100.0F
                                : 99.0F;
                        if ((float) progressMs / durationMs * 100.0F >= triggerPercent) {
                            mEffectSender.playEffect(reference);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls made directly on the returned player bypass this view's own copies of the config,
     * video mode and rotation.
     */
    public TCEffectPlayer getTCEffectPlayer() {
        return mEffectPlayer;
    }

}
