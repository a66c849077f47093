/*
 * Plays an MP4 effect through one of three sub-players, a VOD player, a MediaCodec player or an
 * AdvMediaPlayer, and most control calls try them in that order, using the first one present.
 * startPlay checks the license and wraps the URL in a FileContainer. startPlayTask then either
 * starts at once (VIDEO_MODE_NONE) or parses the effect config on a ParseConfigThread, and
 * innerStartPlay posts the matching PlayTask to the main handler. Frames are drawn through a
 * MixRender built in setAvailableSurfaceTexture, and a start requested before the surface is ready
 * waits in pendingStart until onRenderReady. Events from the MC decoder and the VOD player are
 * forwarded to the ITCEffectPlayListener, mostly by posting to the main thread.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.tcmediax.impl.TCMediaXBase.BeautyController;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectAudioFrameDataListener;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.player2.AdvMediaPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils.AnimInfoBundles;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils.EventBundles;
import com.tencent.tcmediax.tceffectplayer.decoder.AudioPlayer;
import com.tencent.tcmediax.tceffectplayer.decoder.BaseDecoder;
import com.tencent.tcmediax.tceffectplayer.decoder.DecoderListener;
import com.tencent.tcmediax.tceffectplayer.decoder.MediaCodecPlayer;
import com.tencent.tcmediax.tceffectplayer.view.FullMixRender;
import com.tencent.tcmediax.tceffectplayer.view.MixRender;
import com.tencent.tcmediax.tceffectplayer.view.SplitMixRender;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect;
import com.tencent.tcmediax.tceffectplayer.assistor.PlayerAssistor;
import com.tencent.tcmediax.tceffectplayer.assistor.PlayerAssistorUtil;
import com.tencent.tcmediax.tceffectplayer.plugin.IAlphaAnimPlugin;
import com.tencent.tcmediax.tceffectplayer.utils.Auth;
import com.tencent.tcmediax.tceffectplayer.logging.LogHelper;
import com.tencent.tcmediax.utils.Log;

import java.io.FileNotFoundException;

/**
 * Acts as the EffectPlayer facade, as the VOD event sink through onPlayEvent, and as the MixRender
 * callback through onRenderReady and onProgress. The three sub-player fields, the render and the
 * pending-start flags are shared between the main thread, the parse thread and decoder callbacks.
 */
public class CombinedEffectPlayer implements EffectPlayer, VodPlayerReflect.VodEventListener, MixRender.MixRenderListener {

    /**
     * 打印日志时使用的TAG标志
     */
    private static final String TAG = "TCEffect.MP.VOD.MC";
    //MP player
    public final AdvMediaPlayer advPlayer;
    //VOD player
    public VodPlayerReflect vodPlayer;
    //MC Player
    public MediaCodecPlayer mcPlayer;
    //合入视频管理框架
    public final AnimPluginManager mixManager = new AnimPluginManager(this);
    //用于主线程调度任务的handler
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built in the constructor with this player as owner. The parse thread resets and refills it,
     * and size-change handlers read its animParser to report the parsed animation size.
     */
    public final BoxParser configParser;
    //循环次数
    public int loopCount = 1;
    //loopCount for VOD
    public int remainLoopCount = 0;
    //surfaceTexture 是否可用
    public boolean surfaceAvailable;
    //当前播放的 surface texture
    public SurfaceTexture surfaceTexture;
    //是否等待开始播放
    public boolean pendingStart;
    //是否静音
    public boolean muted;
    //播放倍数
    public float rate;
    //视频渲染旋转角度
    public int renderRotation;
    //渲染模式
    public int renderMode;
    //VOD 起播位置（毫秒）
    public long startTime;
    //音频帧回调，交给新建的 VOD
    public ITCEffectAudioFrameDataListener audioFrameDataListener;
    //最近一次播放时关联的视频
    public FileContainer fileContainer;
    //最近一次解析的VideoInfo
    public AnimJsonParser lastVideoConfig;

    /**
     * VIDEO_MODE_NONE skips config parsing and MixRender creation, and makes decoder size changes
     * go straight to the listener as event 200003.
     */
    public TCEffectPlayerConstant.VideoMode videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL;
    //设置的播放 url
    public String playUrl;
    //上一次的 playUrl
    public String lastPlayUrl;
    /**
     * Callbacks read this field when they run, not when they are created, so a listener swapped in
     * between receives the event.
     */
    public ITCEffectPlayListener listener;
    public Context context;
    //特效相关配置
    public TCEffectConfig effectConfig;

    /**
     * Only the newest parse thread is kept, so startPlayTask can cancel the one before it.
     */
    public ParseConfigThread parseThread;

    /**
     * Only stored and returned here.
     */
    public TCEffectAnimView animView;
    //用于播放视频和动效画面的render
    public MixRender mixRender;
    /**
     * Destroyed and cleared by stopPlay.
     */
    public PlayerAssistor playerAssistor;

    /**
     * Created once per effect player, so the listener always points back at this instance.
     */
    public final AdvMediaPlayer.Listener advListener = new MPListener(this);

    /**
     * Lets AdvMediaPlayer reach the effect player that owns it.
     */
    public static class MPListener implements AdvMediaPlayer.Listener {
        /**
         * Back reference handed to AdvMediaPlayer callbacks.
         */
        public final CombinedEffectPlayer effectPlayer;

        /**
         * Keeps the owning player so callbacks can reach its state.
         */
        public MPListener(CombinedEffectPlayer effectPlayer) {
            this.effectPlayer = effectPlayer;
        }
    }

