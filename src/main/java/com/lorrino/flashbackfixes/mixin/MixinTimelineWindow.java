/*
 * Wraps the applyKeyframes call inside TimelineWindow.renderInner so that the scene stamp
 * renderInner holds on editorState is given up for the duration of the call. A new stamp is taken
 * afterwards, and the three shadowed statics are brought back into step with it. This way the rest
 * of renderInner keeps working with a stamp that is still held and a scene looked up under that
 * stamp.
 */
package com.lorrino.flashbackfixes.mixin;

import com.moulberry.flashback.editor.ui.windows.TimelineWindow;
import com.moulberry.flashback.keyframe.handler.KeyframeHandler;
import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(TimelineWindow.class)
public class MixinTimelineWindow {

    @Shadow
    private static EditorState editorState;

    @Shadow
    private static long editorSceneStamp;

    @Shadow
    private static boolean editorSceneStampIsWrite;

    @Shadow
    private static EditorScene editorScene;

    // Release the held scene stamp while keyframes are applied, then reacquire a read stamp
    @Redirect(method = "renderInner", at = @At(value = "INVOKE", target = "Lcom/moulberry/flashback/state/EditorState;applyKeyframes(Lcom/moulberry/flashback/keyframe/handler/KeyframeHandler;F)V"))
    private static void flashbackFixes$applyKeyframesWithoutDeadlock(EditorState state, KeyframeHandler keyframeHandler, float timeInTicks) {
        editorState.release(editorSceneStamp);
        state.applyKeyframes(keyframeHandler, timeInTicks);
        editorSceneStamp = editorState.acquireRead();
        // acquireRead yields a read stamp whatever kind of stamp was released, so the flag is
        // cleared to match.
        editorSceneStampIsWrite = false;
        // The scene is looked up again under the new stamp rather than reusing the reference
        // obtained under the released one.
        editorScene = editorState.getCurrentScene(editorSceneStamp);
    }
}
