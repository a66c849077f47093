// Stand-in for Flutter's texture registry (io.flutter.*, not served): the engine side hands out real
// SurfaceTextures under increasing ids. Nothing composites them: that part is the engine's.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId;

    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++, new SurfaceTexture(0));
    }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;
        private boolean released;

        SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        public boolean isReleased() {
            return released;
        }

        public void release() {
            if (!released) {
                released = true;
                surfaceTexture.release();
            }
        }
    }
}
