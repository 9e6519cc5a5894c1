// Stand-in for Flashback's ImGui helpers.
package com.moulberry.flashback.editor.ui;

import imgui.moulberry90.type.ImString;

public class ImGuiHelper {

    public static String getString(ImString string) {
        return string.get();
    }
}
