package com.jallevo.sarawakclub;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Empty {@link AppGlideModule} annotated with {@link GlideModule} so that Glide's annotation
 * processor generates the GlideApp API for this application.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
