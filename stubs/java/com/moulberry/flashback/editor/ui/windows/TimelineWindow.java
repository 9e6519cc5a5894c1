// Stand-in for Flashback's timeline window: applies the keyframes at a tick, holding a read stamp of the scene.
package com.moulberry.flashback.editor.ui.windows;

import com.moulberry.flashback.state.EditorScene;
import com.moulberry.flashback.state.EditorState;

import imgui.moulberry90.ImGui;

public class TimelineWindow {

    private static EditorState editorState;
    private static long editorSceneStamp;
    private static boolean editorSceneStampIsWrite;
    private static EditorScene editorScene;

    public static void render(EditorState state, float tick) {
        editorState = state;
        editorSceneStamp = state.acquireRead();
        editorSceneStampIsWrite = false;
        editorScene = state.getCurrentScene(editorSceneStamp);
        renderInner(tick);
        editorState.release(editorSceneStamp);
    }

    private static void renderInner(float tick) {
        editorState.applyKeyframes(applied -> ImGui.textUnformatted("Keyframes applied at tick " + applied), tick);
        ImGui.textUnformatted("Timeline of " + editorScene.name());
    }
}
