/*
 * Registers a Glide model loader that lets plain String models load as InputStreams with a
 * User-Agent header attached. The Factory asks Glide's MultiModelLoaderFactory for the GlideUrl
 * loader and wraps it. BaseGlideUrlLoader then turns each string and the headers from getHeaders
 * into a GlideUrl and hands it to that wrapped loader.
 */
package com.minenix.balado.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The annotation lets Glide's annotation processor discover this module.
 */
@GlideModule
public class BaladoGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, @NonNull Glide glide, Registry registry) {
        // append places this loader after the ones Glide already registers for String to
        // InputStream.
        registry.append(String.class, InputStream.class, new HeaderedLoader.Factory());
    }

    private static class HeaderedLoader extends BaseGlideUrlLoader<String> {

        HeaderedLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
            super(urlLoader);
        }

        @Override
        protected String getUrl(String model, int width, int height, Options options) {
            // The string is used as the URL unchanged; the requested width and height do not
            // affect it.
            return model;
        }

        @Override
        protected Headers getHeaders(String model, int width, int height, Options options) {
            LazyHeaders.Builder builder = new LazyHeaders.Builder();
            // Every request built by this loader carries the User-Agent value set here.
            builder.addHeader("User-Agent", "");
            return builder.build();
        }

        @Override
        public boolean handles(@NonNull String model) {
            // Claims every String model, including strings that are not URLs.
            return true;
        }

        static class Factory implements ModelLoaderFactory<String, InputStream> {

            @Override
            public ModelLoader<String, InputStream> build(
                    @NonNull MultiModelLoaderFactory multiFactory
            ) {
                // Reuses whatever loader Glide has registered for GlideUrl, so this class only
                // supplies the URL and headers.
                ModelLoader<GlideUrl, InputStream> modelLoader = multiFactory.build(
                        GlideUrl.class,
                        InputStream.class
                );
                return new HeaderedLoader(modelLoader);
            }

            @Override
            public void teardown() {
                // Do nothing.
            }

        }
    }

}
