// Stand-in for Minecraft's client in Flashback's editor, the user's screen, mouse and keyboard: runs a frame for each command
// read, one a line, and prints it with the viewed player's skin.
package net.minecraft;

import com.mojang.authlib.GameProfileRepository;
import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.editor.ui.windows.SelectedEntityPopup;
import com.moulberry.flashback.editor.ui.windows.TimelineWindow;
import com.moulberry.flashback.state.EditorState;

import imgui.moulberry90.ImGui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 implements class_8705 {

    private static final class_310 INSTANCE = new class_310();
    private static final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private static final class_1297 player = new class_1297(UUID.randomUUID());
    private static final EditorState editorState = new EditorState();
    private static boolean popupOpen;

    private final Services services = new Services(new GameProfileRepository());

    public record Services(GameProfileRepository comp_839) {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public Services method_73361() {
        return services;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // Minecraft and Flashback load these at start
        Class<?>[] loadedAtStart = {class_2658.class, SelectedEntityPopup.class, TimelineWindow.class};
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.split(" ")[0];
            String argument = line.substring(command.length()).trim();
            switch (command) {
                case "open" -> {
                    SelectedEntityPopup.open(player, editorState);
                    popupOpen = true;
                }
                case "type" -> ImGui.type("##ChangeSkin", argument);
                case "click" -> ImGui.click(argument);
                case "head" -> ImGui.click((Integer.parseInt(argument) - 1) + "/##Skin");
                // Runs frames while the loading ellipsis shows, at most 10 seconds
                case "frames" -> {
                    for (int frame = 0; frame < 200 && frame().contains("..."); frame++) {
                        Thread.sleep(50);
                    }
                }
                case "timeline" -> TimelineWindow.render(editorState, Float.parseFloat(argument));
                case "replay" -> Flashback.inReplay = argument.equals("on");
                case "payload" -> {
                    try {
                        new class_2658(argument).method_53024(INSTANCE);
                    } catch (RuntimeException exception) {
                        System.out.println("Lost connection: " + exception);
                    }
                }
                default -> {
                }
            }
            System.out.println(frame());
        }
    }

    private static String frame() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (popupOpen) {
            SelectedEntityPopup.render(player, editorState);
        }
        if (ReplayUI.infoOverlay != null) {
            ImGui.textUnformatted(ReplayUI.infoOverlay);
        }
        return ImGui.endFrame() + "\nskin: " + editorState.skinOverride.get(player.method_5667()) + ", from file: "
            + editorState.skinOverrideFromFile.get(player.method_5667()) + ", editor dirty: " + editorState.dirty;
    }

    public void method_52780(class_2658 packet) {
        if (!packet.channel.startsWith("minecraft:")) {
            throw new IllegalStateException("No handler for custom payload " + packet.channel);
        }
        System.out.println("Handled custom payload " + packet.channel);
    }
}
