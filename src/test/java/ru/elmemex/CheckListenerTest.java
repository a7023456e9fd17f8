/*
 * Tests the freeze through the text console: each test scripts joins, moves, teleports, commands
 * and ticks, then compares what is printed. AT_POINT is the line printed when Alex is put back at
 * the default check point.
 */
package ru.elmemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckListenerTest {
    static final String AT_POINT = SSCommandTest.ALEX_AT_POINT + "\n";

    @TempDir
    Path folder;

    @Test
    void rejoinRestoresCheckAndTitleRepeats() throws IOException {
        Console console = new Console(folder);
        console.run("join Alex", "/ss Alex", "tick 2", "quit Alex", "tick");
        String out = console.run("join Alex", "tick");
        assertTrue(out.contains(AT_POINT + console.screen("discord", "Alex")), out);
        String title = console.screen("discord", "Alex").lines().findFirst().orElseThrow();
        // Over 80 ticks the discord title appears exactly twice, so it keeps repeating while Alex
        // stays under check.
        assertEquals(2, console.run("tick 80").lines().filter(title::equals).count());
    }

    @Test
    void movementAndCameraStayLocked() throws IOException {
        Console console = new Console(folder);
        console.set("settings.hard-freeze", false);
        console.run("join Alex", "join Bea", "/ss Alex", "tick 2");
        assertEquals(AT_POINT, console.run("move Alex 3 100 3", "tick"));
        // Standing on the point but turned to 90 30 is still reset, because the point's yaw and
        // pitch are 0.
        assertEquals(AT_POINT, console.run("move Alex 0.5 100 0.5 90 30", "tick"));
        assertEquals("Bea -> world 9.0 64.0 9.0 45.0 0.0\n", console.run("move Bea 9 64 9 45 0"));
        console.set("settings.freeze-movement", false);
        // With freeze-movement off the position change goes through, but the next line reads 0.0
        // 0.0, so rotation is still held.
        assertEquals("Alex -> world 3.0 100.0 3.0 0.0 0.0\n", console.run("move Alex 3 100 3"));
        assertEquals("Alex -> world 3.0 100.0 3.0 0.0 0.0\n", console.run("move Alex 3 100 3 90 30", "tick"));
    }

    @Test
    void onlyPluginTeleportsPass() throws IOException {
        Console console = new Console(folder);
        console.run("join Alex", "join Bea", "/ss Alex", "tick 2");
        // Empty output: the outside teleport is cancelled and Alex is not moved in the next two
        // ticks.
        assertEquals("", console.run("tp Alex world 9 9 9", "tick 2"));
        assertEquals("Bea -> world 9.0 9.0 9.0 0.0 0.0\n", console.run("tp Bea world 9 9 9"));
        assertTrue(console.run("/unss Alex").startsWith("Alex -> world 0.5 64.0 0.5 0.0 0.0\n"));
    }

    @Test
    void checkSurvivesReloadAndRestart() throws IOException {
        Console console = new Console(folder);
        console.run("join Alex", "move Alex 7 64 7", "/ss Alex", "tick 2");
        assertTrue(console.run("reload", "tick 2").contains(AT_POINT + console.screen("discord", "Alex")));
        console.run("stop");
        Console restarted = new Console(folder);
        String out = restarted.run("join Alex", "tick 2");
        assertTrue(out.contains(AT_POINT + restarted.screen("discord", "Alex")), out);
        // The return point saved before the restart, 7 64 7, is still the one used.
        assertTrue(restarted.run("/unss Alex").startsWith("Alex -> world 7.0 64.0 7.0 0.0 0.0\n"));
    }
}
