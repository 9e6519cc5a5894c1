// Stand-in for Flashback's editor UI: its info overlay.
package com.moulberry.flashback.editor.ui;

public class ReplayUI {

    public static String infoOverlay;

    public static void setInfoOverlay(String text) {
        infoOverlay = text;
    }
}
