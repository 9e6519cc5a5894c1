// Stand-in for Minecraft's I18n: the text of a key in each mod's assets/<id>/lang/en_us.json, or the key.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class class_1074 {

    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        try {
            for (URL mod : Collections.list(class_1074.class.getClassLoader().getResources("fabric.mod.json"))) {
                String lang = "/assets/" + read(mod.openStream()).get("id").getAsString() + "/lang/en_us.json";
                // Only en_us texts are read here, while Minecraft loads the selected language.
                read(class_1074.class.getResourceAsStream(lang)).entrySet().forEach(text -> TEXTS.put(text.getKey(), text.getValue().getAsString()));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static JsonObject read(InputStream json) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(json)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static String method_4662(String key, Object... args) {
        return String.format(TEXTS.getOrDefault(key, key), args);
    }
}
