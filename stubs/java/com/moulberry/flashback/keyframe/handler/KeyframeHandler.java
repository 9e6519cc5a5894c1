// Stand-in for Flashback's keyframe handler.
package com.moulberry.flashback.keyframe.handler;

public interface KeyframeHandler {

    void apply(float tick);
}
