// Stand-in for Flashback's player skin read from a PNG file.
package com.moulberry.flashback;

public record FilePlayerSkin(String path) {
}
