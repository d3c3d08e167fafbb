/*
 * Checks that a profile's stored history on disk survives when the profile is switched away while
 * its large file is still being read: the one new reward must be added to the old totals, not
 * written over them.
 */
package com.ralranor.client.plugins.loottracker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reward history kept per profile on disk. */
class LootHistoryTest {

    @TempDir
    Path profiles;

    @Test
    void aProfileLeftWhileItsFileIsReadKeepsItsStoredHistory() throws Exception {
        Path alice = profiles.resolve("alice/loottracker-history.json");
        Files.createDirectories(alice.getParent());
        // A long history, so the switch below comes while it is still being read.
        StringBuilder stored = new StringBuilder("{\"lifetimeValue\":500000,\"lifetimeRewards\":50000,\"entries\":[");
        for (int i = 0; i < 50000; i++)
            stored.append(i == 0 ? "" : ",").append("{\"source\":\"Old goblin\",\"opens\":1,\"total\":10,\"items\":[]}");
        Files.writeString(alice, stored.append("]}"));

        LootHistory history = new LootHistory(profiles.toFile(), 100, () -> {});
        history.useProfile("alice");
        // After this single reward, a merged total is 50000 + 1 = 50001.
        history.add(new LootEntry(1L, 0, "Goblin", -1, 3029, "", 1, 120, new LootEntry.LootItem[0]));
        history.useProfile("bob");
        history.close();

        long end = System.currentTimeMillis() + 5000;
        // The write to disk can come after close returns, so the test polls up to 5 s for the
        // merged total.
        while (!Files.readString(alice).contains("\"lifetimeRewards\":50001")) {
            assertTrue(System.currentTimeMillis() < end, "alice's file lost its stored history: "
                    + Files.readString(alice).substring(0, 80));
            Thread.sleep(20);
        }
        // The old entries must still be in the file next to the new one.
        assertTrue(Files.readString(alice).contains("Old goblin"));
    }
}
