/*
 * Glide module that makes bitmaps decode as ARGB_8888 by default and registers no extra
 * components; Glide reads these options when it builds its instance.
 */
package com.mivorio.dev540217.app748421;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Make best quality the default when decoding Bitmaps.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
