// Stand-in for Minecraft's custom payload packet.
package net.minecraft;

public class class_2658 {

    public final String channel;

    public class_2658(String channel) {
        this.channel = channel;
    }

    public void method_53024(class_8705 handler) {
        handler.method_52780(this);
    }
}
