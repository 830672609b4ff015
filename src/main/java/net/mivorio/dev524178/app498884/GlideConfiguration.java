package net.mivorio.dev524178.app498884;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // Prefers full 32-bit ARGB_8888 decoding for images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
