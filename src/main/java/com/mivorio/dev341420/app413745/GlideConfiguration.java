package com.mivorio.dev341420.app413745;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // Asks for ARGB_8888 decoding, full colour with alpha, where possible.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
