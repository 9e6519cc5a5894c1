// Stand-in for ImGui's 2D vector.
package imgui.moulberry90;

public class ImVec2 {

    public ImVec2(float x, float y) {
    }
}
