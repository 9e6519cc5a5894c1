// Stand-in for Minecraft's client packet listener.
package net.minecraft;

public interface class_8705 {

    void method_52780(class_2658 packet);
}
