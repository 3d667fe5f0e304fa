package com.mivorio.dev137436.app239225;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Class to reconfigure the Glide default settings.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888 (4 bytes per pixel).
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
