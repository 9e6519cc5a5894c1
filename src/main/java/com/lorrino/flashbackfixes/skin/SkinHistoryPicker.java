/*
 * Looks up a player's past skins from a web API, downloads each texture and shows the face of each
 * as a clickable thumbnail in an ImGui grid. Clicking a thumbnail saves that PNG to a cache folder
 * and registers it as a file skin override for the viewed entity. render is called every frame
 * with the field text. It starts load when a new input is committed, and load in turn starts one
 * download per URL. All state is static; the async callbacks hand their work to
 * class_310.method_1551().execute before touching it, and requestGeneration makes results from
 * lookups that were replaced or reset drop out.
 */
package com.lorrino.flashbackfixes.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.moulberry.flashback.FilePlayerSkin;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.state.EditorState;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.ImVec2;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1074;
import net.minecraft.class_10868;
import net.minecraft.class_1297;
import net.minecraft.class_310;

public final class SkinHistoryPicker {

    private static final String API_BASE = "https://skins-api.example/player/";
    /**
     * Accepts three forms: a 1 to 16 character name, a 32 digit hex UUID without dashes, or a
     * dashed 8-4-4-4-12 UUID.
     */
    private static final Pattern INPUT_PATTERN = Pattern.compile("(?:[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");

    /**
     * Shared by lookups and downloads. Redirect.NORMAL follows redirects except from https to
     * http.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * List order is grid order. Each entry may own a texture, which closeSkins must close before
     * the list is cleared.
     */
    private static final List<SkinEntry> skins = new ArrayList<>();

    /**
     * Holds the input of the latest load. render compares it case-insensitively with the field, so
     * "notch" and "Notch" count as the same lookup.
     */
    private static String lookupInput = "";
    private static String errorMessage = "";
    private static boolean loading = false;
    // Incremented per lookup so results from outdated requests are discarded
    private static int requestGeneration = 0;

    private SkinHistoryPicker() {
    }

    /**
     * Increasing the generation makes any lookup or download still in flight drop its result when
     * it completes.
     */
    public static void reset() {
        requestGeneration++;
        loading = false;
        lookupInput = "";
        errorMessage = "";
        closeSkins();
    }

    public static void render(String rawInput, boolean inputFinishedEditing, class_1297 viewedEntity, EditorState editorState) {
        String input = rawInput.trim();
        boolean validInput = INPUT_PATTERN.matcher(input).matches();

        // A lookup starts only when the field is committed, and not again for the input already
        // looked up, so confirming "Notch" twice sends one request.
        if (inputFinishedEditing && validInput && !input.equalsIgnoreCase(lookupInput)) {
            load(input);
        }

        // When the field is unchanged or invalid (for example empty), this shows the outcome of
        // the last lookup. Loading is shown first, then an error, then the grid, so an error from
        // apply hides the grid until Retry.
        if (!validInput || input.equalsIgnoreCase(lookupInput)) {
            if (loading) {
                ImGui.textUnformatted(class_1074.method_4662("flashback_fixes.loading_skin_history"));
            } else if (!errorMessage.isEmpty()) {
                ImGui.textColored(255, 100, 100, 255, errorMessage);
                if (ImGui.button(class_1074.method_4662("flashback_fixes.retry_skin_history"))) {
                    load(input);
                }
            } else if (!skins.isEmpty()) {
                renderGrid(viewedEntity, editorState);
            }
            return;
        }

        // The input is valid and new but not yet committed, so browsing is offered as an explicit
        // button.
        if (ImGui.button(class_1074.method_4662("flashback_fixes.browse_skin_history"))) {
            load(input);
        }
    }

