package com.tencent.tcmediax.tceffectplayer.manager;

import com.tencent.tcmediax.tceffectplayer.mix.MixContext;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.plugin.IAlphaAnimPlugin;
import com.tencent.tcmediax.tceffectplayer.plugin.MixAnimPlugin;
import com.tencent.tcmediax.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugins of one player. The mix plugin is created here, so {@link #plugin} is never null.
 */
public class AnimPluginManager {

    private static final String TAG = "TCEffect.AnimPM";

    public final EffectPlayer player;
    public final IAlphaAnimPlugin plugin;
    public final List<IAlphaAnimPlugin> plugins = new CopyOnWriteArrayList<>();

    public AnimPluginManager(EffectPlayer player) {
        this.player = player;
        plugin = new MixAnimPlugin(player);
        plugins.add(plugin);
    }

    /**
     * True while the player has plugins to serve; resource updates are skipped otherwise.
     */
    public boolean isReady() {
        return !plugins.isEmpty();
    }

    /**
     * Hands the loaded TCMP4 file and its view to the plugins.
     */
    public void bindContext(MixContext context) {
        Log.i(TAG, player + " bindContext " + context);
        for (IAlphaAnimPlugin p : plugins) {
            p.bindContext(context);
        }
    }
}
