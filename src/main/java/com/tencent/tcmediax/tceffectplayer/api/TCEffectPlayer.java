/*
 * Public entry point of the effect player: it keeps a replaceable EffectPlayer in mImpl and a
 * PlayerRecord of settings made by the caller, and forwards most calls to the player when one
 * exists. Setters first store their value in the record, so values set before startPlay or before
 * a rebuild reach a new UrlPlayerImpl through that shared record. startPlay stops the previous
 * player, then reuses it or builds a new one, depending on the configChanged flag set by setConfig
 * and on the resolved animation type. Lifecycle, seek, pause and resume calls are dropped while no
 * player exists. A static preload reads size, duration and mix information from an MP4 box or a
 * TCMP4 file without a player, and the light-game methods pass a license check before going
 * through EffectSenderGate.
 */
package com.tencent.tcmediax.tceffectplayer.api;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.tencent.libtcpag.PAGFile;
import com.tencent.libtcpag.PAGLayer;
import com.tencent.libtcpag.PAGText;
import com.tencent.tcmediax.impl.TCMediaXBase.BeautyController;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.playerimpl.UrlPlayerImpl;
import com.tencent.tcmediax.tceffectplayer.lightgame.EffectSenderGate;
import com.tencent.tcmediax.tceffectplayer.lightgame.LightGameProcessor;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;
import com.tencent.tcmediax.tceffectplayer.mix.LayerInfo;
import com.tencent.tcmediax.tceffectplayer.player2.AnimInfoParser;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerRecord;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.parse.ParseResult;
import com.tencent.tcmediax.tceffectplayer.parse.VapcParse;
import com.tencent.tcmediax.tceffectplayer.utils.Auth;
import com.tencent.tcmediax.tceffectplayer.util.TextBuilder;
import com.tencent.tcmediax.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 特效播放器
 */
public class TCEffectPlayer {

    private static final String TAG = "TCEffect";

    /**
     * 播放器引用。
     * startPlay 可能多次执行，会按需复用或重建播放器。
     */
    private EffectPlayer mImpl;
    /**
     * 轻游戏处理器，首次调用轻游戏相关接口时创建
     */
    private LightGameProcessor mLightGameProcessor;
    /**
     * 标记config是否有变更，对mImpl是否进行重建
     */
    private boolean configChanged = false;
    /**
     * 用于创建播放器的 Context
     */
    private final Context context;
    /**
     * 记录外部设置的部分属性，在重建等动作后重新设置
     */
    private final PlayerRecord playerRecord;

    /**
     * The context is only kept here; startPlay hands it to EffectPlayer.ImplFactory when a player
     * is built, so no player exists right after construction.
     */
    public TCEffectPlayer(Context context) {
        Log.i(TAG, this + "created with " + context);
        this.context = context;
        playerRecord = new PlayerRecord();
    }

