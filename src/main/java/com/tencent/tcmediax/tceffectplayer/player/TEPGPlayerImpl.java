/*
 * Plays an animation file through an EffectImageView found inside a TCEffectAnimView, and turns
 * that view's listener callbacks into numeric play events for an ITCEffectPlayListener. startPlay
 * checks a licence, then loadAndPrepare resets state and loads the file on a shared executor.
 * preparePlay binds the file to the view, applies any rate or duration requested before the load,
 * and starts playback. A main-looper handler runs progress messages (what 1000), which reschedule
 * themselves while the view plays, plus the size and visibility tasks. Most methods use pagView
 * directly, so setAnimView has to find the view before anything else is called.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tencent.libtcpag.PAGComposition;
import com.tencent.libtcpag.PAGFile;
import com.tencent.libtcpag.PAGImageView;
import com.tencent.tcmediax.impl.TCMediaXBase.BeautyController;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.plugin.IAlphaAnimPlugin;
import com.tencent.tcmediax.tceffectplayer.utils.Auth;
import com.tencent.tcmediax.tceffectplayer.util.TextBuilder;
import com.tencent.tcmediax.tceffectplayer.logging.LogHelper;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.mix.MixContext;
import com.tencent.tcmediax.tceffectplayer.player2.EffectImageView;
import com.tencent.tcmediax.tceffectplayer.player2.VideoSize;
import com.tencent.tcmediax.tceffectplayer.player2.ThreadPools;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.utils.Log;

public class TEPGPlayerImpl implements EffectPlayer {
	private static final String LOG_TAG = "TCEffect.TEPG";

	/**
	 * Built around this player. Its plugin is the mix plugin used for fetch handlers and mix info,
	 * and its plugins list is walked to reload resources or destroy them.
	 */
	public final AnimPluginManager pluginManager = new AnimPluginManager(this);
	public EffectImageView pagView;
	/**
	 * Runs on the main thread. Message 1000 computes progress and reports event 2005, then
	 * re-posts itself while the view keeps playing.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1000) {
				int curProgress = 0;
				if (pagView != null) {
					int curFrame = Math.max(0, pagView.currentFrame());
					int numFrames = pagView.numFrames();
					long dur = pagView.getComposition().duration();
					if (numFrames != 0) {
						// Maps the frame position onto the composition's microsecond duration.
						// Example: frame 30 of 60 with a duration of 2,000,000 gives 0.5 *
						// 2,000,000 = 1,000,000, and dividing by 1000 gives 1000 ms.
						float progress = (float) curFrame / (float) numFrames;
						progress *= dur;
						curProgress = (int) progress / 1000;
					}
				}

				int duration = (int) pagView.getComposition().duration()
					/ 1000;
				// arg1 == 1 marks the final message from postProgressMessage, whose arg2 is the
				// full length in ms. Using it as both progress and duration reports exactly 100%
				// at the end.
				if (msg.arg1 == 1) {
					curProgress = msg.arg2;
					duration = msg.arg2;
				}

				// A zero progress is not sent, so nothing is reported at frame 0 or for an empty
				// composition.
				if (duration != 0 && curProgress != 0 && listener != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("EVT_PLAY_DURATION_MS", duration);
					bundle.putInt("EVT_PLAY_PROGRESS_MS", curProgress);
					listener.onPlayEvent(TEPGPlayerImpl.this, 2005, bundle);
				}

				// Pending 1000 messages are removed before re-posting, so only one progress chain
				// runs. The interval defaults to 200 ms when there is no config.
				if (pagView.isPlaying()) {
					handler.removeMessages(1000);
					int interval = config != null ? config.getProgressCallbackIntervalMs() : 200;
					postProgressMessage(TEPGPlayerImpl.this, false, interval);
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Cleared around the pause/play calls in resume, pause and setLoopCount, so onAnimationUpdate
	 * does not report a fresh start for them.
	 */
	public boolean playEventEnabled = true;
	/**
	 * A value of -1 means no rate is pending. A value above 0 is a rate set before any file was
	 * loaded, which preparePlay applies later.
	 */
	public float pendingPlayRate = -1.0F;
	public ITCEffectPlayListener listener;
	/**
	 * Long.MIN_VALUE means no pending duration. Otherwise this holds a duration in ms that
	 * setDuration received before a file was loaded.
	 */
	public long pendingDuration = Long.MIN_VALUE;
	public String playUrl;
	public PAGFile pagFile;
	/**
	 * Both durations are in microseconds: the file's natural length and the length after
	 * stretching. Both are 0 while nothing is loaded.
	 */
	public long originDuration = 0;
	public long curDuration = 0;
	// 是否异步阶段已完成prepare, ready情形
	public boolean ready = false;
	/**
	 * Rebuilt for each loaded file in preparePlay and cleared by resetState.
	 */
	public MixContext resourceContext;
	/**
	 * Copies the file's pixel size into the view's videoSize and relayouts. It does nothing once
	 * resetState has cleared pagFile or playUrl, or when either dimension is zero or negative.
	 */
	public final Runnable updateSizeTask = new Runnable() {
		@Override
		public void run() {
			PAGFile compo = pagFile;
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " updateVSizeTask run with :" + compo);
			if (compo == null || TextUtils.isEmpty(playUrl)) {
				return;
			}
			if (pagView == null) {
				return;
			}

			Log.i(LOG_TAG, TEPGPlayerImpl.this + " updateVSizeTask run inner with :" + compo);
			EffectImageView view = pagView;
			int width = compo.width();
			int height = compo.height();
			if (width > 0 && height > 0) {
				VideoSize videoSize = view.videoSize;
				// An unchanged size returns early, so repeated posts do not trigger needless
				// layout passes.
				if (videoSize.width == width && videoSize.height == height) {
					return;
				}
				videoSize.width = width;
				videoSize.height = height;
				view.requestLayout();
			}
		}
	};
	public TCEffectConfig config;
	/**
	 * Makes the view visible after preparePlay has started playback. stopPlay(true) removes a
	 * still-pending run before hiding the view.
	 */
	public final Runnable showViewTask = new Runnable() {
		@Override
		public void run() {
			PAGFile compo = pagFile;
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " showPagIVTask run with :" + compo);
			if (compo == null || TextUtils.isEmpty(playUrl)) {
				return;
			}
			if (pagView == null) {
				return;
			}
			if (pagView.getVisibility() != View.VISIBLE) {
				pagView.setVisibility(View.VISIBLE);
			}
		}
	};

	public final PAGImageView.PAGImageViewListener animListener = new PAGImageView.PAGImageViewListener() {
		@Override
		public void onAnimationStart(PAGImageView pagImageView) {
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " onAnimationStart pagImageView:" + pagImageView);
			if (!isProgressCallbackEnabled()) {
				return;
			}
			// Sends the first progress message at once. Later ones follow at the configured
			// interval through the handler.
			handler.sendEmptyMessage(1000);
		}

		@Override
		public void onAnimationEnd(PAGImageView pagImageView) {
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " onAnimationEnd pagImageView:" + pagImageView);
			// Clears pagFile and playUrl at the end, so seekTo, setRate and the size and show
			// tasks act as if nothing were loaded.
			resetState();
			// Posted to the main thread. It queues a final progress message (arg1 = 1) and then
			// sends event 2006.
			handler.post(this::reportPlayEnd);
		}

		private void reportPlayEnd() {
			int progressCallbackIntervalMs = config != null ? config.getProgressCallbackIntervalMs() : 200;
			postProgressMessage(TEPGPlayerImpl.this, true, progressCallbackIntervalMs);
			if (listener != null) {
				listener.onPlayEvent(TEPGPlayerImpl.this, 2006, null);
			}
		}

		@Override
		public void onAnimationCancel(PAGImageView pagImageView) {
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " onAnimationCancel pagImageView:" + pagImageView);
		}

		@Override
		public void onAnimationRepeat(PAGImageView pagImageView) {
		}

		@Override
		public void onAnimationUpdate(PAGImageView pagImageView) {
			// Only the first frame update after preparePlay sets ready reports a start. Updates
			// caused by the pause/play toggles are skipped.
			if (!playEventEnabled || !ready) {
				return;
			}
			final PAGComposition compo = pagImageView.getComposition();
			// Updates from a composition other than the current file, such as one from an earlier
			// load, are ignored.
			if (pagFile != compo) {
				return;
			}
			// Clearing ready here keeps the start events to one per load.
			ready = false;
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " onAnimationUpdate callback anim start pagImageView:" + pagImageView);
			handler.post(this::reportAnimationStart);
		}

		private void reportAnimationStart() {
			if (listener != null && pagFile != null) {
				PAGComposition compo = pagFile;
				int width = compo.width();
				int height = compo.height();
				// curDuration is in microseconds, so 3,000,000 becomes 3000 ms. It reflects any
				// stretch applied by setDuration or setRate.
				long durInMS = curDuration / 1000L;
				TCEffectAnimInfo.MixInfo mixInfo = pluginManager.plugin.getMixInfo();
				TCEffectAnimInfo animInfo = new TCEffectAnimInfo(2, durInMS, width, height, 0, mixInfo);
				Log.i(LOG_TAG, TEPGPlayerImpl.this + " [TCMP4] onAnimationStart callback animInfo : " + PlayerUtils.AnimInfoBundles.toJsonString(animInfo));
				// Sends event 200004 with the animation info bundle, then event 2003, which is
				// sent even when pagFile is already null.
				listener.onPlayEvent(TEPGPlayerImpl.this, 200004, PlayerUtils.AnimInfoBundles.toBundle(animInfo));
			}
			if (listener != null) {
				listener.onPlayEvent(TEPGPlayerImpl.this, 2003, null);
			}
		}
	};

	/**
	 * The context is not kept. The view and its context come from setAnimView instead.
	 */
	public TEPGPlayerImpl(Context context) {
		Log.i(LOG_TAG, "create new " + TEPGPlayerImpl.this + " with SdkVersion:" + TCEffectAnimView.getSdkVersion());
	}

	@Override
	public void setRenderRotation(int rotation) {
		// Skips the view call when the rotation is unchanged. videoRotation starts at 0, so a
		// first call with 0 does nothing.
		if (videoRotation == rotation) {
			return;
		}
		videoRotation = rotation;

		pagView.setVideoRotation(rotation);
	}

	@Override
	public AnimPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public void resume() {
		Log.i(LOG_TAG, TEPGPlayerImpl.this + " resume");
		// Events are turned off during play() so the resulting frame update is not reported as a
		// new start.
		playEventEnabled = false;
		pagView.play();
		playEventEnabled = true;
		if (!isProgressCallbackEnabled()) {
			return;
		}
		handler.sendEmptyMessage(1000);
	}

	public int videoRotation = 0;

	/**
	 * Leaves pending rate and duration, config, listener, ready and pagView untouched. Only
	 * per-file state is reset.
	 */
	public final void resetState() {
		curDuration = 0;
		originDuration = 0;
		pagFile = null;
		resourceContext = null;

		// An empty playUrl makes the size and show tasks return early. It also makes a load still
		// running on the executor fail its path check.
		playUrl = "";
	}

	@Override
	public boolean isPlaying() {
		return pagView.isPlaying();
	}

	@Override
	public void setMute(boolean mute) {
	}

	/**
	 * Without a config, progress callbacks stay off and no 1000 messages are sent.
	 */
	public final boolean isProgressCallbackEnabled() {
		if (config != null) {
			return config.isEnableProgressCallback();
		}
		return false;
	}

	/**
	 * When syncWithArg4stop is set, arg1 becomes 1 and arg2 the composition length in ms. The
	 * message is delivered after interval ms on the main handler.
	 */
	public static void postProgressMessage(TEPGPlayerImpl player, boolean syncWithArg4stop, int interval) {
		if (!player.isProgressCallbackEnabled()) {
			return;
		}
		Message message = new Message();
		message.what = 1000;
		if (syncWithArg4stop) {
			message.arg1 = 1;
			message.arg2 = (int) player.pagView.getComposition().duration() / 1000;
		}
		player.handler.sendMessageDelayed(message, interval);
	}

	@Override
	public void pause() {
		Log.i(LOG_TAG, TEPGPlayerImpl.this + " pause");
		playEventEnabled = false;
		pagView.pause();
		playEventEnabled = true;
		if (!isProgressCallbackEnabled()) {
			return;
		}
		// Removing queued 1000 messages ends the progress chain until resume restarts it.
		handler.removeMessages(1000);
	}

	@Override
	public void stopPlay(boolean stopEngine) {
		Log.i(LOG_TAG, TEPGPlayerImpl.this + " stopPlay clear:" + stopEngine);
		playEventEnabled = true;
		// State is reset first, so it is cleared even when the host check below returns early.
		resetState();
		Context context = pagView.getContext();
		// Unwraps ContextWrapper layers to find the hosting Activity. If none is found, or it is
		// destroyed, the view and plugins are left alone. An Application context skips this check.
		if (!(context instanceof Application)) {
			Activity activity = null;
			while (context instanceof ContextWrapper) {
				if (context instanceof Activity) {
					activity = (Activity) context;
					break;
				}
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (activity == null || activity.isDestroyed()) {
				Log.i(LOG_TAG, TEPGPlayerImpl.this + " stopPlay do nothing because hostDestroyed");
				return;
			}
		}
		Log.i(LOG_TAG, TEPGPlayerImpl.this + " stopPlay do stop action");
		// Removing the listener means no end or update callbacks arrive after the stop.
		pagView.removeListener(animListener);
		pagView.pause();
		// With stopEngine the view is also hidden, and a pending show task is cancelled so it
		// cannot make the view visible again.
		if (stopEngine) {
			handler.removeCallbacks(showViewTask);
			pagView.setVisibility(View.INVISIBLE);
		}

		android.util.Log.i("TCEffect.AnimPM", "onDestroy");
		for (IAlphaAnimPlugin plugin : pluginManager.plugins) {
			plugin.onDestroy();
		}
	}

	@Override
	public void requestUpdateResource() {
		// Reloads plugin resources only once the plugin manager reports it is ready.
		if (pluginManager.isReady()) {
			for (IAlphaAnimPlugin plugin : pluginManager.plugins) {
				plugin.requestReloadResource();
			}
		}
	}

	@Override
	public void seekTo(long milliSec) {
		final long curDur = curDuration;
		// curDuration is 0 when nothing is loaded or after the animation ended, so seeking is
		// skipped.
		if (curDuration <= 0) {
			Log.d(LOG_TAG, TEPGPlayerImpl.this + "seekTo return milliSec:" + milliSec + " with composition :" + pagFile + " and curDur:" + curDur);
			return;
		}

		int numFrames = pagView.numFrames();
		// milliSec is turned into microseconds to match curDur, with long arithmetic. Example: 90
		// frames, curDur 3,000,000 and milliSec 1500 give 90 * 1,500,000 / 3,000,000 = 45. The
		// result is clamped to 0..numFrames-1.
		int seekFrame = (int) (numFrames * (1000L * milliSec) / curDur);
		seekFrame = Math.max(0, Math.min(numFrames - 1, seekFrame));
		pagView.setCurrentFrame(seekFrame);
		Log.d(LOG_TAG, TEPGPlayerImpl.this + "seekProgress milliSec:" + milliSec
			+ ", curDur:" + curDur
			+ ", numFrames:" + numFrames
			+ ", seekFrame:" + seekFrame);
	}

	@Override
	public void setMixFetchResourceHandler(IFetchResource handler) {
		// Both mix setters forward to the mix plugin and are ignored when there is none.
		final IAlphaAnimPlugin mixPlugin = pluginManager.plugin;
		if (mixPlugin != null) {
			mixPlugin.setMixFetchResourceHandler(handler);
		}
	}

	@Override
	public void setMixOnResourceClickListener(OnResourceClickListener listener) {
		final IAlphaAnimPlugin mixPlugin = pluginManager.plugin;
		if (mixPlugin != null) {
			mixPlugin.setMixOnResourceClickListener(listener);
		}
	}

	@Override
	public void setRate(float playRate) {
		Log.d(LOG_TAG, TEPGPlayerImpl.this + " setRate playRate:" + playRate
			+ ", pendingPlayRate:" + pendingPlayRate + ", originDur:" + originDuration);
		// A zero or negative rate is rejected and the current duration stays.
		if (playRate <= 0) {
			Log.d(LOG_TAG, TEPGPlayerImpl.this + " setRate return with bad param playRate:" + playRate);
			return;
		}

		// Before a file is loaded, the rate is stored and any pending duration cleared, so
		// whichever of setRate or setDuration came last is the one preparePlay applies.
		if (pagFile == null || originDuration <= 0) {
			Log.d(LOG_TAG, TEPGPlayerImpl.this + " setRate return with no composition");
			pendingPlayRate = playRate;
			pendingDuration = Long.MIN_VALUE;
			return;
		}

		// 基于origin来计算目标时长
		final float durationMicroSec = originDuration / playRate;
		// The rate scales the original length, not the current one. Example: 4,000,000 µs at rate
		// 2 gives 2,000,000 µs, passed on as 2000 ms, which setDuration turns back into 2,000,000
		// µs.
		final long durationMilliSec = (long) (durationMicroSec / 1000.0F);
		setDuration(durationMilliSec);
	}


	@Override
	public String toString() {
		return TextBuilder.create("TEPGImpl@")
			.append(Integer.toHexString(hashCode()))
			.toString();
	}

	@Override
	public void setConfig(TCEffectConfig config) {
		this.config = config;
	}

	@Override
	public void setAnimView(TCEffectAnimView view) {
		// Keeps the current view if it is already a child of this container. Otherwise it takes
		// the first direct EffectImageView child. If none is found, pagView keeps its previous
		// value.
		if (pagView == null || pagView.getParent() != view) {
			for (int i = 0; i < view.getChildCount(); i++) {
				final View childAt = view.getChildAt(i);
				if (childAt instanceof EffectImageView) {
					pagView = (EffectImageView) childAt;
					break;
				}
			}
			if (pagView == null) {
				Log.e(LOG_TAG, TEPGPlayerImpl.this + " TEPGImpl setAnimView not found imageView");
			}
		}
	}

	@Override
	public TCEffectConfig.AnimType getAnimType() {
		return TCEffectConfig.AnimType.TCMP4;
	}

	public int scaleMode;

	@Override
	public void setRenderMode(int scaleMode) {
		// Mapping: 2 gives FIT_XY with view mode 1, 1 gives FIT_CENTER with mode 3, 0 gives
		// CENTER_CROP with mode 3, and any other value gives mode 0 with a null scale type.
		// scaleMode starts at 0, so a first call with 0 changes nothing.
		if (this.scaleMode == scaleMode) {
			return;
		}
		int pagScaleMode;
		TCEffectPlayerConstant.ScaleType scaleType = null;
		if (scaleMode == 2) {
			scaleType = TCEffectPlayerConstant.ScaleType.FIT_XY;
			pagScaleMode = 1;
		} else if (scaleMode == 1) {
			scaleType = TCEffectPlayerConstant.ScaleType.FIT_CENTER;
			pagScaleMode = 3;
		} else if (scaleMode == 0) {
			scaleType = TCEffectPlayerConstant.ScaleType.CENTER_CROP;
			pagScaleMode = 3;
		} else {
			pagScaleMode = 0;
		}

		this.scaleMode = scaleMode;
		pagView.setScaleMode(pagScaleMode);
		pagView.setScaleType(scaleType);
	}

	@Override
	public void seekProgress(float progress) {
		int numFrames = pagView.numFrames();
		// progress is a fraction of the frame count. For example, 0.5 of 90 frames gives 45, and
		// 1.0 gives 90, clamped to the last frame, 89.
		int seekFrame = (int) (numFrames * progress);
		seekFrame = Math.max(0, Math.min(numFrames - 1, seekFrame));
		Log.d(LOG_TAG, TEPGPlayerImpl.this + "seekProgress progress:" + progress
			+ ", numFrames:" + numFrames
			+ ", seekFrame:" + seekFrame);
		pagView.setCurrentFrame(seekFrame);
	}

	@Override
	public void setLoopCount(int loopCount) {
		Log.d(LOG_TAG, TEPGPlayerImpl.this + " setLoopCount for VOD loopCount:" + loopCount);
		// While playing, the repeat count is applied between a pause and a play, with events off
		// so no new start is reported.
		if (pagView.isPlaying()) {
			playEventEnabled = false;
			pagView.pause();
			pagView.setRepeatCount(loopCount);
			pagView.play();
			playEventEnabled = true;
		} else {
			pagView.setRepeatCount(loopCount);
		}
	}

	@Override
	public void setDuration(final long durationInMilliSec) {
		// A duration replaces any pending rate. It is kept as pending in case no file is loaded
		// yet.
		pendingPlayRate = -1.0F;
		pendingDuration = durationInMilliSec;

		final long durInMicSec = durationInMilliSec * 1000L;
		final PAGFile composition = pagFile;
		Log.d(LOG_TAG, TEPGPlayerImpl.this + " setDuration durationInMilliSec:" + durationInMilliSec
			+ ", durInMicSec:" + durInMicSec + ", composition:" + composition);

		if (composition == null) {
			return;
		}

		// A positive duration selects stretch mode 1, and zero or negative selects 0.
		int stretchModeVal = durInMicSec > 0 ? 1 : 0;
		Log.d(LOG_TAG, TEPGPlayerImpl.this + " setDuration do action with stretchMode:" + stretchModeVal);
		composition.setTimeStretchMode(stretchModeVal);
		composition.setDuration(durInMicSec);
		// Once applied, the pending value is cleared, and curDuration feeds seekTo and the start
		// event.
		pendingDuration = Long.MIN_VALUE;
		curDuration = durInMicSec;
	}

	@Override
	public int startPlay(final String playUrl) {
		Log.i(LOG_TAG, TEPGPlayerImpl.this + " [startPlay] playUrl:" + playUrl);
		int checkResult = Auth.state;
		// A failed licence check posts event -10009 to the main thread and returns the same code
		// without loading.
		if (!BeautyController.isAuthorized("tceffect_player")) {
			Log.e(LOG_TAG, TEPGPlayerImpl.this + " [startPlay], License checked failed! tceffect player license required!");
			handler.post(() -> {
				if (listener != null) {
					listener.onPlayEvent(TEPGPlayerImpl.this, -10009, PlayerUtils.EventBundles.ofMessage("[TEPG] License checked failed! tceffect player license required!"));
				}
			});
			return -10009;
		}
		return loadAndPrepare(playUrl);
	}

	/**
	 * What startPlay does after the licence check: clears the last frame if needed, then loads
	 * and prepares the file on the shared executor.
	 */
	int loadAndPrepare(final String playUrl) {

		// When the config keeps the last frame, the listener gets event 1000001 with EVT_PARAM1
		// false before the new load.
		if (!PlayerUtils.keepsLastFrame(config)) {
			Log.i(LOG_TAG, TEPGPlayerImpl.this + " [clearLast] no need!");
		} else if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("EVT_PARAM1", false);
			listener.onPlayEvent(TEPGPlayerImpl.this, 1000001, bundle);
			LogHelper.log(new StringBuilder().append(this), " [clearLast] clear finish", LOG_TAG);
		}

		// State is reset before playUrl is stored, so a load still running for an earlier url
		// fails the path check below.
		resetState();
		this.playUrl = playUrl;
		Log.i(LOG_TAG, TEPGPlayerImpl.this + " [startPlay] start loadAndPrepare for :" + playUrl);
		// Loading runs on the shared executor, off the calling thread. Results come back only as
		// listener events.
		final ThreadPools executors = ThreadPools.Holder.INSTANCE;
		executors.executor.execute(new Runnable() {
			@Override
			public void run() {
				LogHelper.log(new StringBuilder().append(TEPGPlayerImpl.this)
					.append(" [startPlay] loadAndPrepare start run for "), playUrl, LOG_TAG);
				final PAGFile composition = PAGFile.Load(playUrl);
				// A file that cannot be loaded is reported as event -10006 on the main thread.
				if (composition == null) {
					Log.e(LOG_TAG, TEPGPlayerImpl.this + " [startPlay], execute pagFile is null!");
					handler.post(() -> {
						if (listener != null) {
							listener.onPlayEvent(TEPGPlayerImpl.this, -10006, PlayerUtils.EventBundles.ofMessage("[TEPG] bad animation file"));
						}
					});
					return;
				}
				// a newer startPlay may have replaced the url meanwhile
				if (!composition.path().equals(TEPGPlayerImpl.this.playUrl)) {
					Log.e(LOG_TAG, TEPGPlayerImpl.this + " [startPlay], execute pagFile not match!");
					return;
				}
				// Exceptions from preparePlay are only logged, and the listener receives no event
				// for them.
				try {
					preparePlay(TEPGPlayerImpl.this, composition);
				} catch (Throwable e) {
					e.printStackTrace();
					Log.e(LOG_TAG, TEPGPlayerImpl.this + " [startPlay], preparePlay failed with exception : " + Log.getStackTraceString(e));
				}
			}
		});

		// Returns 0 as soon as the load is queued, before the file is read.
		return 0;
	}

	/**
	 * Called from the executor thread in loadAndPrepare. Size and visibility updates are posted to
	 * the main handler, while composition and play calls go straight to the view.
	 */
	public static void preparePlay(TEPGPlayerImpl player, PAGFile composition) {
		if (player.pagView == null) {
			Log.e(LOG_TAG, player + " [startPlay-prepare] bad pagImageView");
			return;
		}
		player.pagFile = composition;
		//初始化ResourceContext
		player.resourceContext = new MixContext(composition);
		player.resourceContext.imageView = player.pagView;
		// Resources are bound and reloaded only when the mix plugin has a fetch handler.
		IFetchResource mixFetchResourceHandler = player.pluginManager.plugin == null ? null : player.pluginManager.plugin.getMixFetchResourceHandler();
		if (mixFetchResourceHandler != null) {
			int numImages = composition.numImages();
			int numTexts = composition.numTexts();
			Log.i(LOG_TAG, player + " [startPlay-prepare] TEPG numImages :" + numImages);
			Log.i(LOG_TAG, player + "[startPlay-prepare] TEPG numTexts  :" + numTexts);

			player.pluginManager.bindContext(player.resourceContext);
			for (IAlphaAnimPlugin plugin : player.pluginManager.plugins) {
				plugin.requestReloadResource();
			}
		}

		// 动态设置时长
		player.curDuration = player.originDuration = composition.duration();
		Log.i(LOG_TAG, player + " [startPlay-prepare] origin:" + player.originDuration + ", pendingDurationInMilliSec:" + player.pendingDuration
			+ ", pendingPlayRate:" + player.pendingPlayRate
			+ ", curPagFile:" + player.pagFile);

		// A pending rate takes priority over a pending duration. Example: an original length of
		// 5,000,000 µs at rate 0.5 gives 10,000,000 µs, and a pending 1200 ms gives 1,200,000 µs.
		// Both pending values are cleared afterwards.
		final boolean hasRateSet = player.pendingPlayRate > 0;
		if (hasRateSet || player.pendingDuration != Long.MIN_VALUE) {
			final long microSec;
			if (hasRateSet) {
				microSec = (long) (player.originDuration / player.pendingPlayRate);
			} else {
				microSec = player.pendingDuration * 1000L;
			}
			int stretchModeVal = microSec > 0 ? 1 : 0;
			Log.i(LOG_TAG, player + " [startPlay-prepare] setDuration durationInMicroSec:" + microSec + ", stretchMode:" + stretchModeVal);
			composition.setTimeStretchMode(stretchModeVal);
			composition.setDuration(microSec);
			player.curDuration = microSec;

			player.pendingDuration = Long.MIN_VALUE;
			player.pendingPlayRate = -1.0F;
		}

		// Removing before posting leaves at most one size task queued. The listener is removed and
		// re-added for the same reason, so it is registered only once.
		player.handler.removeCallbacks(player.updateSizeTask);
		player.handler.post(player.updateSizeTask);
		player.pagView.removeListener(player.animListener);
		player.pagView.addListener(player.animListener);
		player.pagView.setComposition(composition);
		player.pagView.play();
		// The show task is queued once, then ready is set, so the next matching frame update
		// reports the start.
		player.handler.removeCallbacks(player.showViewTask);
		player.handler.post(player.showViewTask);

		// 异步准备完
		player.ready = true;
		Log.i(LOG_TAG, player + " [startPlay-prepare] finish curPagFile:" + player.pagFile);
	}

	@Override
	public void setPlayListener(ITCEffectPlayListener tcEffectAnimListener) {
		// Replaces the listener. With null, events are dropped, since every send checks for it.
		listener = tcEffectAnimListener;
	}
}
