/*
 * Tests /unss through the text console. It covers releasing an online player back to where /ss
 * took them while others stay held, releasing an offline player on their next join, and every
 * error reply.
 */
package ru.elmemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnssCommandTest {
    @TempDir
    Path folder;

    @Test
    void releasesOnlinePlayerAndKeepsOthersChecked() throws IOException {
        Console console = new Console(folder);
        console.run("join Alex", "join Bea", "move Alex 7 64 7", "/ss Alex", "/ss an Bea");
        assertEquals("[Alex]", console.run("tab console /unss a").strip());
        // Lower-case alex still finds Alex, and the admin reply echoes "alex" as typed.
        String out = console.run("/unss alex");
        assertTrue(out.startsWith("Alex -> world 7.0 64.0 7.0 0.0 0.0\n" + console.screen("released", "Alex")), out);
        assertTrue(out.contains(console.admin("released-online", "alex")), out);
        // Bea stays held at the point after Alex is released.
        assertTrue(console.run("move Bea 2 64 2").contains("Bea -> world 0.5 100.0 0.5 0.0 0.0"));
        assertTrue(console.run("move Alex 2 64 2").contains("Alex -> world 2.0 64.0 2.0 0.0 0.0"));
    }

    @Test
    void releasesOfflinePlayerOnNextJoin() throws IOException {
        Console console = new Console(folder);
        console.run("join Bea", "move Bea 2 64 2", "/ss Bea", "quit Bea");
        // Bea is offline, so the release is only recorded and reported as released-offline.
        assertEquals(console.admin("released-offline", "Bea"), console.run("/unss Bea").strip());
        String out = console.run("join Bea", "tick");
        // On rejoin, after one tick, Bea is moved back to 2 64 2 and sees the released screen.
        assertTrue(out.contains("Bea -> world 2.0 64.0 2.0 0.0 0.0\n" + console.screen("released", "Bea")), out);
        // The pending release was used up, so a second /unss finds no check.
        assertEquals(console.admin("not-checked", "Bea"), console.run("/unss Bea").strip());
    }

    @Test
    void errorAnswers() throws IOException {
        Console console = new Console(folder);
        console.run("load nether", "join Alex", "join Bea", "tp Alex nether 1 2 3", "/ss Alex");
        assertEquals(console.admin("not-checked", "Nobody"), console.run("/unss Nobody").strip());
        assertEquals(console.admin("usage-unss", ""), console.run("/unss").strip());
        assertEquals("[Bea] " + console.admin("no-permission", ""), console.run("as Bea /unss Alex").strip());
        // With the nether unloaded the return point cannot be resolved, and the next move shows
        // that Alex stays under check.
        assertEquals(console.admin("invalid-original-location", "Alex"), console.run("unload nether", "/unss Alex").strip());
        assertTrue(console.run("move Alex 2 64 2").contains(SSCommandTest.ALEX_AT_POINT));
        assertTrue(console.run("load nether", "/unss Alex").contains("Alex -> nether 1.0 2.0 3.0 0.0 0.0"));
    }
}
