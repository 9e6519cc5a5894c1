// Stand-in for Flashback's editor scene.
package com.moulberry.flashback.state;

public record EditorScene(String name) {
}