    /**
     * 根据播放 url 和播放类型预加载相关配置信息。
     *
     * @param playUrl 播放 url，also vap / tcmp4 数据源。
     */
    public static TCEffectAnimInfo preloadTCAnimInfo(String playUrl, TCEffectConfig config) {
        // Static and independent of any instance, so it can run before a player exists; every
        // failure path logs and returns null instead of throwing, and this local TAG gives preload
        // logs their own prefix.
        final String TAG = "TCEffect.AnimInfoPre";
        int parserState = AnimInfoParser.NONE;
        Log.d(TAG, "preloadTCAnimInfo playUrl:" + playUrl + ",config:" + PlayerUtils.describe(config));

        // A null config behaves like AUTO, and AUTO is resolved from the url by
        // PlayerUtils.detectAnimType; a resolved type other than MP4 or TCMP4 falls through to the
        // final return null.
        TCEffectConfig.AnimType animType = config == null ? TCEffectConfig.AnimType.AUTO :
                config.getAnimType();
        if (animType == TCEffectConfig.AnimType.AUTO) {
            animType = PlayerUtils.detectAnimType(playUrl);
        }

        if (animType == TCEffectConfig.AnimType.MP4) {
            RandomAccessFile raf = null;
            try {
                File file = new File(playUrl);
                // Throwing here sends a missing, non-regular or unreadable file into the catch
                // block below, which logs it and returns null.
                if (!file.exists() || !file.isFile() || !file.canRead()) {
                    throw new FileNotFoundException("Unable to read file: " + playUrl);
                }
                raf = new RandomAccessFile(file, "r");
                byte[] headBytes = new byte[8];
                long offset = 0L;
                BoxParser.BoxHeader boxHeader;
                // 逐个读取 box 头，查找 vapc / vapt box
                while (true) {
                    // The loop ends with no header when fewer than 8 bytes can be read, when
                    // parseHeader rejects the bytes, or when offset passes 1048576; offset grows
                    // by 8 per skipped box, so the search gives up after 131073 boxes without a
                    // match.
                    if (raf.read(headBytes, 0, 8) != 8 || offset > 1048576L
                            || (boxHeader = BoxParser.parseHeader(headBytes)) == null) {
                        // Clearing is needed because a short read or the offset check
                        // short-circuits before parseHeader runs, which would otherwise leave the
                        // previous box's header in boxHeader and be taken as a match below.
                        boxHeader = null;
                        break;
                    }
                    if ("vapc".equals(boxHeader.type) || "vapt".equals(boxHeader.type)) {
                        break;
                    }
                    // A box size counts its own 8 header bytes, so skipping size minus 8 lands on
                    // the next header; a box of size 24 skips 16 payload bytes.
                    raf.skipBytes((int) (boxHeader.size - 8L));
                    offset += 8L;
                }
                if (boxHeader == null) {
                    raf.close();
                    Log.e(TAG, "parseMP4AnimInfo box-head not found");
                    return null;
                }
                // The payload is the box size minus its 8-byte header, read right after the header
                // that ended the loop; a vapc box of size 120 yields 112 content bytes, decoded as
                // UTF-8 text.
                int contentSize = boxHeader.size - 8;
                byte[] content = new byte[contentSize];
                raf.read(content, 0, contentSize);
                // Closed before parsing, since the remaining steps work only on the decoded text
                // and on the url.
                raf.close();
                String boxContent = new String(content, 0, contentSize, Charset.forName("UTF-8"));
                // The box type is passed along so VapcParse can tell a vapc box from a vapt box;
                // parse parameters come from the config, and a non-OK retCode ends preloading with
                // null.
                ParseResult result = VapcParse.parse(boxHeader.type, boxContent,
                        PlayerUtils.buildParseParams(config));
                if (result.retCode != TCEffectPlayerConstant.OK) {
                    Log.e(TAG, "parseMP4AnimInfo vapc parse failed : " + result.retCode);
                    return null;
                }
                // The parsed JSON feeds two readers: AnimJsonParser supplies width, height and
                // frame rate, and AnimInfoParser.parseMixInfo supplies mix information, while the
                // duration is read separately from the video file by its path.
                JSONObject jo = new JSONObject(result.getJsonStr());
                AnimJsonParser animJson = new AnimJsonParser();
                animJson.parse(jo);
                long duration = AnimInfoParser.parseVideoDuration(playUrl);
                int w = animJson.width, h = animJson.height, frameRate = animJson.frameRate;
                TCEffectAnimInfo.MixInfo mixInfo = AnimInfoParser.parseMixInfo(jo);
                // The MP4 path passes 1 as the first argument, while the TCMP4 path below passes
                // 2.
                return new TCEffectAnimInfo(1, duration, w, h, frameRate, mixInfo);
            } catch (Throwable t) {
                Log.e(TAG, TextBuilder.create("parseMP4AnimInfo with err:").append(Log.getStackTraceString(t))
                        .toString());
                try {
                    if (raf != null) raf.close();
                } catch (IOException ignored) {
                }
                return null;
            }
        }

        if (animType == TCEffectConfig.AnimType.TCMP4) {
            final ArrayList<LayerInfo> layerInfos = new ArrayList<>();
            // A null PAGFile from Load ends preloading with null before any counts are read.
            PAGFile pagFile = PAGFile.Load(playUrl);
            if (pagFile == null) {
                Log.e(TAG, "parseTCMP4AnimInfo pagFile is null");
                return null;
            }

            pagFile.getBounds();

            int numImages = pagFile.numImages();
            int numTexts = pagFile.numTexts();

            Log.i("TCEffect.Config.PAG", "PAGAnimConfig numImages :" + numImages);
            Log.i("TCEffect.Config.PAG", "PAGAnimConfig numTexts  :" + numTexts);

            // Each editable index gets a LayerInfo keyed by its decimal index, tagged "img" for
            // images and "txt" for texts below, holding the layers found for that index.
            for (int i = 0; i < numImages; i++) {
                PAGLayer[] pagLayers = pagFile.getLayersByEditableIndex(i, 5);
                LayerInfo layerInfo = LayerInfo.create(String.valueOf(i), "img");
                layerInfo.layers = pagLayers;
                layerInfos.add(layerInfo);
            }
            for (int i = 0; i < numTexts; i++) {
                PAGLayer[] pagLayers = pagFile.getLayersByEditableIndex(i, 3);
                LayerInfo layerInfo = LayerInfo.create(String.valueOf(i), "txt");
                layerInfo.layers = pagLayers;
                layerInfos.add(layerInfo);
            }
            int videoWidth = pagFile.width();
            int videoHeight = pagFile.height();
            // Divides the duration reported by PAGFile by 1000, so 2,500,000 becomes 2,500; the
            // frame rate is fixed at 0 on this path rather than read from the file.
            long duration = pagFile.duration() / 1000L;
            final int frameRate = 0;

            int textCount = pagFile.numTexts();
            // The text list is created only when at least one text exists, so a file without texts
            // leaves it null rather than empty; each item uses the index as id, TAG_TPEG as tag
            // and the current text content as value.
            ArrayList<TCEffectAnimInfo.MixInfo.MixItem> textItems = textCount > 0 ? new ArrayList<>()
                    : null;
            for (int idx = 0; null != textItems && idx < textCount; idx++) {
                final PAGText text = pagFile.getTextData(idx);
                textItems.add(new TCEffectAnimInfo.MixInfo.MixItem(Integer.toString(idx),
                        TCEffectPlayerConstant.TAG_TPEG,
                        text.text));
            }

            int imageCount = pagFile.numImages();
            // Images follow the same null-when-empty rule, but each item carries an empty string
            // as its value.
            ArrayList<TCEffectAnimInfo.MixInfo.MixItem> imageItems = imageCount > 0 ? new ArrayList<>()
                    : null;
            for (int idx = 0; null != imageItems && idx < imageCount; idx++) {
                imageItems.add(new TCEffectAnimInfo.MixInfo.MixItem(Integer.toString(idx),
                        TCEffectPlayerConstant.TAG_TPEG, ""));
            }

            // MixInfo is null only when the file has neither texts nor images; with 2 texts and 0
            // images it holds a two-item text list and a null image list.
            final TCEffectAnimInfo.MixInfo mixInfo = null == textItems && null == imageItems ? null :
                    new TCEffectAnimInfo.MixInfo(textItems, imageItems);

            return new TCEffectAnimInfo(2, duration, videoWidth, videoHeight, frameRate, mixInfo);
        }

        return null;
    }

