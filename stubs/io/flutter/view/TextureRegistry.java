// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.view;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        long id();

        void release();
    }
}
