// Stand-in for ImGui, a renderer that writes each frame's widgets as text. Typed text leaves its field in that frame; a click
// names a button's label ("n/label" under pushID(n)).
package imgui.moulberry90;

import imgui.moulberry90.type.ImString;

public class ImGui {

    private static final StringBuilder frame = new StringBuilder();
    private static boolean sameLine;
    private static int id = -1;
    private static boolean deactivatedAfterEdit;
    private static String typedField;
    private static String typedText;
    private static String clicked;

    public static void type(String field, String text) {
        typedField = field;
        typedText = text;
    }

    public static void click(String label) {
        clicked = label;
    }

    public static String endFrame() {
        String text = frame.toString();
        frame.setLength(0);
        clicked = null;
        return text;
    }

    private static void add(String widget) {
        frame.append(sameLine ? " " : frame.length() > 0 ? "\n" : "").append(widget);
        sameLine = false;
        deactivatedAfterEdit = false;
    }

    public static boolean button(String label) {
        String key = id >= 0 ? id + "/" + label : label;
        add("[" + key + "]");
        boolean pressed = key.equals(clicked);
        clicked = pressed ? null : clicked;
        return pressed;
    }

    public static boolean button(String label, float width, float height) {
        return button(label);
    }

    public static boolean imageButton(String label, int textureId, ImVec2 size) {
        return button(label);
    }

    public static boolean inputTextWithHint(String label, String hint, ImString value) {
        boolean edited = label.equals(typedField);
        if (edited) {
            String allowed = value.inputData.allowedChars;
            StringBuilder text = new StringBuilder();
            typedText.chars().filter(c -> allowed.isEmpty() || allowed.indexOf(c) >= 0).forEach(text::appendCodePoint);
            value.set(text.toString());
            typedField = null;
        }
        add(label + ": " + (value.get().isEmpty() ? "(" + hint + ")" : value.get()));
        deactivatedAfterEdit = edited;
        return edited;
    }

    public static boolean isItemDeactivatedAfterEdit() {
        // True in the edit's own frame, while ImGui waits until the field loses focus.
        return deactivatedAfterEdit;
    }

    public static void textUnformatted(String text) {
        add(text);
    }

    public static void textColored(int red, int green, int blue, int alpha, String text) {
        // The colour is ignored and only the text is written.
        add(text);
    }

    public static void sameLine() {
        sameLine = true;
    }

    public static void pushID(int pushedId) {
        // Each push replaces the single ID and popID clears it, while ImGui keeps a stack that
        // combines nested IDs.
        id = pushedId;
    }

    public static void popID() {
        id = -1;
    }

    public static void beginChild(String childId, float width, float height, boolean border) {
    }

    public static void endChild() {
    }
}
