// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.engine.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.view.TextureRegistry;

/** Hands out texture entries with new ids and keeps those not yet released. */
public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();
    public final Map<Long, SurfaceTextureEntry> textures = new ConcurrentHashMap<>();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextId.getAndIncrement();
        SurfaceTextureEntry entry = new SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                textures.remove(id);
            }
        };
        textures.put(id, entry);
        return entry;
    }
}
