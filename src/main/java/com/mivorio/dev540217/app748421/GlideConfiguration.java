package com.mivorio.dev540217.app748421;

import com.bumptech.glide.f_2;

/**
 * Sets only this one builder field; every other setting is left as it is.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Make best quality the default when decoding Bitmaps.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
