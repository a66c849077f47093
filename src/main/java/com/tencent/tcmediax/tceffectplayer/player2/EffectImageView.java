package com.tencent.tcmediax.tceffectplayer.player2;

import android.content.Context;

import com.tencent.libtcpag.PAGImageView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;

/**
 * The view of TCMP4 animations. It sizes itself as VideoTextureView does: from videoSize, turned
 * by the rotation, fitted into the parent by the scale type (null counts as FIT_CENTER).
 */
public class EffectImageView extends PAGImageView {
    public final VideoSize videoSize = new VideoSize();
    private int videoRotation;
    private TCEffectPlayerConstant.ScaleType scaleType = TCEffectPlayerConstant.ScaleType.FIT_CENTER;

    public EffectImageView(Context context) {
        super(context);
    }

    public void setVideoRotation(int degrees) {
        videoRotation = degrees;
        requestLayout();
    }

    public void setScaleType(TCEffectPlayerConstant.ScaleType scaleType) {
        this.scaleType = scaleType == null ? TCEffectPlayerConstant.ScaleType.FIT_CENTER : scaleType;
        requestLayout();
    }

    /** The same rule as VideoTextureView. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = VideoTextureView.fitSize(videoSize, videoRotation, scaleType,
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size[0], size[1]);
    }
}
