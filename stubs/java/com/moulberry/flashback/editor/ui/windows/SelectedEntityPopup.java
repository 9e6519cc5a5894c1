// Stand-in for Flashback's Selected Entity popup: a name tag field, and a field that applies the skin of a player's UUID.
package com.moulberry.flashback.editor.ui.windows;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.moulberry.flashback.editor.ui.ImGuiHelper;
import com.moulberry.flashback.state.EditorState;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.type.ImString;

import java.util.UUID;

import net.minecraft.class_1074;
import net.minecraft.class_1297;

public class SelectedEntityPopup {

    private static final ImString nameTagInput = new ImString();
    private static ImString changeSkinInput;
    private static String error = "";

    static {
        changeSkinInput = new ImString();
        changeSkinInput.inputData.allowedChars = "0123456789abcdefABCDEF-";
    }

    public static void open(class_1297 entity, EditorState editorState) {
    }

    public static void render(class_1297 entity, EditorState editorState) {
        ImGui.inputTextWithHint("##NameTag", "Name tag", nameTagInput);
        ImGui.textUnformatted(class_1074.method_4662("flashback.change_skin_and_cape"));
        ImGui.inputTextWithHint("##ChangeSkin", "e.g. d0e05de7-6067-454d-beae-c6d19d886191", changeSkinInput);
        if (ImGui.button(class_1074.method_4662("flashback.apply_skin_from_uuid"))) {
            error = "";
            try {
                UUID uuid = UUID.fromString(ImGuiHelper.getString(changeSkinInput));
                ProfileResult result = new MinecraftSessionService().fetchProfile(uuid, true);
                if (result == null) {
                    error = "No profile found";
                } else {
                    editorState.skinOverride.put(entity.method_5667(), result.profile());
                    editorState.skinOverrideFromFile.remove(entity.method_5667());
                }
            } catch (IllegalArgumentException exception) {
                error = "Invalid UUID";
            }
        }
        if (!error.isEmpty()) {
            ImGui.textColored(255, 100, 100, 255, error);
        }
    }
}
