// Stand-in for Minecraft's dynamic texture.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {

    private final class_1011 image;
    private final class_10868 texture = new class_10868();

    public class_1043(Supplier<String> label, class_1011 image) {
        this.image = image;
    }

    public class_10868 method_68004() {
        return texture;
    }

    public void close() {
        image.close();
    }
}
