/*
 * Drives an external VOD player through reflection, naming its classes only as strings supplied by
 * a SdkProvider. At class load, the static block picks the provider. The constructor builds the
 * player object from the provider's class name. Every other method then looks up the SDK method by
 * name and parameter types and invokes it, logging and returning quietly when playerInstance is
 * null or the call throws. Listeners reach the SDK in two ways: as a dynamic Proxy for play
 * events, and as a provider-built adapter for audio frames.
 */
package com.tencent.tcmediax.tceffectplayer.vodsdk;

import android.content.Context;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAudioFrameData;
import com.tencent.tcmediax.tceffectplayer.common.ThrowableLogger;
import com.tencent.tcmediax.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class VodPlayerReflect {

    /**
     * Chosen once, when the class loads, and shared by every instance and by VodListenerProxy.
     */
    public static final SdkProvider provider;
    public Object playerInstance;

    static {
        // TommySdkProvider is the default. The switch to TenSdkProvider happens only when its
        // player class fails to load, and it holds even if the second probe fails too, which is
        // then only logged.
        SdkProvider sdkProvider = new TommySdkProvider();
        try {
            Class.forName("com.tommy.rtmp.IXVodPlayer");
            Log.i("TCEffect.SdkProvider", "Detected Tommy SDK");
        } catch (ClassNotFoundException e) {
            sdkProvider = new TenSdkProvider();
            try {
                // The class name is passed through TenSdkProvider.decode before the lookup.
                Class.forName(TenSdkProvider.decode("Y29tLnRlbmNlbnQucnRtcC5UWFZvZFBsYXllcg=="));
                Log.i("TCEffect.SdkProvider", "Detected Ten SDK");
            } catch (ClassNotFoundException ex) {
                Log.w("TCEffect.SdkProvider", "No SDK detected");
            }
        }
        // Assigned once after both branches, so the static final field gets exactly one value on
        // every path.
        provider = sdkProvider;
    }

    /**
     * The SDK player class must offer a public constructor taking a Context. On any failure,
     * playerInstance stays null and every wrapper below logs and returns.
     */
    public VodPlayerReflect(Context context) {
        String path = provider.getPlayerClassName();
        try {
            // 通过 类名 获取 class
            Class<?> clz = Class.forName(path);
            // 通过 clz 拿到它的 构造函数
            Constructor<?> constructor = clz.getConstructor(Context.class);
            // 通过 构造函数 反射 初始化
            playerInstance = constructor.newInstance(context);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "TXVodPlayerReflect: ", e, "TCEffect.VodReflect");
        }
    }

    public static SdkProvider getProvider() {
        return provider;
    }

    public void startVodPlay(String url) {
        try {
            // Every wrapper opens with this guard, so callers need no null check of their own.
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "startVodPlay failed because no playerInstance");
                return ;
            }
            Class<?> clz = playerInstance.getClass();
            // getMethod finds only public methods, and the lookup is repeated on each call.
            // Parameter types must match exactly, so primitives are given as boolean.class or
            // float.class, not as wrapper classes.
            Method method = clz.getMethod("startVodPlay", String.class);
            method.invoke(playerInstance, url);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("TCEffect.VodReflect", "startVodPlay: " + url + ", with exception:" + e);
        }
    }

    public void setLoop(boolean loop) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setLoop failed because no playerInstance");
                return ;
            }
            Class<?> clz = playerInstance.getClass();
            Method method = clz.getMethod("setLoop", boolean.class);
            method.invoke(playerInstance, loop);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setLoop: ", e, "TCEffect.VodReflect");
        }
    }

    public void stopPlay(boolean isNeedClear) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "stopPlay failed because no playerInstance");
                return ;
            }
            Class<?> clz = playerInstance.getClass();
            Method method = clz.getMethod("stopPlay", boolean.class);
            method.invoke(playerInstance, isNeedClear);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "stopPlay: ", e, "TCEffect.VodReflect");
        }
    }

    /**
     * Each call builds a new SDK config object with its no-argument constructor and installs that
     * object.
     */
    public void setConfig(TCEffectConfig config) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setConfig failed because no playerInstance");
                return ;
            }
            // Extra info is set only when config asks for TCEffectConfig.CodecType.TX_LITEAV_SDK
            // and enables audio frame callbacks. A null config, as from resetConfig, takes the off
            // path.
            String configClassName = provider.getConfigClassName();
            // 通过 类名 获取 class
            Class<?> configClass = Class.forName(configClassName);
            // 通过 clz 拿到它的 构造函数
            Constructor<?> configConstructor = configClass.getConstructor();
            // 通过 构造函数 反射 初始化
            Object configObject = configConstructor.newInstance();
            // 设置config
            if (config == null || config.getCodecType() != TCEffectConfig.CodecType.TX_LITEAV_SDK || !config.isEnableAudioFrameCallback()) {
                Log.i("TCEffect.VodReflect", "setConfig with AudioFrameCallback switch off");
            } else {
                Log.i("TCEffect.VodReflect", "setConfig with AudioFrameCallback switch on");
                // setExtInfo takes a Map. The two entries go to the SDK as given and are not read
                // anywhere in this class.
                Method setExtInfoMethod = configObject.getClass().getMethod("setExtInfo", Map.class);
                // The anonymous HashMap subclass fills its entries in an instance initializer.
                setExtInfoMethod.invoke(configObject, new HashMap<String, Object>() {{
                    put("404", -1);
                    put("120", true);
                }});
            }
            // setConfig is looked up with the config class resolved above, so both names must come
            // from the same provider.
            Method method = playerInstance.getClass().getMethod("setConfig", configClass);
            method.invoke(playerInstance, configObject);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setConfig: ", e, "TCEffect.VodReflect");
        }
    }

    public void resetConfig() {
        // Passing null installs a fresh config with no extra info.
        setConfig(null);
    }

    public void setRenderMode(int mode) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setRenderMode failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setRenderMode", int.class);
            method.invoke(playerInstance, mode);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "", e, "TCEffect.VodReflect");
        }
    }

    public void setRate(float rate) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setRate failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setRate", float.class);
            method.invoke(playerInstance, rate);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setRate: ", e, "TCEffect.VodReflect");
        }
    }

    public void setSurface(Surface surface) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setSurface failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setSurface", Surface.class);
            method.invoke(playerInstance, surface);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setSurface: ", e, "TCEffect.VodReflect");
        }
    }

    public void setMute(boolean mute) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setMute failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setMute", boolean.class);
            method.invoke(playerInstance, mute);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setMute: ", e, "TCEffect.VodReflect");
        }
    }

    public void pause() {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "pause failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("pause");
            method.invoke(playerInstance);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "pause: ", e, "TCEffect.VodReflect");
        }
    }

    public void resume() {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "resume failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("resume");
            method.invoke(playerInstance);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "resume: ", e, "TCEffect.VodReflect");
        }
    }

    public void seek(float pos) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "seek failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("seek", float.class);
            method.invoke(playerInstance, pos);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "seek: ", e, "TCEffect.VodReflect");
        }
    }

    public void setRenderRotation(int rotation) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setRenderRotation failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setRenderRotation", int.class);
            method.invoke(playerInstance, rotation);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setRenderRotation: ", e, "TCEffect.VodReflect");
        }
    }

    public void setRequestAudioFocus(boolean focus) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setRequestAudioFocus failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setRequestAudioFocus", boolean.class);
            method.invoke(playerInstance, focus);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setRequestAudioFocus: ", e, "TCEffect.VodReflect");
        }
    }

    public void enableHardwareDecode(boolean enable) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "enableHardwareDecode failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("enableHardwareDecode", boolean.class);
            method.invoke(playerInstance, enable);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "enableHardwareDecode: ", e, "TCEffect.VodReflect");
        }
    }

    // With false the SDK prepares the file and waits for resume().
    public void setAutoPlay(boolean autoPlay) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setAutoPlay failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setAutoPlay", boolean.class);
            method.invoke(playerInstance, autoPlay);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setAutoPlay: ", e, "TCEffect.VodReflect");
        }
    }

    // The SDK takes the start position in seconds, like seek.
    public void setStartTime(long ms) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setStartTime failed because no playerInstance");
                return ;
            }
            Method method = playerInstance.getClass().getMethod("setStartTime", float.class);
            // Dividing by 1000f keeps fractions. For example, 1500 ms becomes 1.5.
            method.invoke(playerInstance, ms / 1000f);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setStartTime: ", e, "TCEffect.VodReflect");
        }
    }

    public boolean isPlaying() {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "isPlaying failed because no playerInstance");
                return false;
            }
            Method method = playerInstance.getClass().getMethod("isPlaying");
            // The cast unboxes a Boolean. A null or other result throws, and the catch turns that
            // into false.
            return (boolean)method.invoke(playerInstance);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "isPlaying: ", e, "TCEffect.VodReflect");
        }
        return false;
    }

    public float getDuration() {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "getDuration failed because no playerInstance");
                return 0;
            }
            Method method = playerInstance.getClass().getMethod("getDuration");
            Object res = method.invoke(playerInstance);
            // The SDK value is returned unconverted. A null or non-Float result falls through to
            // 0.
            if (res instanceof Float) {
                return (float) res;
            }
        } catch (Throwable e) {
            ThrowableLogger.log(e, "getDuration: ", e, "TCEffect.VodReflect");
        }
        return 0;
    }

    /**
     * Receives SDK play events together with the raw SDK player object, the event code and its
     * extra Bundle.
     */
    public interface VodEventListener {
        void onPlayEvent(Object player, int event, Bundle bundle);
    }

    public void setVodListener(VodEventListener listener) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setVodListener failed because no playerInstance");
                return ;
            }
            // The proxy implements the provider's listener interface, so setVodListener is looked
            // up with that interface as its parameter type.
            VodListenerProxy proxy = new VodListenerProxy(listener);
            Class<?>[] param = {Class.forName(provider.getListenerClassName())};
            Method setListenerMethod = playerInstance.getClass().getMethod("setVodListener", param);
            setListenerMethod.invoke(playerInstance, proxy.proxy);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setVodListener: ", e, "TCEffect.VodReflect");
        }
    }

    /**
     * Turns calls on the SDK listener interface into VodEventListener calls, through a
     * java.lang.reflect.Proxy whose handler is dispatch.
     */
    public static class VodListenerProxy {
        public static Method equalsMethod;
        public static Method hashCodeMethod;
        public static Method toStringMethod;

        static {
            // A proxy routes hashCode, equals and toString through its handler with these Object
            // methods, so dispatch compares against the cached copies to recognise them.
            try {
                hashCodeMethod = Object.class.getDeclaredMethod("hashCode");
                equalsMethod = Object.class.getDeclaredMethod("equals", Object.class);
                toStringMethod = Object.class.getDeclaredMethod("toString");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        public Object proxy;

        public VodListenerProxy(VodEventListener listener) {
            try {
                Class<?> cls = Class.forName(getProvider().getListenerClassName());
                InvocationHandler handler = (proxy, method, args) -> dispatch(listener, proxy, method, args);
                // The proxy class is defined in the interface's own class loader, which can see
                // that interface.
                proxy = Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, handler);
            } catch (Throwable t) {
                ThrowableLogger.log(t, "ITXVodPlayListenerReflect: ", t, "TCEffect.VodReflect");
            }
        }

        private Object dispatch(VodEventListener listener, Object proxy, Method method, Object[] args) throws Throwable {
            // The Object methods get identity semantics, which keep hashCode and equals consistent
            // and never touch the wrapped listener.
            if (method.equals(hashCodeMethod)) {
                return System.identityHashCode(proxy);
            } else if (method.equals(equalsMethod)) {
                return proxy == args[0];
            } else if (method.equals(toStringMethod)) {
                return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
            } else if ("onPlayEvent".equals(method.getName())) {
                final Object xVodObj = args[0];
                Object playEventObj = args[1];
                Object extraObj = args[2];
                if (playEventObj instanceof Integer && extraObj instanceof Bundle && listener != null)
                    listener.onPlayEvent(xVodObj, (int) playEventObj, (Bundle) extraObj);
            }
            // Any other listener method is ignored and returns null.
            return null;
        }
    }

    /**
     * Receives the SDK's audio frames after the provider has copied them into
     * TCEffectAudioFrameData.
     */
    public interface VodAudioFrameListener {
        void onAudioFrameData(final TCEffectAudioFrameData audioFrameData);
    }


    public void setVodAudioFrameDataListener(VodAudioFrameListener l) {
        try {
            if (playerInstance == null) {
                Log.e("TCEffect.VodReflect", "setVodAudioFrameDataListener failed because no playerInstance");
                return ;
            }
            // A null listener is passed on to the SDK as null. Otherwise, the method reference
            // adapts it to SdkAudioFrameListener, and the provider builds the SDK-side object.
            Object adapted = l == null ? null : provider.createAudioFrameListener(l::onAudioFrameData);
            Class<?>[] param = {Class.forName(provider.getAudioFrameListenerClassName())};
            Method setListenerMethod = playerInstance.getClass().getMethod("setVodAudioFrameDataListener", param);
            setListenerMethod.invoke(playerInstance, adapted);
        } catch (Throwable e) {
            ThrowableLogger.log(e, "setVodAudioFrameDataListener: ", e, "TCEffect.VodReflect");
        }
    }

    /**
     * Only checks that the provider's player class can be loaded. A failure prints its stack trace
     * and returns false.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName(provider.getPlayerClassName());
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }
}
