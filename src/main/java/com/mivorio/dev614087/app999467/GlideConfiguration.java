package com.mivorio.dev614087.app999467;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
