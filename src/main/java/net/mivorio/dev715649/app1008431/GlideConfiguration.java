package net.mivorio.dev715649.app1008431;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 resolver) {
        // Sets the preferred decode format to ARGB_8888, which is full 32-bit colour with alpha.
        resolver.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
