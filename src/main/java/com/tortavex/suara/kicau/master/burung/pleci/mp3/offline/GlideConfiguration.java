package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that sets the preferred image decode format.
 */
public class GlideConfiguration implements a {

    /**
     * Only this one builder field is set here.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