    /**
     * 获取插件管理器，未开始播放时返回 null
     */
    public AnimPluginManager getPluginManager() {
        return mImpl == null ? null : mImpl.getPluginManager();
    }

    /**
     * 返回当前播放的状态。
     */
    public boolean isPlaying() {
        // False before the first startPlay; afterwards whatever the current player reports.
        return mImpl != null && mImpl.isPlaying();
    }

    /**
     * 当宿主界面 onDetachFromWindow 时调用。
     */
    public void onDetachedFromWindow() {
        Log.d(TAG, this + "onDetachedFromWindow " + mImpl);
        // Lifecycle callbacks are not recorded in PlayerRecord, so a detach that arrives while no
        // player exists is lost rather than replayed later.
        if (mImpl != null) {
            mImpl.onDetach();
        }
    }

    /**
     * 当宿主界面 onSurfaceTextureDestroyed 时调用。
     */
    public void onSurfaceTextureDestroyed() {
        Log.d(TAG, this + "SurfaceTexture Destroyed for " + mImpl);
        // Like detach, a destroyed surface before the first startPlay is ignored and not
        // remembered.
        if (mImpl == null) {
            return;
        }
        mImpl.onSurfaceTextureDestroyed();
    }

    /**
     * 暂停播放动画。
     */
    public void pause() {
        Log.w(TAG, this + "pause() mImpl:" + mImpl);
        // pause and resume act only on an existing player and, unlike the setters below, leave
        // nothing in the record for a later player.
        if (mImpl == null) {
            return;
        }
        mImpl.pause();
    }

