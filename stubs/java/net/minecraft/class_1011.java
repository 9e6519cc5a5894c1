// Stand-in for Minecraft's native image: ARGB pixels read from a PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class class_1011 {

    private final BufferedImage image;

    public class_1011(int width, int height, boolean useStb) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_49277(byte[] png) throws IOException {
        // Undecodable bytes leave a null image here, while Minecraft's read throws IOException
        // instead.
        return new class_1011(ImageIO.read(new ByteArrayInputStream(png)));
    }

    public int method_61940(int x, int y) {
        return image.getRGB(x, y);
    }

    public void method_61941(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    public void close() {
        image.flush();
    }
}
