package com.mivorio.dev137436.app239225;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Class to reconfigure the Glide default settings.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888 (4 bytes per pixel).
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
