// Stand-in for Flashback's editor state: skin overrides, and the scene behind a StampedLock (not reentrant).
package com.moulberry.flashback.state;

import com.mojang.authlib.GameProfile;
import com.moulberry.flashback.FilePlayerSkin;
import com.moulberry.flashback.keyframe.handler.KeyframeHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.StampedLock;

public class EditorState {

    public final Map<UUID, GameProfile> skinOverride = new HashMap<>();
    public final Map<UUID, FilePlayerSkin> skinOverrideFromFile = new HashMap<>();
    public boolean dirty;
    private final StampedLock lock = new StampedLock();
    private final EditorScene scene = new EditorScene("Scene 1");

    public void markDirty() {
        dirty = true;
    }

    public long acquireRead() {
        return lock.readLock();
    }

    public void release(long stamp) {
        lock.unlock(stamp);
    }

    public EditorScene getCurrentScene(long stamp) {
        if (!lock.validate(stamp)) {
            throw new IllegalStateException("Stale scene stamp");
        }
        return scene;
    }

    public void applyKeyframes(KeyframeHandler handler, float tick) {
        long stamp = lock.writeLock();
        handler.apply(tick);
        lock.unlockWrite(stamp);
    }
}
