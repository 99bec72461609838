/*
 * Tests the mod's main path and supplies helpers that FallbackTest reuses. Constructing the mod
 * writes a default config only when none exists, and END ticks read its dimensions list into
 * Better Clouds' blacklist as ResourceKey strings. load() writes the file, gives it a fresh
 * modification time, runs the ticks and returns what Better Clouds would read. All tests share the
 * config file under the working directory and the static blacklist, so each constructs the mod
 * before relying on either.
 */
package com.tormenix.bettercloudsblacklistfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import net.cloud.betterclouds.forge.Config;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class JobsTest {
    static final Path CONFIG = Path.of("config", "betterclouds_blacklist_fix.toml");
    static final List<String> DEFAULTS = List.of("minecraft:the_end", "the_deep_void:the_pit", "the_deep_void:deep_void",
            "roaring:dark_world", "minecraft:the_nether", "irons_spellbooks:pocket_dimension", "dimdoors:public_pockets",
            "dimdoors:personal_pockets", "dimdoors:limbo", "dimdoors:dungeon_pockets", "deeperdarker:otherside");
    /**
     * Each load() adds 1000 ms, so modification times strictly rise within one JVM even for writes
     * in the same instant: 1_000_000_001_000, then 1_000_000_002_000.
     */
    private static long modified = 1_000_000_000_000L;

    static List<String> keys(String... ids) {
        List<String> out = new ArrayList<>();
        // For example, minecraft:the_end becomes ResourceKey[minecraft:dimension /
        // minecraft:the_end].
        for (String id : ids) out.add("ResourceKey[minecraft:dimension / " + id + "]");
        return out;
    }

    static void ticks(TickEvent.Phase phase, int count) {
        // Calls the static handler directly, once per event, in place of the event bus.
        for (int i = 0; i < count; i++) BetterCloudsBlacklistFix.onClientTick(new TickEvent.ClientTickEvent(phase));
    }

    // Writes the addon config with a new modification time, then runs one second of client ticks.
    static List<? extends String> load(String text) throws IOException {
        Files.writeString(CONFIG, text);
        Files.setLastModifiedTime(CONFIG, FileTime.fromMillis(modified += 1000));
        ticks(TickEvent.Phase.END, 20);
        return Config.blackListedBiomes.get();
    }

    @Test
    void constructingTheModWritesTheDefaultConfigAndKeepsAnExistingOne() throws IOException {
        Files.deleteIfExists(CONFIG);
        new BetterCloudsBlacklistFix();
        String written = Files.readString(CONFIG);
        assertTrue(written.startsWith("# Better Clouds Blacklist Fix - Forge 1.20.1\n"));
        for (String id : DEFAULTS) assertTrue(written.contains("    \"" + id + "\""), id);

        Files.writeString(CONFIG, "dimensions = []\n");
        new BetterCloudsBlacklistFix();
        // An existing file, even one with an empty list, is kept unchanged.
        assertEquals("dimensions = []\n", Files.readString(CONFIG));
    }

    @Test
    void endTicksPatchTheBlacklistBetterCloudsReads() throws Exception {
        new BetterCloudsBlacklistFix();
        assertEquals(keys("minecraft:overworld"), load("dimensions = [\"minecraft:overworld\"]\n"));

        // Better Clouds reloading its own config replaces the cached value; the next tick patches it again.
        var cachedValue = Config.blackListedBiomes.getClass().getDeclaredField("cachedValue");
        cachedValue.setAccessible(true);
        // cachedValue is private, so reflection puts an empty list there as a reload would.
        cachedValue.set(Config.blackListedBiomes, List.of());
        ticks(TickEvent.Phase.END, 1);
        assertEquals(keys("minecraft:overworld"), Config.blackListedBiomes.get());
    }

    @Test
    void theListIsParsedByItsRules() throws IOException {
        new BetterCloudsBlacklistFix();
        // Worked parse: the ResourceKey entry reduces to minecraft:the_end, the escaped quote and
        // backslash are unescaped, spaces around aether:the_aether are trimmed, and the second
        // the_end is dropped as a duplicate. Entries with a space, no colon, an empty side, two
        // colons or no text are skipped, and the comment and the other key are ignored.
        assertEquals(keys("minecraft:the_end", "minecraft:the_nether", "a\"b:c\\d", "aether:the_aether"),
                load("# dimensions of my pack\ndimensions = [\n"
                        + "  \"ResourceKey[minecraft:dimension / minecraft:the_end]\", \"minecraft:the_nether\",\n"
                        + "  \"a\\\"b:c\\\\d\", \" aether:the_aether \", \"minecraft:the_end\",\n"
                        + "  \"bad id:x\", \"nocolon\", \":path\", \"ns:\", \"a:b:c\", \"\"\n]\nother = [\"x:y\"]\n"));
    }

    @Test
    void editsAreSeenWithinASecondAndADeletedFileIsWrittenAgain() throws IOException {
        new BetterCloudsBlacklistFix();
        assertEquals(keys("minecraft:overworld"), load("dimensions = [\"minecraft:overworld\"]\n"));

        Files.delete(CONFIG);
        ticks(TickEvent.Phase.END, 20);
        assertTrue(Files.exists(CONFIG));
        // Deleting the file makes the next twenty ticks write the defaults again and put them in
        // the blacklist.
        assertEquals(keys(DEFAULTS.toArray(new String[0])), Config.blackListedBiomes.get());
    }
}
