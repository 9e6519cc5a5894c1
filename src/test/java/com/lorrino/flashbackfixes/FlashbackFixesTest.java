/*
 * Launches host.Main in a fresh JVM before each test, drives it through text commands and asserts
 * on the frames it prints. The child JVM gets this JVM's options and class path. Its skins server
 * and game folder point into a new temporary folder, and stop() kills the child afterwards. Tests
 * reach the child only through send() and history(). send() writes a command and returns the
 * output up to the end of the resulting frame. history() writes the files the server answers with.
 * Those files can change mid-test, because the server reads them on each request.
 */
package com.lorrino.flashbackfixes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Runs the stand-in client with surefire's JVM options, on a skins server of the test's own data
class FlashbackFixesTest {

    /**
     * The frame text of a loaded two-skin history: a count line, then two head buttons pushed with
     * IDs 0 and 1 and placed on one line.
     */
    private static final String GRID = "2 skins\n[0/##Skin] [1/##Skin]\n";

    @TempDir
    Path data;
    private Process client;
    private BufferedReader output;

    @BeforeEach
    void start() throws IOException {
        List<String> command = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add(0, System.getProperty("java.home") + "/bin/java");
        // skins.data makes the host's HTTPS server answer from the temp folder. fabric.gameDir
        // puts the game folder, where skins are saved, at data/game.
        command.addAll(List.of("-Dskins.data=" + data, "-Dfabric.gameDir=" + data.resolve("game"), "-cp", System.getProperty("java.class.path"), "host.Main"));
        // Stack traces go to stderr, so merging it lets send() return them and keeps a full error
        // pipe from blocking the client.
        client = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(client.getInputStream()));
    }

    @AfterEach
    void stop() throws InterruptedException {
        client.destroy();
        client.waitFor();
    }

    // Sends a command and returns what the client printed up to the end of its frame
    private String send(String command) throws IOException {
        client.getOutputStream().write((command + "\n").getBytes());
        client.getOutputStream().flush();
        String printed = "";
        // Each command prints one frame ending with its skin: line, so reading through that line
        // (which is kept) leaves the reader in step with the commands. If the client dies,
        // readLine gives null and the loop throws NullPointerException.
        for (String line = ""; !line.startsWith("skin: "); printed += line + "\n") {
            line = output.readLine();
        }
        return printed;
    }

    // A player's history of texture URLs ("t:<hash>"), each served as a blank skin
    private void history(String player, String skin) throws IOException {
        Files.createDirectories(data.resolve("texture"));
        // The t: shorthand becomes a textures.minecraft.net URL, so t:aa is answered from
        // texture/aa. The server uses only the path, so a ?v= query changes nothing.
        Files.writeString(Files.createDirectories(data.resolve("player")).resolve(player), "{\"success\": true, \"skin\": " + skin.replace("t:", "http://textures.minecraft.net/texture/") + "}");
        for (String hash : List.of("aa", "bb", "cc")) {
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", data.resolve("texture/" + hash).toFile());
        }
    }

    @Test
    void failingPayloadIsSkippedOnlyInReplay() throws IOException {
        send("replay on");
        String replay = "";
        for (int payload = 0; payload < 9; payload++) {
            replay += send("payload mymod:sync");
        }
        assertEquals(9, replay.split("Skipped custom payload that failed while handling Flashback replay\njava.lang.IllegalStateException").length);
        assertTrue(send("payload minecraft:brand").contains("Handled custom payload"));
        send("replay off");
        // Outside a replay the exception leaves the handler, and class_310's catch prints it as a
        // lost connection.
        assertTrue(send("payload mymod:sync").contains("Lost connection: java.lang.IllegalStateException: No handler for custom payload mymod:sync"));
        assertTrue(send("payload minecraft:brand").contains("Handled custom payload"));
    }

    @Test
    void changesSkinByUsernameOrUuid() throws IOException {
        assertTrue(send("open").contains("Change skin and cape (username or UUID)\n##ChangeSkin: (e.g. Notch or UUID)\n[Apply current skin]"));
        // The stub's filter allows only hex digits and dashes, under which jeb_ would become eb,
        // so this lookup passing shows the field accepts names here.
        send("type jeb_");
        assertTrue(send("click Apply current skin").contains("skin: GameProfile[id=853c80ef-3c37-49fd-aa49-938b674adae6, name=jeb_]"));
        send("type 069a79f4-44e9-4726-a5be-fca90e38aaf5");
        String notch = "skin: GameProfile[id=069a79f4-44e9-4726-a5be-fca90e38aaf5, name=Notch]";
        assertTrue(send("click Apply current skin").contains(notch));
        send("type Nobody123");
        assertTrue(send("click Apply current skin").contains("No profile found\n" + notch));
        send("type abc-def");
        assertTrue(send("click Apply current skin").contains("Invalid UUID"));
    }

    @Test
    void browsesSkinHistory() throws IOException {
        history("Notch", "{\"history\": [\"t:aa\", \"t:bb\"]}");
        send("open");
        assertTrue(send("type Notch").contains("Notch\nLoading skin history...\n"));
        assertTrue(send("frames").contains(GRID));
        assertTrue(send("open").contains("Notch\n[Browse skin history]\n[Apply current skin]\nskin"));
        send("click Browse skin history");
        assertTrue(send("frames").contains(GRID));
        send("type Herobrine");
        // Herobrine has no player file yet, so the server answers 404.
        assertTrue(send("frames").contains("Could not load the skin history\n[Retry]"));
        history("Herobrine", "{\"history\": [\"t:aa\", \"t:bb\"]}");
        send("click Retry");
        assertTrue(send("frames").contains(GRID));
    }

    @Test
    void historyKeepsTextureUrlsOnceWithTheActiveSkinFirst() throws IOException {
        // Four URLs give two heads, and head 1 saving cc shows the active skin is placed first.
        history("Notch", "{\"active\": \"t:cc?v=1\", \"history\": [\"t:aa\", \"https://skins.example/texture/bb\", \"t:aa?v=2\"]}");
        history("Empty", "{\"history\": []}");
        send("open");
        send("type Notch");
        assertTrue(send("frames").contains(GRID));
        assertTrue(send("head 1").contains("skin_history/cc.png"));
        send("type Empty");
        assertTrue(send("frames").contains("No skin history found"));
    }

    @Test
    void appliesHistoricalSkin() throws IOException {
        history("Notch", "{\"history\": [\"t:aa\", \"t:bb\"]}");
        send("open");
        send("type Notch");
        send("click Apply current skin");
        send("frames");
        String applied = send("head 2");
        Path saved = data.resolve("game/flashback_fixes/skin_history/bb.png");
        assertArrayEquals(Files.readAllBytes(data.resolve("texture/bb")), Files.readAllBytes(saved));
        assertTrue(applied.contains("Applied skin 2 from the history of Notch\nskin: null, from file: FilePlayerSkin[path=" + saved + "], editor dirty: true"));
        Files.delete(saved);
        // The PNG is deleted first because Files.delete needs an empty folder. A plain file in the
        // folder's place then makes the next save fail.
        Files.delete(saved.getParent());
        Files.createFile(saved.getParent());
        send("head 1");
        assertTrue(send("frames").contains("Could not save the skin"));
    }

    @Test
    void appliesKeyframesWithoutDeadlock() {
        // The body runs on another thread and fails after 30 seconds, so a hang in the client
        // fails this test rather than stalling the run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // TimelineWindow keeps a read stamp while applyKeyframes takes the write lock of the
            // same StampedLock, so this prints only if the loaded code keeps the two apart. The
            // second call shows the first released its locks.
            assertTrue(send("timeline 40").contains("Keyframes applied at tick 40.0\nTimeline of Scene 1\n"));
            assertTrue(send("timeline 80").contains("Keyframes applied at tick 80.0\nTimeline of Scene 1\n"));
        });
    }
}
