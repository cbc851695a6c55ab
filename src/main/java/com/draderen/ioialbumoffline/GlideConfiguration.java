package com.draderen.ioialbumoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps full colour depth and alpha at higher memory cost.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