    /**
     * 请求更新资源，会重新请求一遍资源并更新。
     */
    public void requestUpdateResource() {
        // Does nothing before the first startPlay.
        if (mImpl != null) {
            mImpl.requestUpdateResource();
        }
    }

    /**
     * 继续播放
     */
    public void resume() {
        Log.w(TAG, this + "resume() mImpl:" + mImpl);
        if (mImpl == null) {
            return;
        }
        mImpl.resume();
    }

    /**
     * 跳转到指定百分比位置开始播放。<br>
     *
     * @param progress [0..1]
     */
    public void seekProgress(float progress) {
        // Values outside 0 to 1 return silently, while a missing player is logged; seeks are never
        // recorded, so setStartTime is the way to position playback before startPlay.
        if (progress < 0 || progress > 1) {
            return;
        }
        if (mImpl == null) {
            Log.w(TAG, "call seekProgress() before startPlay(), so ignore this call!");
            return;
        }
        mImpl.seekProgress(progress);
    }

    /**
     * 跳转到指定毫秒位置开始播放。<br>
     *
     * @param milliSecond 播放起始时间点
     */
    public void seekTo(long milliSecond) {
        // Negative times return silently; as with seekProgress, nothing is stored for a later
        // player.
        if (milliSecond < 0) {
            return;
        }
        if (mImpl == null) {
            Log.w(TAG, "call seekTo() before startPlay(), so ignore this call!");
            return;
        }
        mImpl.seekTo(milliSecond);
    }

    /**
     * 设置特效渲染画板。
     */
    public void setAnimView(TCEffectAnimView animView) {
        // The view is stored directly rather than in a RecordValue, and replaces any earlier view
        // even when null.
        playerRecord.animView = animView;
        if (mImpl != null) {
            mImpl.setAnimView(animView);
        }
    }

    /**
     * 设置音频帧数据回调
     */
    public void setAudioFrameDataListener(
            final ITCEffectAudioFrameDataListener audioFrameDataListener) {
        // Pattern shared by most setters below: a null RecordValue means the value was never set,
        // while a RecordValue holding null records an explicit null; the first call creates the
        // holder and later calls overwrite its value.
        if (null == playerRecord.audioFrameDataListener) {
            playerRecord.audioFrameDataListener = new PlayerRecord.RecordValue<>(
                    audioFrameDataListener);
        } else {
            playerRecord.audioFrameDataListener.value = audioFrameDataListener;
        }
        if (mImpl != null) {
            mImpl.setAudioFrameDataListener(audioFrameDataListener);
        }
    }

