// Stand-in for ImGui's editable string and the characters its field allows (all when empty).
package imgui.moulberry90.type;

public class ImString {

    public final InputData inputData = new InputData();
    private String text = "";

    public String get() {
        return text;
    }

    public void set(String text) {
        this.text = text;
    }

    public static class InputData {
        public String allowedChars = "";
    }
}
