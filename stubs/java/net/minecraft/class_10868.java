// Stand-in for Minecraft's GL texture.
package net.minecraft;

public class class_10868 {

    private static int nextId = 1;
    private final int id = nextId++;

    public int method_68427() {
        return id;
    }
}