    /**
     * Receives MediaCodecPlayer callbacks, which can come from decoder threads. That is why most
     * of these methods post their work to mainHandler, and the callbacks never use the handler
     * directly.
     */
    public final DecoderListener mcListener = new DecoderListener() {

        // Reports progress as event 2005 on the main thread, with both values in milliseconds
        // under the DURATION and PROGRESS keys.
        @Override
        public void onVideoProgress(final int duration, final int progress) {
            mainHandler.post(()->{
                Bundle bundle = new Bundle();
                bundle.putInt("EVT_PLAY_DURATION_MS", duration);
                bundle.putInt("EVT_PLAY_PROGRESS_MS", progress);
                final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
                if (listener != null) {
                    listener.onPlayEvent(CombinedEffectPlayer.this, 2005, bundle);
                }
            });
        }

        // The render is read inside the posted runnable, so a render released by stopPlay or
        // onThreadReleased before the runnable runs is skipped.
        @Override
        public void onLoopStart() {
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onLoopStart");
            mainHandler.post(() -> {
                final MixRender mixRender = CombinedEffectPlayer.this.mixRender;
                if (mixRender != null) {
                    mixRender.onLoopStart();
                }
            });
        }

        // The render is cleared on the calling thread, before the 2006 event is queued, so the
        // cleared frame is already in place when listeners hear of the stop.
        @Override
        public void onDecodeStopped() {
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onVideoComplete");
            // When the last frame is kept, the render is left as it is. Otherwise it is cleared
            // before 2006 is reported.
            if (!PlayerUtils.keepsLastFrame(effectConfig)) {
                MixRender mixRender = CombinedEffectPlayer.this.mixRender;
                if (mixRender != null) {
                    mixRender.clear();
                }
            }
            mainHandler.post(() -> {
                final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
                if (listener != null) {
                    listener.onPlayEvent(CombinedEffectPlayer.this, 2006, null);
                }
            });
        }

        // Sends 200004 with the duration, the parsed size, the frame rate and the mix info only
        // when both the MC player and the parsed config exist. Event 2003 follows whenever the
        // listener is non-null, so a listener can get 2003 without 200004.
        private void notifyVideoStart(final ITCEffectPlayListener listener) {
            if (listener != null) {
                //上报动画画面的分辨率
                final AnimJsonParser animParser = configParser.animParser;
                final MediaCodecPlayer mediaCodecPlayer = mcPlayer;
                // Both are read at post time. If the MC player was dropped by onError first, only
                // 2003 is sent.
                if (mediaCodecPlayer != null && animParser != null) {
                    final int animWidth = animParser.width;
                    final int animHeight = animParser.height;

                    // getDuration of the MC player is passed unchanged as the milliseconds field,
                    // while the VOD path converts from seconds.
                    final long duration = mediaCodecPlayer.getDuration();
                    final TCEffectAnimInfo.MixInfo mixInfo = mixManager.plugin.getMixInfo();
                    TCEffectAnimInfo animInfo = new TCEffectAnimInfo(1, duration, animWidth, animHeight, animParser.frameRate, mixInfo);
                    Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onVideoStart callback animInfo : " + AnimInfoBundles.toJsonString(animInfo));
                    listener.onPlayEvent(CombinedEffectPlayer.this, 200004, AnimInfoBundles.toBundle(animInfo));
                }
                listener.onPlayEvent(CombinedEffectPlayer.this, 2003, null);
            }
        }

        // 2013 goes out at once on the decoder's thread. The start notification that follows is
        // posted with the same captured listener, so both events reach one listener even if
        // setPlayListener runs in between.
        @Override
        public void onStart() {
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onVideoStart");
            final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
            if (listener != null) {
                listener.onPlayEvent(CombinedEffectPlayer.this, 2013, null);
            }
            mainHandler.post(() -> notifyVideoStart(listener));
        }

        // Fires when the decoder thread ends. The render is cleared, released and dropped on the
        // main thread, so a later getDuration returns 0 until a new render is built.
        @Override
        public void onThreadReleased() {
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onVideoDestroy");
            mainHandler.post(() -> {
                final MixRender mixRender = CombinedEffectPlayer.this.mixRender;
                if (mixRender != null) {
                    mixRender.clear();
                    mixRender.release();
                    CombinedEffectPlayer.this.mixRender = null;
                }
            });
        }

        // The MC player is stopped and nulled on the calling thread. Later pause, resume and
        // isPlaying calls then fall through to the MP branch. The error is reported as -10011 with
        // both values in the message.
        @Override
        public void onError(int errorType, String errorMsg) {
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onFailed : " + errorType + " , " + errorMsg);
            //播放失败时，直接销毁
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener destroy MCPlayer");
            if (mcPlayer != null) {
                mcPlayer.stop();
                mcPlayer = null;
            }
            mainHandler.post(() -> {
                // The listener field is read when the posted runnable runs, not when the error
                // arrives.
                if (listener != null) {
                    String msg = "[MP+MC+VOD] errorType: " + errorType + ", errorMsg:" + errorMsg;
                    listener.onPlayEvent(CombinedEffectPlayer.this, -10011, EventBundles.ofMessage(msg));
                }
            });
        }

        // In VIDEO_MODE_NONE the raw decoded size is reported and nothing else happens. For
        // example, 720x1280 becomes EVT_PARAM1=720 and EVT_PARAM2=1280 in event 200003. In the
        // other modes the config parser may revise the parsed animation size, and the render is
        // then resized on its own handler.
        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            Log.i(TAG, CombinedEffectPlayer.this + " [MC] MCListener onVideoSizeChange : [" + width + "," + height + "]");
            if (videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
                final Bundle bundle = new Bundle();
                bundle.putInt("EVT_PARAM1", width);
                bundle.putInt("EVT_PARAM2", height);
                mainHandler.post(() -> {
                    final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
                    if (listener != null) {
                        listener.onPlayEvent(CombinedEffectPlayer.this, 200003, bundle);
                    }
                });
                return;
            }
            final MixRender mixRender = CombinedEffectPlayer.this.mixRender;
            if (mixRender != null) {
                // Only when the parser reports a change is the new animation size sent as 200003
                // and given to the render. An unchanged size produces no event.
                if (configParser.updateVideoSize(width, height)) {
                    final AnimJsonParser animParser = configParser.animParser;
                    if (listener != null && animParser != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("EVT_PARAM1", animParser.width);
                        bundle.putInt("EVT_PARAM2", animParser.height);
                        // Captures the listener checked above, so the event goes to that listener
                        // even if the field changes before delivery.
                        mainHandler.post(() -> listener.onPlayEvent(CombinedEffectPlayer.this, 200003, bundle));
                    }
                    mixRender.setAnimParser(animParser);
                }
            }
            if (mixRender != null) {
                // Resizing is queued on the render's own handler, not the main handler, so it runs
                // in order with the render's other work.
                mixRender.handler.post(new MixRender.RenderSizeTask(mixRender,width, height));
            }

        }
    };

    /**
     * Only the parser and the MP player are made here. vodPlayer and mcPlayer stay null until the
     * start tasks assign them, so the MP branch is the default for dispatch.
     */
    public CombinedEffectPlayer(Context context) {
        Log.i(TAG, "create new " + this + " with SdkVersion:"+ TCEffectAnimView.getSdkVersion());
        this.context = context;
        configParser = new BoxParser(this);
        advPlayer = new AdvMediaPlayer();
    }

    /**
     * Returns the value it stored so callers can set and test the flag in one expression.
     */
    public static boolean setPendingStart(CombinedEffectPlayer player, boolean pendingStart) {
        player.pendingStart = pendingStart;
        return pendingStart;
    }

    /**
     * Called by MixRender once its surface exists. On the main thread it marks the surface usable
     * and replays a start that came in earlier, using the last FileContainer.
     */
    @Override
    public void onRenderReady(Surface surface) {
        Log.i(TAG, CombinedEffectPlayer.this + " [onRenderReady] surface:" + surface);
        mainHandler.post(() -> {
            surfaceAvailable = true;
            //检查当前是否有播放计划
            if (pendingStart) {
                innerStartPlay(fileContainer);
            }
        });
    }

    /**
     * Render progress is ignored. Progress reaches the listener from the MC and VOD callbacks
     * instead.
     */
    @Override
    public void onProgress(float videoProgress) {
    }

    /**
     * 停止当前子播放器，并释放MixRender以及相关资源
     *
     * @param isNeedClearLastFrame 是否需要清除最后一帧
     */
    @Override
    public void stopPlay(boolean isNeedClearLastFrame) {
        Log.i(TAG, this + " stopPlay with clear = " + isNeedClearLastFrame);
        // Only a clearing stop marks the surface unusable. A stop that keeps the last frame lets
        // the next start go ahead without waiting for onRenderReady.
        if (isNeedClearLastFrame) {
            surfaceAvailable = false;
        }
        // A surface that becomes ready after this stop must not restart the old request.
        pendingStart = false;
        if (vodPlayer != null) {
            Log.i(TAG, this + " stopPlay with VOD");
            // The VOD listener is removed before stopping, so the stop's own events are not
            // forwarded. setPlayListener installs it again. The VOD and MC players are not nulled
            // here, which lets innerStartPlay reuse them when the same URL is played again.
            vodPlayer.setVodListener(null);
            vodPlayer.setSurface(null);
            vodPlayer.stopPlay(isNeedClearLastFrame);
        } else if (mcPlayer != null) {
            Log.i(TAG, this + " stopPlay with MC");
            mcPlayer.setSurface(null);
            mcPlayer.stop();
        } else {
            Log.i(TAG, this + " stopPlay with MP, already released? : " + advPlayer.isIdle()+" for :"+advPlayer);
            // An MP player that is already idle is left alone, so repeated stopPlay calls do not
            // stop it twice.
            if (!advPlayer.isIdle()) {
                advPlayer.listener = null;
                advPlayer.setSurface(null);
                advPlayer.stop();
                Log.i(TAG, this + " stopPlay with MP finish for :"+advPlayer);
            }
        }
        // The render is torn down whichever sub-player was active. A new one is made by the next
        // setAvailableSurfaceTexture with a different texture.
        if (mixRender != null) {
            mixRender.clear();
            mixRender.release();
            mixRender = null;
        }
        if (playerAssistor != null) {
            Log.i(TAG, this + " stopPlay destroy player assistor:" + playerAssistor);
            PlayerAssistorUtil.destroy(playerAssistor);
            playerAssistor = null;
        }
    }

    /**
     * 当前视频是否播放中
     *
     * @return 播放返回 true，暂停/停止/播放完成返回 false
     */
    @Override
    public boolean isPlaying() {
        // Uses the same VOD, MC, MP priority as the control methods, so the answer comes from the
        // sub-player those methods drive.
        if (vodPlayer != null) {
            return vodPlayer.isPlaying();
        } else if (mcPlayer != null) {
            // For MC this is the flag that pause and resume toggle, not the decoder's own state.
            return mcPlayer.progressActive;
        } else if (advPlayer != null) {
            // The MP player counts as playing only when it is not idle and its playing flag is
            // set.
            return !advPlayer.isIdle()&& advPlayer.playing;
        }
        return false;
    }

    /**
     * Tears down only the MP player's MediaPlayer. The listener and surface are detached first so
     * no callbacks or frames arrive during release.
     */
    @Override
    public void onDetach() {
        Log.i(TAG, this + " onDetachedFromWindow :"+advPlayer);
        advPlayer.listener = null;
        advPlayer.setSurface(null);
        LogHelper.log(new StringBuilder().append(advPlayer).append(" release mediaPlayer:"), advPlayer.mediaPlayer, "TCEffect.AdvMPPlayer");
        advPlayer.playing = false;
        if (advPlayer.mediaPlayer != null) {
            LogHelper.log(new StringBuilder().append(advPlayer).append(" safeStopAndRelease mediaPlayer:"), advPlayer.mediaPlayer, "TCEffect.AdvMPPlayer");
            try {
                // Listeners are cleared before stop and release, so the release does not call back
                // into code that is being torn down.
                advPlayer.clearListeners();
                advPlayer.mediaPlayer.stop();
                advPlayer.mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TCEffect.AdvMPPlayer", advPlayer + " safeStopAndRelease " + Log.getStackTraceString(e) + " for :" + advPlayer.mediaPlayer);
            } finally {
                LogHelper.log(new StringBuilder().append(advPlayer).append(" safeStopAndRelease finish for:"), advPlayer.mediaPlayer, "TCEffect.AdvMPPlayer");
                // Nulled in finally, so a later onDetach or setMute never touches a released
                // MediaPlayer, even after an exception.
                advPlayer.mediaPlayer = null;
            }
        }
    }

    @Override
    public void resume() {
        Log.i(TAG, this + " resume");
        if (vodPlayer != null) {
            Log.i(TAG, this + " resume VOD");
            vodPlayer.resume();
        } else if (mcPlayer != null) {
            Log.i(TAG, this + " resume MC");
            // Copied to a local because onError may null the field from a decoder thread partway
            // through this block.
            final MediaCodecPlayer mcPlayer = this.mcPlayer;
            final BaseDecoder decoder = mcPlayer.videoDecoder;
            if (decoder != null) {
                // The video decoder and the audio player are resumed separately. Either may be
                // missing, for example in a video-only file.
                decoder.resume();
            }
            final AudioPlayer audioPlayer = mcPlayer.audioPlayer;
            if (audioPlayer != null) {
                audioPlayer.resume();
            }
            // Set last, so isPlaying reports true only after both parts have been told to resume.
            mcPlayer.progressActive = true;
        } else if (advPlayer != null) {
            Log.i(TAG, this + " resume MP");
            advPlayer.resume();
        }
    }

    @Override
    public void pause() {
        Log.i(TAG, this + " pause");
        if (vodPlayer != null) {
            Log.i(TAG, this + " pause VOD");
            vodPlayer.pause();
        } else if (mcPlayer != null) {
            Log.i(TAG, this + " pause MC");
            // Copied to a local for the same reason as in resume.
            final MediaCodecPlayer mcPlayer = this.mcPlayer;
            final BaseDecoder decoder = mcPlayer.videoDecoder;
            // progressActive is what isPlaying reports for MC.
            if (decoder != null) {
                // Pausing sets the paused flags directly, while resume calls resume() on the
                // decoder and the audio player.
                decoder.paused = true;
            }
            final AudioPlayer audioPlayer = mcPlayer.audioPlayer;
            if (audioPlayer != null) {
                audioPlayer.paused = true;
            }
            mcPlayer.progressActive = false;
        } else if (advPlayer != null) {
            Log.i(TAG, this + " pause MP");
            advPlayer.pause();
        }
    }

    /**
     * The VOD player takes seconds, so 1500 ms becomes 1.5f. MC and MP only log a warning.
     */
    @Override
    public void seekTo(long milliSecond) {
        if (vodPlayer != null) {
            vodPlayer.seek(milliSecond / 1000f);
        } else if (mcPlayer != null) {
            Log.w("TCEffect.MCPlayer", "seekTo for MCPlayer is NOT support now!");
        } else if (advPlayer != null) {
            Log.w("TCEffect.AdvMPPlayer", advPlayer + " seek for AdvMPPlayer is NOT support now!");
        }
    }

    @Override
    public void setPlayListener(ITCEffectPlayListener listener) {
        // Stored for all players. The VOD player gets this object again as its listener because
        // stopPlay removes it.
        this.listener = listener;
        if (vodPlayer != null) {
            vodPlayer.setVodListener(this);
        }
    }

    /**
     * 设置是否让 TCEffect 播放静音。默认为 false。
     *
     * @param isMute true 静音，false 不静音
     */
    @Override
    public void setMute(boolean isMute) {
        // Stored so a sub-player created later can start muted.
        this.muted = isMute;
        if (vodPlayer != null) {
            vodPlayer.setMute(isMute);
        } else if (mcPlayer != null) {
            final MediaCodecPlayer mcPlayer = this.mcPlayer;
            // Set on both the MC player and its current audio player, so the audio player in use
            // changes at once.
            mcPlayer.muted = isMute;
            final AudioPlayer audioPlayer = mcPlayer.audioPlayer;
            if (audioPlayer != null) {
                audioPlayer.muted = isMute;
            }
        } else if (advPlayer != null) {
            advPlayer.muted = isMute;
            final MediaPlayer mediaPlayer = advPlayer.mediaPlayer;
            if (mediaPlayer != null) {
                // MediaPlayer takes linear gain per channel: 0 for mute, 1 for full volume on left
                // and right.
                float volume = isMute ? 0 : 1;
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    /**
     * 设置循环播放的次数。
     *
     * @param loopCount 设置循环播放的次数，loopCount小于等于0时，会一直循环播放，loopCount等于1时，只播放1次。
     */
    @Override
    public void setLoopCount(int loopCount) {
        // The count is stored for later players, and remainLoopCount is reset so a value left from
        // an earlier VOD run does not carry over.
        this.loopCount = loopCount;
        remainLoopCount = 0;
        if (vodPlayer != null) {
            // The VOD player only has an on/off loop switch. The remaining passes are counted here
            // and switched off in onPlayEvent at event 6001. With loopCount 3, looping is on and
            // remainLoopCount is 2. The first 6001 lowers it to 1 with looping still on, the
            // second lowers it to 0 and turns looping off, so the third pass ends playback. A
            // loopCount of 0 or less gives Integer.MAX_VALUE - 1 passes left.
            boolean vodLoop = loopCount != 1;
            vodPlayer.setLoop(vodLoop);
            remainLoopCount = loopCount > 0 ? (loopCount - 1) : Integer.MAX_VALUE - 1;
            Log.d(TAG, this + " setLoopCount for VOD loopCount:" + loopCount + ", setVodLoop:" + vodLoop + ", remainLoopCount:" + remainLoopCount);
        } else if (mcPlayer != null) {
            Log.d(TAG, this + " setLoopCount for MC loopCount:" + loopCount);
            mcPlayer.setLoopCount(loopCount);
        } else if (advPlayer != null) {
            Log.d(TAG, this + " setLoopCount for MP loopCount:" + loopCount);
            advPlayer.setLoopCount(loopCount);
        }

    }

    /**
     * 设置播放速率，目前只对 VOD 生效
     *
     * @param speedRate 播放速率
     */
    @Override
    public void setRate(float speedRate) {
        // Stored for later use, but only the VOD player applies it. The others log a warning.
        this.rate = speedRate;
        if (vodPlayer != null) {
            vodPlayer.setRate(speedRate);
        } else if (mcPlayer != null) {
            Log.w("TCEffect.MCPlayer", "setRate for MCPlayer is NOT support now!");
        } else if (advPlayer != null) {
            Log.w("TCEffect.AdvMPPlayer", advPlayer + " setRate for AdvMPPlayer is NOT support now!");
        }
    }

    @Override
    public String toString() {
        return "(MP+MC+VOD)@" + Integer.toHexString(hashCode());
    }

    /**
     * 设置视频渲染后的旋转角度，目前只对 VOD 生效
     *
     * @param rotation 旋转角度
     */
    @Override
    public void setRenderRotation(int rotation) {
        // Only a change is applied. renderRotation starts at 0, so asking for 0 on a new player
        // does nothing.
        if (renderRotation != rotation) {
            this.renderRotation = rotation;
            if (vodPlayer != null) {
                vodPlayer.setRenderRotation(rotation);
            } else if (mcPlayer != null) {
                Log.w("TCEffect.MCPlayer", "setRenderRotation for MCPlayer is NOT support now!");
            } else if (advPlayer != null) {
                Log.w("TCEffect.AdvMPPlayer", advPlayer + " setRenderRotation for AdvMPPlayer is NOT support now!");
            }
        }
    }

    /**
     * 设置视频渲染模式，目前只对 VOD 生效
     *
     * @param mode 渲染模式
     */
    @Override
    public void setRenderMode(int mode) {
        // Only a change is applied, as with rotation. renderMode starts at 0.
        if (renderMode != mode) {
            this.renderMode = mode;
            if (vodPlayer != null) {
                vodPlayer.setRenderMode(mode);
            } else if (mcPlayer != null) {
                Log.w("TCEffect.MCPlayer", "setRenderMode for MCPlayer is NOT support now!");
            } else if (advPlayer != null) {
                Log.w("TCEffect.AdvMPPlayer", advPlayer + " setRenderMode for AdvMPPlayer is NOT support now!");
            }
        }
    }

    /**
     * 获取视频时长
     */
    @Override
    public int getDuration() {
        // The duration comes from the render, not the sub-player. It is 0 when there is no render:
        // in VIDEO_MODE_NONE, before a surface arrives, or after stopPlay or onThreadReleased.
        final MixRender mixRender = this.mixRender;
        if (mixRender != null) {
            return mixRender.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public void setStartTime(long ms) {
        // Stored so a VOD player created later can use it. Only a VOD player already present gets
        // it at once.
        this.startTime = ms;
        if (vodPlayer != null) {
            vodPlayer.setStartTime(ms);
        }
    }

    @Override
    public void setAudioFrameDataListener(ITCEffectAudioFrameDataListener listener) {
        this.audioFrameDataListener = listener;
        if (vodPlayer != null) {
            // Adapted to the VOD callback type with a method reference. A null listener clears the
            // VOD callback instead of wrapping null.
            vodPlayer.setVodAudioFrameDataListener(listener == null ? null : listener::onAudioFrameData);
        }
    }

    @Override
    public void setAnimView(TCEffectAnimView animView) {
        this.animView = animView;
    }

    @Override
    public TCEffectAnimView getAnimView() {
        return animView;
    }

    @Override
    public void setMixFetchResourceHandler(IFetchResource handler) {
        // Nothing happens when the plugin manager has no plugin.
        final IAlphaAnimPlugin plugin = mixManager.plugin;
        if (plugin != null) {
            plugin.setMixFetchResourceHandler(handler);
        }
    }

    @Override
    public void setMixOnResourceClickListener(OnResourceClickListener listener) {
        // Nothing happens when the plugin manager has no plugin.
        final IAlphaAnimPlugin plugin = mixManager.plugin;
        if (plugin != null) {
            plugin.setMixOnResourceClickListener(listener);
        }
    }

    @Override
    public void setConfig(TCEffectConfig config) {
        // Read later for the parse parameters and for keepsLastFrame, which decides whether the
        // render is cleared on stop. It is also copied to the MP player.
        this.effectConfig = config;
        if (advPlayer != null) {
            advPlayer.config = config;
        }
    }

    @Override
    public BoxParser getConfigParser() {
        return configParser;
    }

    /**
     * 更新合入资源
     */
    @Override
    public void requestUpdateResource() {
        // Only a ready plugin manager with a live render triggers a resource refresh. Otherwise
        // the call is dropped, not queued.
        if (mixManager.isReady()) {
            final MixRender render = this.mixRender;
            if (render != null) {
                render.updateResource();
            }
        }
    }

    /**
     * 设置视频渲染模式，是否支持左右分屏
     */
    @Override
    public void setVideoMode(TCEffectPlayerConstant.VideoMode mode) {
        // Only stored. It takes effect at the next startPlayTask or setAvailableSurfaceTexture,
        // not on playback already running.
        videoMode = mode;
    }

    @Override
    public TCEffectConfig.AnimType getAnimType() {
        return TCEffectConfig.AnimType.MP4;
    }

    @Override
    public int startPlay(final String url) {
        Log.i(TAG, this + " [startPlay], playUrl = " + url);
        // An empty or null URL returns -10008 without any listener event.
        if (TextUtils.isEmpty(url)) return -10008;
        int authState = Auth.state;
        // A failed license check returns -10009 and also posts the same code to the listener.
        if (!BeautyController.isAuthorized("tceffect_player")) {
            Log.e(TAG, this + " [startPlay], License checked failed! tceffect player license required!");
            mainHandler.post(() -> {
                final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
                if (listener != null) {
                    String msg = "[MP+MC+VOD] License checked failed! tceffect player license required!";
                    listener.onPlayEvent(CombinedEffectPlayer.this, -10009, EventBundles.ofMessage(msg));
                }
            });
            return -10009;
        }
        // The previous URL is kept so innerStartPlay can tell a replay of the same URL and reuse
        // the VOD or MC player.
        lastPlayUrl = playUrl;
        playUrl = url;
        try {
            final FileContainer fileContainer = new FileContainer(url);
            // Errors from building the container or starting the task reach the listener at once
            // as -10006 (file not found) or -20000 (anything else). startPlay still returns 0 in
            // those cases.
            startPlayTask(fileContainer);
        } catch (FileNotFoundException e) {
            Log.e(TAG, this + " [startPlayByFilePath] FileNotFoundException, error= " + e);
            if (listener != null) {
                String msg = "[MP+MC+VOD] play failed, error = " + e;
                listener.onPlayEvent(CombinedEffectPlayer.this, -10006, EventBundles.ofMessage(msg));
            }
        } catch (Throwable t) {
            Log.e(TAG, this + " [startPlayByFilePath] error= " + Log.getStackTraceString(t));
            if (listener != null) {
                String msg = "[MP+MC+VOD] play failed error = " + Log.getStackTraceString(t);
                listener.onPlayEvent(CombinedEffectPlayer.this, -20000, EventBundles.ofMessage(msg));
            }
        }
        return 0;
    }

    public final void startPlayTask(FileContainer fileContainer) {
        // In VIDEO_MODE_NONE no config is parsed. The stale config is cleared so
        // setAvailableSurfaceTexture cannot choose a split render from an older file.
        if (videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
            lastVideoConfig = null;
            if (configParser != null) configParser.reset();
            this.fileContainer = fileContainer;
            innerStartPlay(fileContainer);
            return;
        }

        Log.i(TAG, this + " startPlay start parse-config task cancel last: " + parseThread);
        final ParseConfigThread lastParseThread = parseThread;
        // Canceling sets the thread's flag, which it checks before and after parsing. If it
        // already posted a start task, that task is flagged and pulled off the main queue.
        if (lastParseThread != null) {
            LogHelper.log(new StringBuilder(this+" cancel in ["+lastParseThread.getName()+"] startInnerPlayerRunnable:"+lastParseThread.runnable+", with: "), lastParseThread.fileContainer, TAG);
            lastParseThread.canceled = true;
            if (lastParseThread.runnable != null) {
                LogHelper.log(new StringBuilder(this+" cancel runnable:"+lastParseThread.runnable+" in ["+lastParseThread.getName()+"] with: "), lastParseThread.fileContainer, TAG);
                final PlayTask runnable = lastParseThread.runnable;
                runnable.cancelled = true;
                mainHandler.removeCallbacks(runnable);
                lastParseThread.runnable = null;
            }
        }
        // A new thread is made for each call. Only the newest one is kept in parseThread.
        parseThread = new ParseConfigThread(fileContainer);
        Log.i(TAG, this + " startPlay start parse-config task for " + fileContainer);
        Log.i(TAG, this + " startPlay start parse-config task in  " + parseThread);
        parseThread.start();

    }

    /**
     * Parses the effect config off the main thread, then hands the result to innerStartPlay.
     * Because the canceled flag is checked around the slow parse, a superseded request ends
     * without events.
     */
    public class ParseConfigThread extends Thread {
        public boolean canceled;

        public FileContainer fileContainer;
        public PlayTask runnable;

        public ParseConfigThread(final FileContainer fileContainer) {
            setName("ParseConfigThread-" + Integer.toHexString(fileContainer.hashCode()));
            LogHelper.log(new StringBuilder(CombinedEffectPlayer.this + " create ParseConfigThread:" + this + " with: "), fileContainer, TAG);
            this.fileContainer = fileContainer;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was given to this thread.
            super.run();

            LogHelper.log(new StringBuilder(CombinedEffectPlayer.this + " run in [" + getName() + "] with: "), fileContainer, TAG);
            if (canceled) {
                //当前已不再需要播放这个动画
                LogHelper.log(new StringBuilder(CombinedEffectPlayer.this + " run canceled[1] in [" + getName() + "] with: "), fileContainer, TAG);
                return;
            }
            // The shared parser is reset before parsing. A canceled older thread that is still
            // running can also reset it, since nothing here waits for the previous thread.
            configParser.reset();
            final int result = configParser.parseConfig(fileContainer, true, videoMode, 0, PlayerUtils.buildParseParams(effectConfig));
            if (canceled) {
                LogHelper.log(new StringBuilder(CombinedEffectPlayer.this + " run canceled[2] in [" + getName() + "] with: "), fileContainer, TAG);
                //当前已不再需要播放这个动画
                return;
            }
            Log.i(TAG, CombinedEffectPlayer.this + " run in [" + getName() + "] parse config=" + configParser.animParser + " ,result=" + result);
            // A parse failure is posted to the listener with the parser's own result code as the
            // event code, and playback does not start.
            if (result != TCEffectPlayerConstant.OK) {
                mainHandler.post(() -> {
                    final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
                    if (listener != null) {
                        String msg = "[MP+MC+VOD] parse config failed with result = " + result;
                        listener.onPlayEvent(CombinedEffectPlayer.this, result, EventBundles.ofMessage(msg));
                    }
                });
                return;
            }
            final AnimJsonParser videoConfig = configParser.animParser;
            // Canceled is checked once more, so a request superseded during parsing fires neither
            // 200001 nor a start.
            if (videoConfig != null && !canceled) {
                lastVideoConfig = videoConfig;
                Bundle bundle = new Bundle();
                bundle.putInt("EVT_PARAM1", videoConfig.width);
                bundle.putInt("EVT_PARAM2", videoConfig.height);
                final ITCEffectPlayListener listener = CombinedEffectPlayer.this.listener;
                // 200001 with the parsed width and height is delivered on this parse thread, not
                // posted to the main thread.
                if (listener != null) {
                    listener.onPlayEvent(CombinedEffectPlayer.this, 200001, bundle);
                }
                // Records the container as the current one for later pending starts, and keeps the
                // posted task so the next startPlayTask can cancel it.
                runnable = innerStartPlay(CombinedEffectPlayer.this.fileContainer = fileContainer);
                Log.i(TAG, CombinedEffectPlayer.this + " parse-config finish go innerStartPlay startInnerPlayerRunnable:" + runnable);
            } else {
                Log.i(TAG, this + " onVideoConfigReady return false and canceled:"+canceled);
            }
        }
    }

    /**
     * Synchronized, so the parse thread and main-thread callers do not interleave their start
     * decisions. A repeat of the same URL reuses a VOD or MC player that stopPlay left in place.
     * Otherwise an MP start task is posted. For example, startPlay("a.mp4") twice gives
     * lastPlayUrl equal to playUrl on the second call, so a surviving VOD player is reused.
     */
    public final synchronized PlayTask innerStartPlay(FileContainer fileContainer) {
        Log.i(TAG, this + " innerStartPlay fileContainer:" + fileContainer);
        //先检查是否是重复播放
        if (playUrl.equals(lastPlayUrl)) {
            if (vodPlayer != null) {
                Log.i(TAG, this + " innerStartPlay use last VOD directly SurfaceAvailable:" + surfaceAvailable);
                //如果是使用VOD的同一链接播放，则链接可以重用
                return startVodPlay(fileContainer);
            } else if (mcPlayer != null) {
                Log.i(TAG, this + " innerStartPlay use last MC directly SurfaceAvailable:" + surfaceAvailable);
                //如果是使用MC的同一链接播放，则链接可以重用
                return startMcPlay(fileContainer);
            }
        }
        // The request is being served now, so a later surface-ready callback must not start it
        // again.
        pendingStart = false;
        final MpStartTask runnable = new MpStartTask(this, fileContainer);
        Log.i(TAG, this + " innerStartPlay post play task!");
        mainHandler.post(runnable);
        return runnable;
    }

    /**
     * Queues a VOD start on the main thread and clears the pending flag. The task is returned so
     * it can be canceled.
     */
    public final synchronized PlayTask startVodPlay(final FileContainer fileContainer) {
        Log.i(TAG, this + " [VOD] innerStartPlayForVOD fileContainer:" + fileContainer);
        pendingStart = false;
        final VodStartTask runnable = new VodStartTask(this,fileContainer);
        mainHandler.post(runnable);
        return runnable;
    }

    /**
     * Queues an MC start on the main thread and clears the pending flag. The task is returned so
     * it can be canceled.
     */
    public final synchronized PlayTask startMcPlay(final FileContainer fileContainer) {
        Log.i(TAG, this + " [MC] innerStartPlayForMC fileContainer:" + fileContainer);
        pendingStart = false;
        final McStartTask runnable = new McStartTask(this,fileContainer);
        mainHandler.post(runnable);
        return runnable;
    }

    @Override
    public AnimPluginManager getPluginManager() {
        return mixManager;
    }

    @Override
    public void setAvailableSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, this + " setAvailableSurfaceTexture [" + width + "," + height + "] surfaceTexture:" + surfaceTexture);
        Log.i(TAG, this + " preparedRender [" + width + "," + height + "] surfaceTexture:" + surfaceTexture);
        // Outside VIDEO_MODE_NONE, a new texture gets a new MixRender, and the method returns
        // without marking the surface usable. That happens later in onRenderReady, once the render
        // has built its surface.
        if (videoMode != TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
            //检查mixRender是否已经初始化
            final MixRender mixRender = this.mixRender;
            // The same texture passed again keeps the current render and falls through to the
            // pending-start check below.
            if (mixRender == null || mixRender.surfaceTexture != surfaceTexture) {
                if (mixRender != null) mixRender.release();
                final AnimJsonParser lastVideoInfo = lastVideoConfig;
                // A split render is used only when the last parsed config has split frames in
                // horizontal split mode. In any other case, including no parsed config, a full
                // render is used.
                if (lastVideoInfo != null && lastVideoInfo.hasSplit && lastVideoInfo.videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL) {
                    this.mixRender = new SplitMixRender(surfaceTexture, width, height, this);
                } else {
                    this.mixRender = new FullMixRender(surfaceTexture, width, height, this);
                }

                Log.i(TAG, this + " preparedRender new render:" + this.mixRender);

                // The render gets the plugin manager so mixed resources can be drawn onto the
                // effect.
                this.mixRender.pluginManager = mixManager;
                this.surfaceTexture = surfaceTexture;
                return;
            }
        }
        // Reached in VIDEO_MODE_NONE or with an unchanged texture. The surface is usable at once,
        // so a waiting start runs now.
        surfaceAvailable = true;
        //检查当前是否有播放计划
        if (pendingStart) {
            innerStartPlay(fileContainer);
        }
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        MixRender mixRender = this.mixRender;
        if (mixRender != null) {
            // Nothing happens without a render, for example in VIDEO_MODE_NONE.
            mixRender.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        Log.i(TAG, this + " onSurfaceTextureDestroyed");
        //surface 被销毁，停止播放，等待重新创建
        surfaceAvailable = false;
        //停止播放
        stopPlay(true);
        // The texture reference is dropped, so the next setAvailableSurfaceTexture call always
        // counts as new and builds a new render.
        this.surfaceTexture = null;
    }

    //region VOD listener
    @Override
    public void onPlayEvent(Object player, int event, Bundle bundle) {
        // Event 2005 carries progress and is not logged because it arrives often. Every event,
        // handled or not, is still forwarded to the listener at the end.
        if (event != 2005) {
            Log.i(TAG, this + " [VOD] onPlayEvent event:" + event);
        }
        // A VOD size change follows the same path as the MC one, but runs here directly, with no
        // main-thread post and no VIDEO_MODE_NONE check.
        if (event == 2009) {
            //分辨率变化
            int width = bundle.getInt("EVT_PARAM1", 0);
            int height = bundle.getInt("EVT_PARAM2", 0);
            final MixRender mixRender = CombinedEffectPlayer.this.mixRender;
            if (mixRender != null) {
                if (configParser.updateVideoSize(width,height)) {
                    final AnimJsonParser animParser = configParser.animParser;
                    if (listener != null && animParser != null) {
                        Bundle sizeBundle = new Bundle();
                        sizeBundle.putInt("EVT_PARAM1", animParser.width);
                        sizeBundle.putInt("EVT_PARAM2", animParser.height);
                        listener.onPlayEvent(CombinedEffectPlayer.this, 200003, sizeBundle);
                    }
                    mixRender.setAnimParser(animParser);
                }
            }
            if (mixRender != null) {
                mixRender.onVideoSizeChanged(width,height);
            }
        } else if (event == 2006) {
            // On completion the render is cleared unless the config keeps the last frame. The 2006
            // event still goes to the listener below.
            if (!PlayerUtils.keepsLastFrame(effectConfig)) {
                MixRender mixRender = this.mixRender;
                if (mixRender != null) {
                    mixRender.clear();
                }
            }
        } else if (event == 6001) {
            final MixRender mixRender = this.mixRender;
            if (mixRender != null) {
                mixRender.onLoopStart();
            }
            Log.i(TAG, this + " [VOD] REPORT_INFO_ON_PLAY_EVT_LOOP_ONCE_COMPLETE with loopCount:" + loopCount + ",remainLoopCount:" + remainLoopCount);
            // Counts down the passes set by setLoopCount. Looping is switched off when the count
            // reaches 0. With remainLoopCount 0 from the start, nothing changes here.
            if (remainLoopCount > 0) {
                remainLoopCount--;
                vodPlayer.setLoop(remainLoopCount > 0);
            }
        } else if (event == 2003) {
            // Before the 2003 event is forwarded below, an extra 200004 reports the animation
            // info. The VOD duration comes in seconds, so 2.5 becomes 2500 ms.
            final AnimJsonParser animParser = this.configParser.animParser;
            if (listener != null) {
                final VodPlayerReflect vodPlayer = this.vodPlayer;
                if (vodPlayer != null && animParser != null) {
                    final int animWidth = animParser.width;
                    final int animHeight = animParser.height;

                    final float duration = vodPlayer.getDuration();
                    final TCEffectAnimInfo.MixInfo mixInfo = mixManager.plugin.getMixInfo();
                    TCEffectAnimInfo animInfo = new TCEffectAnimInfo(1, (long) (duration * 1000), animWidth, animHeight, animParser.frameRate, mixInfo);
                    Log.i(TAG, this + " [VOD] onPlayEvent callback animInfo : " + AnimInfoBundles.toJsonString(animInfo));
                    listener.onPlayEvent(this, 200004, AnimInfoBundles.toBundle(animInfo));
                }
            }
        } else if (event < 0) {
            //VOD 播放出错时，销毁自身
            Log.i(TAG, this + " [VOD] onPlayEvent destroy VOD");
            // Any negative event stops and drops the VOD player, so later control calls fall
            // through to MC or MP. The error is still forwarded below.
            vodPlayer.stopPlay(true);
            vodPlayer = null;
        }
        // Forwarded on whichever thread the VOD player used, not posted to the main thread.
        final ITCEffectPlayListener listener = this.listener;
        if (listener != null) {
            listener.onPlayEvent(this, event, bundle);
        }
    }
    //endregion
}
