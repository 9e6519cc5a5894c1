// Stand-in for Minecraft's entity.
package net.minecraft;

import java.util.UUID;

public record class_1297(UUID method_5667) {
}
