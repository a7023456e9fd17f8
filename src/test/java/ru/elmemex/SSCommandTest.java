/*
 * Tests /ss through the text console: starting a check, switching between the discord and anydesk
 * modes, refusals, setpoint, reload and tab completion. ALEX_AT_POINT is the teleport line for the
 * default check point 0.5 100 0.5, and the other test classes reuse it.
 */
package ru.elmemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSCommandTest {
    static final String ALEX_AT_POINT = "Alex -> world 0.5 100.0 0.5 0.0 0.0";

    @TempDir
    Path folder;

    @Test
    void startPutsPlayerUnderDiscordCheck() throws IOException {
        Console console = new Console(folder);
        String out = console.run("join Alex", "/ss Alex");
        assertTrue(out.contains(ALEX_AT_POINT + "\n" + console.screen("discord", "Alex")), out);
        assertTrue(out.contains(console.admin("started-discord", "Alex")), out);
        // The session and its mode are already written to sessions.properties right after /ss.
        assertTrue(Files.readString(folder.resolve("plugins/ElmeMex/sessions.properties")).contains("=DISCORD"));
    }

    @Test
    void repeatedSsChangesModeAndKeepsReturnPoint() throws IOException {
        Console console = new Console(folder);
        console.run("join Alex", "move Alex 7 64 7", "/ss an Alex");
        // Alex is already under an anydesk check, so /ss switches the mode instead of starting a
        // new check.
        String out = console.run("/ss Alex");
        assertTrue(out.contains(console.screen("discord", "Alex")), out);
        assertTrue(out.contains(console.admin("mode-changed", "Alex")), out);
        out = console.run("/ss an Alex");
        assertTrue(out.contains(console.screen("anydesk", "Alex")), out);
        // The return point stays 7 64 7 from the first /ss, not the check point where Alex was
        // held.
        assertTrue(console.run("/unss Alex").contains("Alex -> world 7.0 64.0 7.0 0.0 0.0"));
    }

    @Test
    void refusals() throws IOException {
        Console console = new Console(folder);
        // Alex is made op so he gets past the permission check, while Cid leaves, so /ss an Cid
        // finds no online player.
        console.run("join Alex", "join Bea", "op Alex", "join Cid", "quit Cid");
        assertEquals("[Bea] " + console.admin("no-permission", "") + "\n", console.run("as Bea /ss Alex"));
        assertEquals(console.admin("player-not-found", "Nobody") + "\n", console.run("/ss Nobody"));
        assertEquals(console.admin("player-not-found", "Cid") + "\n", console.run("/ss an Cid"));
        assertEquals("[Alex] " + console.admin("cannot-check-yourself", "Alex") + "\n", console.run("as Alex /ss Alex"));
        String usage = console.admin("usage-ss", "") + "\n";
        // No arguments, three arguments and an unknown mode word each give the usage text once.
        assertEquals(usage + usage + usage, console.run("/ss", "/ss a b c", "/ss x Bea"));
        // With the world unloaded, the configured check point cannot be resolved.
        assertEquals(console.admin("invalid-check-location", "Bea") + "\n", console.run("unload world", "/ss Bea"));
    }

    @Test
    void setpointSavesPlayersPosition() throws IOException {
        Console console = new Console(folder);
        console.run("op Alex", "join Alex", "move Alex 3 70 4 90 10");
        assertEquals("[Alex] " + console.admin("setpoint", "Alex") + "\n", console.run("as Alex /ss setpoint"));
        FileConfiguration saved = console.read();
        assertEquals(70.0, saved.getDouble("check-location.y", 0));
        assertEquals(90.0, saved.getDouble("check-location.yaw", 0));
        assertTrue(console.run("/ss setpoint").contains("только от имени игрока"));
        assertTrue(console.run("join Bea", "/ss Bea").contains("Bea -> world 3.0 70.0 4.0 90.0 10.0"));
    }

    @Test
    void reloadAppliesEditedConfig() throws IOException {
        Console console = new Console(folder);
        console.run("join Alex");
        // The reload reply is the only output, and the next /ss uses the new y of 120.
        assertEquals(console.admin("reloaded", ""), console.set("check-location.y", 120).strip());
        assertTrue(console.run("/ss Alex").contains("Alex -> world 0.5 120.0 0.5 0.0 0.0"));
    }

    @Test
    void suggestions() throws IOException {
        Console console = new Console(folder);
        console.run("op Alex", "join Alex", "join Bea");
        // The prefix "a" matches both the mode word an and the player Alex.
        assertEquals("[an, Alex]", console.run("tab console /ss a").strip());
        assertEquals("[setpoint]", console.run("tab Alex /ss S").strip());
        // Bea is not op and gets no setpoint, while Alex at 353 does.
        assertEquals("[an, Alex, Bea]", console.run("tab Bea /ss ").strip());
        // After the mode word, the second argument completes player names.
        assertEquals("[Bea]", console.run("tab console /ss an b").strip());
    }
}
