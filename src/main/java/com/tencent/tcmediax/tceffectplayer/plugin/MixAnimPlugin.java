package com.tencent.tcmediax.tceffectplayer.plugin;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.libtcpag.PAGFile;
import com.tencent.libtcpag.PAGLayer;
import com.tencent.libtcpag.PAGText;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.mix.LayerInfo;
import com.tencent.tcmediax.tceffectplayer.mix.MixContext;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.VideoTextureView;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;
import com.tencent.tcmediax.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The mix plugin: the editable "img"/"txt" layers of the playing animation. It reports them as
 * MixInfo, fills them from the app's IFetchResource and hands taps on them to the
 * OnResourceClickListener. A TCMP4 animation's layers come from the bound MixContext, and their
 * content is put into its file here; an MP4 animation's come from the player's parsed config, and
 * its MixRender draws their content over their areas.
 */
public class MixAnimPlugin implements IAlphaAnimPlugin {

    private static final String TAG = "TCEffect.MixPlugin";

    /** One editable layer: what the app is told, its kind and its area in animation pixels. */
    private static class Layer {
        final MixItem item;
        final boolean image;
        final RectF bounds;

        Layer(MixItem item, boolean image, RectF bounds) {
            this.item = item;
            this.image = image;
            this.bounds = bounds;
        }
    }

    private final EffectPlayer player;
    private volatile IFetchResource fetchResource;
    private volatile OnResourceClickListener clickListener;
    private volatile MixContext context;

    public MixAnimPlugin(EffectPlayer player) {
        this.player = player;
    }

    @Override
    public void setMixFetchResourceHandler(IFetchResource handler) {
        fetchResource = handler;
    }

    @Override
    public IFetchResource getMixFetchResourceHandler() {
        return fetchResource;
    }

    @Override
    public void setMixOnResourceClickListener(OnResourceClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void bindContext(MixContext context) {
        this.context = context;
    }

    @Override
    public void onDestroy() {
        context = null;
    }

    /**
     * Texts first, as TCEffectAnimInfo.MixInfo takes them; a kind without layers gives a null
     * list, and no layers at all give null.
     */
    @Override
    public TCEffectAnimInfo.MixInfo getMixInfo() {
        List<MixItem> texts = null;
        List<MixItem> images = null;
        for (Layer layer : layers()) {
            if (layer.image) {
                images = images == null ? new ArrayList<>() : images;
                images.add(layer.item);
            } else {
                texts = texts == null ? new ArrayList<>() : texts;
                texts.add(layer.item);
            }
        }
        return texts == null && images == null ? null : new TCEffectAnimInfo.MixInfo(texts, images);
    }

    /**
     * TCMP4: asks the handler for each layer's content and puts what it gives into the file. MP4
     * needs nothing here: its render asks the handler itself when the player updates resources.
     */
    @Override
    public void requestReloadResource() {
        final MixContext ctx = context;
        final IFetchResource fetcher = fetchResource;
        if (ctx == null || fetcher == null) {
            return;
        }
        for (Layer layer : layers()) {
            int index = Integer.parseInt(layer.item.id);
            if (layer.image) {
                Bitmap bitmap = fetcher.fetchImage(layer.item);
                if (bitmap != null) {
                    ctx.replaceImage(index, bitmap);
                }
            } else {
                String text = fetcher.fetchText(layer.item);
                if (text != null) {
                    ctx.replaceText(index, text);
                }
            }
        }
        Log.i(TAG, player + " requestReloadResource done for " + ctx.pagFile);
        if (ctx.imageView != null) {
            ctx.imageView.postInvalidate();
        }
    }

    /**
     * A touch over a layer is consumed; when it is the lift of a tap, the click listener gets that
     * layer. Without a listener nothing is consumed.
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        final OnResourceClickListener listener = clickListener;
        if (listener == null) {
            return false;
        }
        final MixContext ctx = context;
        View view;
        float animWidth;
        float animHeight;
        if (ctx != null) {
            view = ctx.imageView;
            animWidth = ctx.pagFile.width();
            animHeight = ctx.pagFile.height();
        } else {
            view = textureView(player.getAnimView());
            AnimJsonParser config = config();
            animWidth = config == null ? 0 : config.width;
            animHeight = config == null ? 0 : config.height;
        }
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || animWidth <= 0 || animHeight <= 0) {
            return false;
        }
        // the point in the view, 0..1 each way, turned back by the render rotation
        float u = (event.getX() - view.getLeft()) / view.getWidth();
        float v = (event.getY() - view.getTop()) / view.getHeight();
        int rotation = view.getParent() instanceof TCEffectAnimView
                ? ((TCEffectAnimView) view.getParent()).getRenderRotation() : 0;
        float x = rotation == 90 ? v : rotation == 180 ? 1 - u : rotation == 270 ? 1 - v : u;
        float y = rotation == 90 ? 1 - u : rotation == 180 ? 1 - v : rotation == 270 ? u : v;
        List<Layer> layers = layers();
        // the last layer lies on top
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer.bounds != null && layer.bounds.contains(x * animWidth, y * animHeight)) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Log.i(TAG, player + " click on " + layer.item.id);
                    listener.onClick(layer.item);
                }
                return true;
            }
        }
        return false;
    }

    private AnimJsonParser config() {
        BoxParser parser = player.getConfigParser();
        return parser == null ? null : parser.animParser;
    }

    private static View textureView(TCEffectAnimView animView) {
        for (int i = 0; animView != null && i < animView.getChildCount(); i++) {
            if (animView.getChildAt(i) instanceof VideoTextureView) {
                return animView.getChildAt(i);
            }
        }
        return null;
    }

    /** The editable layers of the current animation: the bound TCMP4 file's, else the MP4 config's. */
    private List<Layer> layers() {
        List<Layer> list = new ArrayList<>();
        final MixContext ctx = context;
        if (ctx != null) {
            PAGFile file = ctx.pagFile;
            for (int i = 0; i < file.numTexts(); i++) {
                PAGText text = file.getTextData(i);
                list.add(new Layer(new MixItem(String.valueOf(i), TCEffectPlayerConstant.TAG_TPEG,
                        text == null ? "" : text.text), false, bounds(file.getLayersByEditableIndex(i, 3))));
            }
            for (int i = 0; i < file.numImages(); i++) {
                list.add(new Layer(new MixItem(String.valueOf(i), TCEffectPlayerConstant.TAG_TPEG, ""),
                        true, bounds(file.getLayersByEditableIndex(i, 5))));
            }
            return list;
        }
        AnimJsonParser config = config();
        if (config == null) {
            return list;
        }
        // one layer per key: AnimJsonParser keeps the later of two with the same key
        for (LayerInfo layer : config.layers) {
            boolean image = "img".equals(layer.type);
            int[] f = layer.frame;
            list.add(new Layer(new MixItem(layer.key, layer.value, image ? "" : layer.text), image,
                    f == null ? null : new RectF(f[0], f[1], f[0] + f[2], f[1] + f[3])));
        }
        return list;
    }

    private static RectF bounds(PAGLayer[] layers) {
        RectF bounds = null;
        for (PAGLayer layer : layers) {
            if (bounds == null) {
                bounds = layer.getBounds();
            } else {
                bounds.union(layer.getBounds());
            }
        }
        return bounds;
    }
}
