package com.tencent.tcmediax.tceffectplayer.player2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;

/**
 * The view MP4 animations are drawn into. It sizes itself from videoSize, turned by the rotation
 * (the render turns the picture inside the surface), and fitted into the parent by the scale type.
 */
public class VideoTextureView extends TextureView {
    public final VideoSize videoSize = new VideoSize();
    private int videoRotation;
    private TCEffectPlayerConstant.ScaleType scaleType = TCEffectPlayerConstant.ScaleType.FIT_CENTER;

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoRotation(int degrees) {
        videoRotation = degrees;
        requestLayout();
    }

    public void setScaleType(TCEffectPlayerConstant.ScaleType scaleType) {
        this.scaleType = scaleType == null ? TCEffectPlayerConstant.ScaleType.FIT_CENTER : scaleType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = fitSize(videoSize, videoRotation, scaleType, MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size[0], size[1]);
    }

    /**
     * The size of a view showing a video of videoSize turned by rotation, in a parent of the given
     * size: FIT_CENTER takes the largest size of the video's aspect inside the parent, CENTER_CROP
     * the smallest covering it, FIT_XY (or an unknown video size) the parent's size. Example:
     * 720x1280 in 1080x1080 gives 608x1080 with FIT_CENTER and 1080x1920 with CENTER_CROP.
     */
    public static int[] fitSize(VideoSize videoSize, int rotation, TCEffectPlayerConstant.ScaleType scaleType,
                                int parentWidth, int parentHeight) {
        boolean turned = rotation % 180 != 0;
        int width = turned ? videoSize.height : videoSize.width;
        int height = turned ? videoSize.width : videoSize.height;
        if (width <= 0 || height <= 0 || parentWidth <= 0 || parentHeight <= 0
                || scaleType == TCEffectPlayerConstant.ScaleType.FIT_XY) {
            return new int[]{parentWidth, parentHeight};
        }
        float scaleX = (float) parentWidth / width;
        float scaleY = (float) parentHeight / height;
        float scale = scaleType == TCEffectPlayerConstant.ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY)
                : Math.min(scaleX, scaleY);
        return new int[]{Math.round(width * scale), Math.round(height * scale)};
    }
}
