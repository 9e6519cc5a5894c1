/*
 * Lets the skin field of SelectedEntityPopup accept a player name as well as a UUID, and adds the
 * skin history picker under that field. The <clinit> hook widens the characters the field accepts.
 * In render, the UUID.fromString redirect lets a valid name through by returning a placeholder,
 * and the fetchProfile redirect later reads the field again and resolves a name to an id through
 * findProfileByName before calling the session service. Opening the popup resets the picker, and
 * render draws it right after the field. The labels and hint are switched to this mod's text.
 */
package com.lorrino.flashbackfixes.mixin;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.response.NameAndId;
import com.moulberry.flashback.editor.ui.ImGuiHelper;
import com.moulberry.flashback.editor.ui.windows.SelectedEntityPopup;
import com.moulberry.flashback.state.EditorState;
import com.lorrino.flashbackfixes.skin.SkinHistoryPicker;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.type.ImString;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SelectedEntityPopup.class)
public class MixinSelectedEntityPopup {

    @Shadow
    private static ImString changeSkinInput;

    /**
     * Up to 16 letters, digits or underscores, with no other characters. A dashed UUID never
     * matches because of its dashes, so the two redirects below send it down the UUID path.
     */
    @Unique
    private static final Pattern flashbackFixes$USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{1,16}");

    // Returned in place of a parsed UUID when the input is a username; resolved later in fetchProfile
    @Unique
    private static final UUID flashbackFixes$USERNAME_PLACEHOLDER = new UUID(0, 0);

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void flashbackFixes$allowUsernames(CallbackInfo ci) {
        // Runs at the tail of <clinit>, after changeSkinInput exists. The uppercase letters and
        // underscore are for names, and the dash is for the UUID form.
        changeSkinInput.inputData.allowedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";
    }

    @Inject(method = "open", at = @At("TAIL"))
    private static void flashbackFixes$resetSkinHistory(class_1297 entity, EditorState state, CallbackInfo ci) {
        // Clears any history and pending lookup left by the entity the popup showed before.
        SkinHistoryPicker.reset();
    }

    /**
     * ordinal = 1 targets the second inputTextWithHint call in render. Shifting AFTER it makes
     * ImGui.isItemDeactivatedAfterEdit refer to that field as the last item drawn.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Limgui/moulberry90/ImGui;inputTextWithHint(Ljava/lang/String;Ljava/lang/String;Limgui/moulberry90/type/ImString;)Z", ordinal = 1, shift = At.Shift.AFTER))
    private static void flashbackFixes$renderSkinHistory(class_1297 viewedEntity, EditorState editorState, CallbackInfo ci) {
        SkinHistoryPicker.render(ImGuiHelper.getString(changeSkinInput), ImGui.isItemDeactivatedAfterEdit(), viewedEntity, editorState);
    }

    @ModifyConstant(method = "render", constant = @Constant(stringValue = "flashback.change_skin_and_cape"))
    private static String flashbackFixes$changeSkinLabel(String original) {
        return "flashback_fixes.change_skin_and_cape";
    }

    @ModifyConstant(method = "render", constant = @Constant(stringValue = "e.g. d0e05de7-6067-454d-beae-c6d19d886191"))
    private static String flashbackFixes$changeSkinHint(String original) {
        return "e.g. Notch or UUID";
    }

    @ModifyConstant(method = "render", constant = @Constant(stringValue = "flashback.apply_skin_from_uuid"))
    private static String flashbackFixes$applySkinLabel(String original) {
        return "flashback_fixes.apply_current_skin";
    }

    /**
     * A parsable UUID is returned unchanged. "Notch" makes fromString throw but matches the name
     * pattern, so the placeholder is returned. Any other text rethrows the same
     * IllegalArgumentException.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Ljava/util/UUID;fromString(Ljava/lang/String;)Ljava/util/UUID;"))
    private static UUID flashbackFixes$parseUuidOrUsername(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            if (flashbackFixes$USERNAME_PATTERN.matcher(value).matches()) {
                return flashbackFixes$USERNAME_PLACEHOLDER;
            }
            throw exception;
        }
    }

    /**
     * The uuid argument may be the placeholder, which holds no name, so the field text is read
     * again here. For a name that findProfileByName cannot resolve, this returns null without
     * calling the session service. For a UUID input the argument is passed through unchanged.
     */
    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/authlib/minecraft/MinecraftSessionService;fetchProfile(Ljava/util/UUID;Z)Lcom/mojang/authlib/yggdrasil/ProfileResult;"))
    private static ProfileResult flashbackFixes$fetchProfile(MinecraftSessionService sessionService, UUID uuid, boolean requireSecure) {
        String input = ImGuiHelper.getString(changeSkinInput);
        if (flashbackFixes$USERNAME_PATTERN.matcher(input).matches()) {
            Optional<NameAndId> profile = class_310.method_1551().method_73361().comp_839().findProfileByName(input);
            if (profile.isEmpty()) {
                return null;
            }
            uuid = profile.get().id();
        }

        return sessionService.fetchProfile(uuid, requireSecure);
    }
}