    /**
     * 当宿主界面 onSurfaceTextureAvailable 时调用。
     */
    public void setAvailableSurfaceTexture(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, this + "SurfaceTexture Available with " + surface + ", for " + mImpl);
        // A surface made available before the first startPlay is not stored, so the player built
        // later does not receive it through this call.
        if (mImpl == null) {
            return;
        }
        mImpl.setAvailableSurfaceTexture(surface, width, height);
    }

    /**
     * 设置编码格式及动画源类型。
     *
     * @param newConfig 编码格式配置
     */
    public void setConfig(TCEffectConfig newConfig) {
        Log.d(TAG, this + "setConfig old: " + PlayerUtils.describe(playerRecord.getConfig()));
        Log.d(TAG, this + "setConfig new: " + PlayerUtils.describe(newConfig));
        TCEffectConfig oldConfig = playerRecord.getConfig();
        // This counts as a change only when exactly one side is null, or when codec type or
        // animation type differ. Other config fields are forwarded but never force a rebuild. A
        // change stays flagged until the next startPlay, even if a later call changes nothing.
        configChanged = configChanged || oldConfig != newConfig && (oldConfig == null
                || newConfig == null
                || oldConfig.getCodecType() != newConfig.getCodecType()
                || oldConfig.getAnimType() != newConfig.getAnimType());
        Log.d(TAG, this + "setConfig configChanged: " + configChanged);
        // Stored even when configChanged stays false, so startPlay reads the latest config,
        // including fields that did not force a rebuild.
        playerRecord.config = newConfig;
        if (mImpl != null) {
            mImpl.setConfig(newConfig);
        }
    }

    /**
     * 设置已知的动画时长，同时清除已设置的播放速率。
     */
    public void setDuration(long duration) {
        // Duration and rate exclude each other in the record: setting a duration drops any
        // recorded rate, and setRate drops any recorded duration, so only the more recent of the
        // two survives.
        playerRecord.rate = null;
        if (playerRecord.duration == null) {
            playerRecord.duration = new PlayerRecord.RecordValue<>(duration);
        } else {
            playerRecord.duration.value = duration;
        }
        if (mImpl != null) {
            mImpl.setDuration(duration);
        }
    }

    /**
     * 设置轻游戏事件监听，用于接收游戏信息。<BR>
     *
     * @param lightGameListener 游戏接收器。
     * @return true：设置成功，<BR>
     * false：设置失败或鉴权失败。
     */
    public boolean setLightGameListener(ITCEffectLightGameListener lightGameListener) {
        Log.d(TAG, "[setTCLightGameListener], lightGameListener: " + lightGameListener);
        int authState = Auth.state;
        // The license check runs before the processor is created, so a refused call leaves
        // mLightGameProcessor as it was; otherwise it is created once and kept.
        if (!BeautyController.isAuthorized("light_game")) {
            Log.e(TAG, "[setTCLightGameListener] License checked failed! light game license " +
                    "required!");
            return false;
        }
        if (null == mLightGameProcessor) {
            mLightGameProcessor = new LightGameProcessor();
        }
        // Gate availability is checked only after the processor exists, and an unavailable gate
        // returns false without setting the listener.
        if (!EffectSenderGate.isAvailable()) {
            return false;
        }
        return EffectSenderGate.setLightGameListener(lightGameListener);
    }

    /**
     * 设置是否循环，true 等同于设置循环次数为 -1（无限循环），false 等同于设置为 1。<br>
     * 可在播放前调用。
     */
    public void setLoop(boolean loop) {
        Log.d(TAG, this + "setLoop(" + loop + ") mImpl:" + mImpl);
        // Only delegates, so loop and loop count share one record: true stores -1 and false stores
        // 1, overwriting any earlier setLoopCount.
        setLoopCount(loop ? -1 : 1);
    }

    /**
     * 动画的循环次数，小于0代表无限循环，1为不循环
     */
    public void setLoopCount(int loopCount) {
        // Recorded before forwarding, so a count set before startPlay is kept for the player built
        // there.
        if (playerRecord.loopCount == null) {
            playerRecord.loopCount = new PlayerRecord.RecordValue<>(loopCount);
        } else {
            playerRecord.loopCount.value = loopCount;
        }
        if (mImpl != null) {
            mImpl.setLoopCount(loopCount);
        }
    }

    /**
     * 设置特效混合变量值 handler，用于外部进行混合变量值扩展和定制。
     */
    public void setMixFetchResourceHandler(IFetchResource fetchResourceHandler) {
        if (playerRecord.fetchResourceHandler == null) {
            playerRecord.fetchResourceHandler = new PlayerRecord.RecordValue<>(
                    fetchResourceHandler);
        } else {
            playerRecord.fetchResourceHandler.value = fetchResourceHandler;
        }
        if (mImpl != null) {
            mImpl.setMixFetchResourceHandler(fetchResourceHandler);
        }
    }

    /**
     * 设置当前动画特效点击事件监听器
     */
    public void setMixOnResourceClickListener(OnResourceClickListener resourceClickListener) {
        if (playerRecord.resourceClickListener == null) {
            playerRecord.resourceClickListener = new PlayerRecord.RecordValue<>(
                    resourceClickListener);
        } else {
            playerRecord.resourceClickListener.value = resourceClickListener;
        }
        if (mImpl != null) {
            mImpl.setMixOnResourceClickListener(resourceClickListener);
        }
    }

    /**
     * 设置是否静音播放,可在播放前或播放中调用
     */
    public void setMute(boolean mute) {
        if (playerRecord.mute == null) {
            playerRecord.mute = new PlayerRecord.RecordValue<>(mute);
        } else {
            playerRecord.mute.value = mute;
        }
        if (mImpl != null) {
            mImpl.setMute(mute);
        }
    }

    /**
     * 设置播放监听器，监听播放各个状态的回调
     */
    public void setPlayListener(ITCEffectPlayListener playListener) {
        if (playerRecord.playListener == null) {
            playerRecord.playListener = new PlayerRecord.RecordValue<>(playListener);
        } else {
            playerRecord.playListener.value = playListener;
        }
        if (mImpl != null) {
            mImpl.setPlayListener(playListener);
        }
    }

    /**
     * 播放速率控制，可在播放前或播放中调用，同时清除已设置的时长
     *
     * @param rate (0..+∞)
     */
    public void setRate(float rate) {
        // Zero or negative rates return before anything changes, so setRate(0) neither clears an
        // earlier setDuration nor reaches the player.
        if (rate <= 0) {
            return;
        }
        // Clearing the duration record mirrors setDuration clearing the rate.
        playerRecord.duration = null;
        if (playerRecord.rate == null) {
            playerRecord.rate = new PlayerRecord.RecordValue<>(rate);
        } else {
            playerRecord.rate.value = rate;
        }
        if (mImpl != null) {
            mImpl.setRate(rate);
        }
    }

    /**
     * 设置动画渲染模式
     */
    public void setRenderMode(int mode) {
        if (playerRecord.renderMode == null) {
            playerRecord.renderMode = new PlayerRecord.RecordValue<>(mode);
        } else {
            playerRecord.renderMode.value = mode;
        }
        if (mImpl != null) {
            mImpl.setRenderMode(mode);
        }
    }

    /**
     * 旋转渲染角度 顺时针
     *
     * @param degrees 角度，会被规整到 0-359
     */
    public void setRenderRotation(int degrees) {
        // Java's remainder keeps the sign of the dividend, hence the correction: -90 % 360 is -90,
        // plus 360 gives 270; 450 becomes 90 and 360 becomes 0.
        degrees = degrees % 360;
        if (degrees < 0) {
            degrees = degrees + 360;
        }

        // Unlike the other setters, a fresh RecordValue replaces the holder on every call.
        playerRecord.rotation = new PlayerRecord.RecordValue<>(degrees);
        if (mImpl != null) {
            mImpl.setRenderRotation(degrees);
        }
    }

    /**
     * 从指定毫秒位置开始播放。可在播放前调用。
     *
     * @param startTimeMS 从指定毫秒位置开始播放
     */
    public void setStartTime(long startTimeMS) {
        Log.w(TAG, "call setStartTime(" + startTimeMS + ") with mImpl:" + mImpl);
        // Negative start times return without being recorded or forwarded; 0 is accepted.
        if (startTimeMS >= 0) {
            if (playerRecord.startTime == null) {
                playerRecord.startTime = new PlayerRecord.RecordValue<>(startTimeMS);
            } else {
                playerRecord.startTime.value = startTimeMS;
            }
        } else {
            return;
        }
        if (mImpl != null) {
            mImpl.setStartTime(startTimeMS);
        }
    }

    /**
     * 当宿主界面 onSurfaceTextureSizeChanged 时调用。
     */
    public void setSurfaceTextureSize(int width, int height) {
        Log.d(TAG, this + "SurfaceTexture Size for " + mImpl);
        if (mImpl == null) {
            return;
        }
        mImpl.onSurfaceSizeChanged(width, height);
    }

    /**
     * 设置视频类型。<br>
     *
     * @param videoMode 视频类型
     */
    public void setVideoMode(TCEffectPlayerConstant.VideoMode videoMode) {
        if (playerRecord.videoMode == null) {
            playerRecord.videoMode = new PlayerRecord.RecordValue<>(videoMode);
        } else {
            playerRecord.videoMode.value = videoMode;
        }
        if (mImpl != null) {
            mImpl.setVideoMode(videoMode);
        }
    }

    /**
     *发送轻游戏参数。<br>
     *
     * @param gameParam 轻游戏参数
     * @return true：发送成功<br>
     *         false：参数为空、鉴权失败或发送失败
     */
    public boolean startGame(TCEffectParam gameParam) {
        Log.d(TAG, "[startGame], gameParam: " + gameParam);
        // A null parameter is rejected before the license check runs.
        if (null == gameParam) {
            return false;
        }
        int authState = Auth.state;
        if (!BeautyController.isAuthorized("light_game")) {
            Log.e(TAG, "[startGame] License checked failed! light game license required!");
            return false;
        }
        // Creating the processor here is also what later allows stopGame to send.
        if (null == mLightGameProcessor) {
            mLightGameProcessor = new LightGameProcessor();
        }
        if (!EffectSenderGate.isAvailable()) {
            return false;
        }
        // The result is whatever EffectSenderGate.sendParam reports.
        return EffectSenderGate.sendParam(gameParam);
    }

    /**
     * 播放url动画,可多次执行，会根据url和config进行判断复用或者重建播放器<br>
     *
     * @param url 动画地址
     * @return 播放器执行播放的返回值
     */
    public int startPlay(String url) {
        Log.d(TAG, "-------------------------- " + this + " startPlay --------------------------");
        //如果没调config，使用默认值，保证不为null
        TCEffectConfig config = playerRecord.getConfig();
        // Compared by identity, so only the shared default object is reported; a caller's config
        // that merely matches the defaults is not.
        if (config == PlayerRecord.DEFAULT_CONFIG) {
            Log.d(TAG, this + "startPlay auto use default config :" + PlayerUtils.describe(config));
        }
        Log.d(TAG, this + "startPlay configChanged :" + configChanged + " with config :" +
                PlayerUtils.describe(config));

        //先释放上一次的播放
        if (mImpl != null) {
            Log.d(TAG, this + "startPlay auto release last :" + mImpl);
            // The previous player is stopped with release true in every branch, including when the
            // same instance is reused below.
            mImpl.stopPlay(true);
        }

        //URL播放器相关，是否需要重建mImpl，考虑两种情况: config变了 动画类型变了
        if (!configChanged && mImpl instanceof UrlPlayerImpl) {
            String lastPlayUrl = ((UrlPlayerImpl) mImpl).url;
            TCEffectConfig.AnimType lastAnimType = mImpl.getAnimType();
            TCEffectConfig.AnimType nowAnimType = config.getAnimType();
            // AUTO is resolved from the new url, so two urls detected as different types force a
            // rebuild even under one unchanged AUTO config; the last type comes from the player
            // itself.
            if (config.getAnimType() == TCEffectConfig.AnimType.AUTO) {
                nowAnimType = PlayerUtils.detectAnimType(url);
            }
            Log.d(TAG, this + "startPlay last[" + lastAnimType + "] url:" + lastPlayUrl);
            Log.d(TAG, this + "startPlay now [" + nowAnimType + "] url:" + url);

            //配置没变的情况，如果动画类型变了，也需要重新创建
            if (!lastAnimType.equals(nowAnimType)) {
                Log.d(TAG, this + "startPlay create new because playerType changed last:" +
                        mImpl);
                // The new player gets the shared playerRecord, holding settings made before this
                // call, along with the context, the url and the current config.
                mImpl = new UrlPlayerImpl(EffectPlayer.ImplFactory.create(context, url, config),
                        playerRecord, url);
                Log.d(TAG, this + "startPlay create new because playerType changed final " +
                        "instance:" + mImpl);
            } else {
                //动画类型相同则复用，只替换url
                Log.d(TAG, this + "startPlay reused mImpl:" + mImpl);
                ((UrlPlayerImpl) mImpl).url = url;
            }
        } else if (configChanged || mImpl == null) {
            //重新创建
            Log.d(TAG, this + "startPlay create new because configChanged:" + configChanged + ", last:" + mImpl);
            // This is also the first-play path, since mImpl is null before the first startPlay.
            mImpl = new UrlPlayerImpl(EffectPlayer.ImplFactory.create(context, url, config),
                    playerRecord, url);
            Log.d(TAG, this + "startPlay create new final instance:" + mImpl);
        }
        // Reset only here, so a change flagged by any number of setConfig calls triggers one
        // rebuild at the next startPlay.
        configChanged = false;
        //执行播放
        return mImpl.play(url);
    }

    /**
     *关闭轻游戏<br>
     *
     * @return true：关闭成功<br>
     *         false：关闭失败或鉴权失败。
     */
    public boolean stopGame() {
        Log.d(TAG, "[stopGame]");
        int authState = Auth.state;
        if (!BeautyController.isAuthorized("light_game")) {
            Log.e(TAG, "[stopGame] License checked failed! light game license required!");
            return false;
        }
        // Sends only when an earlier startGame or setLightGameListener created the processor;
        // stopping is a newly constructed TCEffectParam sent through the same gate, and without a
        // processor the call returns false without touching the gate.
        if (null != mLightGameProcessor) {
            if (!EffectSenderGate.isAvailable()) {
                return false;
            }
            return EffectSenderGate.sendParam(new TCEffectParam());
        }
        return false;
    }

    /**
     * 停止播放。
     *
     * @param release 是否释放
     */
    public void stopPlay(boolean release) {
        // mImpl is kept even when release is true, so a later startPlay stops it again and decides
        // between reuse and rebuild from it.
        if (mImpl != null) {
            mImpl.stopPlay(release);
        }
    }

    @Override
    public String toString() {
        // Uses the identity hash in hex, giving strings like "TCEffectPlayer[1a2b3c] "; the
        // trailing space separates the prefix in log lines built as this plus text.
        return TextBuilder.create("TCEffectPlayer[").append(Integer.toHexString(hashCode())).append
                ("] ").toString();
    }
}
