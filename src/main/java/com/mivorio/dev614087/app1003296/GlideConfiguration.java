/*
 * Configures Glide at startup to prefer ARGB_8888 decoding and registers no extra components.
 */
package com.mivorio.dev614087.app1003296;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/*
 * Specify options for Glide
 * - prefer the ARGB_8888 image format
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Trades more memory per pixel for full colour and alpha; without it Glide keeps its
        // default format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