    private static void load(String input) {
        // This number is captured for the callbacks below. Any later load or reset makes it differ
        // from requestGeneration.
        int generation = ++requestGeneration;
        loading = true;
        lookupInput = input;
        errorMessage = "";
        closeSkins();

        String encodedInput = URLEncoder.encode(input, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(API_BASE + encodedInput))
            .timeout(Duration.ofSeconds(15))
            .header("Accept", "application/json")
            .header("User-Agent", "Flashback-Fixes/0.1.2")
            .GET()
            .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // A non-2xx status is turned into a failure, so whenComplete sees a throwable. A
                // JSON error thrown by parseHistory arrives the same way.
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    return parseHistory(response.body());
                }
                throw new CompletionException(new IOException("Skin history service returned " + response.statusCode()));
            })
            .whenComplete((urls, throwable) -> class_310.method_1551().execute(() -> {
                // The result of a lookup that was superseded is ignored, leaving the newer
                // lookup's state untouched.
                if (generation != requestGeneration) {
                    return;
                }
                loading = false;
                if (throwable != null) {
                    errorMessage = class_1074.method_4662("flashback_fixes.skin_history_failed");
                    return;
                }
                // An empty list covers success false, no skin object, and a history with no
                // accepted URL.
                if (urls.isEmpty()) {
                    errorMessage = class_1074.method_4662("flashback_fixes.no_skin_history");
                    return;
                }

                // Each entry is shown as a "..." placeholder until its download completes and its
                // texture is set.
                for (String url : urls) {
                    SkinEntry entry = new SkinEntry(url);
                    skins.add(entry);
                    download(entry, generation);
                }
            }));
    }

    /**
     * Expects {success: true, skin: {history: [...], active: "..."}}. The LinkedHashSet drops
     * duplicates but keeps their first position. The active URL goes first only if it is not
     * already in the history: history [A, B, A] with active C gives [C, A, B], while active B
     * gives [A, B].
     */
    private static List<String> parseHistory(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("success") || !root.get("success").getAsBoolean()) {
            return List.of();
        }

        // Gson returns null here when "skin" is absent.
        JsonObject skin = root.getAsJsonObject("skin");
        if (skin == null) {
            return List.of();
        }

        Set<String> urls = new LinkedHashSet<>();
        JsonArray history = skin.getAsJsonArray("history");
        if (history != null) {
            for (JsonElement element : history) {
                String url = normalizeTextureUrl(element.getAsString());
                if (url != null) {
                    urls.add(url);
                }
            }
        }

        String active = skin.has("active") ? normalizeTextureUrl(skin.get("active").getAsString()) : null;
        if (active != null && !urls.contains(active)) {
            List<String> withActiveFirst = new ArrayList<>();
            withActiveFirst.add(active);
            withActiveFirst.addAll(urls);
            return withActiveFirst;
        }

        return List.copyOf(urls);
    }

    // Accepts only Minecraft texture URLs and rewrites them to plain https without query or fragment
    private static String normalizeTextureUrl(String rawUrl) {
        try {
            URI uri = URI.create(rawUrl);
            if (!"textures.minecraft.net".equalsIgnoreCase(uri.getHost())) {
                return null;
            }
            return new URI("https", null, uri.getHost(), -1, uri.getPath(), null, null).toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void download(SkinEntry entry, int generation) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(entry.url))
            .timeout(Duration.ofSeconds(15))
            .header("Accept", "image/png")
            .header("User-Agent", "Flashback-Fixes/0.1.2")
            .GET()
            .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
            .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                // A stale generation, a transport error or a non-2xx status leaves the entry as a
                // placeholder with no message.
                if (generation != requestGeneration || throwable != null || response.statusCode() < 200 || response.statusCode() >= 300) {
                    return;
                }
                try {
                    // An image that fails to decode or turn into a thumbnail is ignored, so its
                    // entry stays "..." and cannot be applied.
                    entry.load(response.body());
                } catch (Exception ignored) {
                }
            }));
    }

    private static void renderGrid(class_1297 viewedEntity, EditorState editorState) {
        ImGui.textUnformatted(class_1074.method_4662("flashback_fixes.skins_count", skins.size()));
        // The 320 by 148 bordered child holds the grid and scrolls when there are more rows than
        // fit.
        ImGui.beginChild("##FlashbackFixesSkinHistory", 320f, 148f, true);

        for (int index = 0; index < skins.size(); index++) {
            SkinEntry entry = skins.get(index);
            // Every button uses the same label, so pushing the index keeps their ImGui ids
            // distinct.
            ImGui.pushID(index);

            if (entry.texture != null) {
                int textureId = ((class_10868) entry.texture.method_68004()).method_68427();
                if (ImGui.imageButton("##Skin", textureId, new ImVec2(32, 32))) {
                    apply(entry, index, viewedEntity, editorState);
                }
            } else {
                ImGui.button("...", 32, 32);
            }

            ImGui.popID();
            // Eight per row: sameLine is skipped after every eighth button and after the last one.
            // Ten skins give a row of eight, then a row of two.
            if ((index + 1) % 8 != 0 && index + 1 < skins.size()) {
                ImGui.sameLine();
            }
        }

        ImGui.endChild();
    }

    private static void apply(SkinEntry entry, int index, class_1297 viewedEntity, EditorState editorState) {
        // pngBytes is set only once a download has produced a thumbnail, so a pending or failed
        // entry does nothing when clicked.
        if (entry.pngBytes == null) {
            return;
        }

        try {
            Path cacheDirectory = FabricLoader.getInstance().getGameDir().resolve("flashback_fixes").resolve("skin_history");
            Files.createDirectories(cacheDirectory);
            // The file is named after the lowercased last segment of the URL. Applying the same
            // skin again overwrites the same file.
            Path skinPath = cacheDirectory.resolve(entry.textureHash + ".png");
            Files.write(skinPath, entry.pngBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Both maps are keyed by viewedEntity.method_5667(). Any skinOverride entry for that
            // key is removed before the file override is stored.
            editorState.skinOverride.remove(viewedEntity.method_5667());
            editorState.skinOverrideFromFile.put(viewedEntity.method_5667(), new FilePlayerSkin(skinPath.toString()));
            editorState.markDirty();
            // index + 1 gives a 1-based position in the message, so the first thumbnail reads as
            // 1.
            ReplayUI.setInfoOverlay(class_1074.method_4662("flashback_fixes.applied_historical_skin", index + 1, lookupInput));
        } catch (IOException exception) {
            errorMessage = class_1074.method_4662("flashback_fixes.skin_save_failed");
        }
    }

    private static void closeSkins() {
        for (SkinEntry skin : skins) {
            // Only the textures are closed; the byte arrays are left to be collected once the list
            // is cleared.
            skin.close();
        }
        skins.clear();
    }

    private static final class SkinEntry {
        private final String url;
        private final String textureHash;
        private byte[] pngBytes;
        private class_1043 texture;

        private SkinEntry(String url) {
            this.url = url;
            // Keeps the text after the last slash, lowercased. For example, .../texture/ABC123
            // gives abc123.
            this.textureHash = url.substring(url.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        }

        private void load(byte[] bytes) throws IOException {
            class_1011 source = class_1011.method_49277(bytes);
            try {
                class_1011 thumbnail = createHeadThumbnail(source);
                // Both fields are set only after the thumbnail has been built, so a failed decode
                // leaves the entry with neither.
                this.pngBytes = bytes;
                this.texture = new class_1043(() -> "Flashback skin history head", thumbnail);
            } finally {
                // The decoded source is closed whether or not building the thumbnail throws. Only
                // the thumbnail is kept, inside the texture.
                source.close();
            }
        }

        private void close() {
            if (texture != null) {
                texture.close();
                texture = null;
            }
        }
    }

    // Builds a 16x16 image of the skin's face (8x8 scaled by 2) with the hat layer blended on top
    private static class_1011 createHeadThumbnail(class_1011 source) {
        class_1011 thumbnail = new class_1011(16, 16, false);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int base = source.method_61940(8 + x, 8 + y);
                int overlay = source.method_61940(40 + x, 8 + y);
                int color = blend(base, overlay);
                thumbnail.method_61941(x * 2, y * 2, color);
                thumbnail.method_61941(x * 2 + 1, y * 2, color);
                thumbnail.method_61941(x * 2, y * 2 + 1, color);
                thumbnail.method_61941(x * 2 + 1, y * 2 + 1, color);
            }
        }
        return thumbnail;
    }

    private static int blend(int base, int overlay) {
        // Alpha is taken from the top byte, and >>> keeps it in 0 to 255 even when the sign bit is
        // set.
        int overlayAlpha = overlay >>> 24;
        if (overlayAlpha == 0) {
            return base;
        }
        if (overlayAlpha == 255) {
            return overlay;
        }

        // For example, with overlay alpha 128 over base alpha 255: inverseAlpha is 127 and alpha
        // is 128 + 127 = 255. A channel of 200 over 100 gives (25600 + 12700) / 255 = 150.
        int inverseAlpha = 255 - overlayAlpha;
        int alpha = Math.min(255, overlayAlpha + ((base >>> 24) * inverseAlpha / 255));
        int red = (((overlay >> 16) & 255) * overlayAlpha + ((base >> 16) & 255) * inverseAlpha) / 255;
        int green = (((overlay >> 8) & 255) * overlayAlpha + ((base >> 8) & 255) * inverseAlpha) / 255;
        int blue = ((overlay & 255) * overlayAlpha + (base & 255) * inverseAlpha) / 255;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
