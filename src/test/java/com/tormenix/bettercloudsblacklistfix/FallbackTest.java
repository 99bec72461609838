/*
 * Checks the mod's fallback paths. START-phase client ticks must leave Better Clouds' own
 * blacklist as it was. A config with no dimensions key yields the built-in defaults, while an
 * unclosed list keeps the last good blacklist. A second test loads the mod through a class loader
 * that refuses every net.cloud class, and checks that three END ticks print the patch failure to
 * System.err once and throw nothing.
 */
package com.tormenix.bettercloudsblacklistfix;

import static com.tormenix.bettercloudsblacklistfix.JobsTest.DEFAULTS;
import static com.tormenix.bettercloudsblacklistfix.JobsTest.keys;
import static com.tormenix.bettercloudsblacklistfix.JobsTest.load;
import static com.tormenix.bettercloudsblacklistfix.JobsTest.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import net.cloud.betterclouds.forge.Config;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

// Runs in a JVM of its own, so the first END tick here is the mod's first load.
class FallbackTest {
    @Test
    void startTicksAreIgnoredAndBadFilesFallBack() throws Exception {
        new BetterCloudsBlacklistFix();
        List<? extends String> betterCloudsOwn = Config.blackListedBiomes.get();
        ticks(TickEvent.Phase.START, 40);
        // Forty START ticks, twice the twenty END ticks that load() runs, must still leave the
        // list read before them.
        assertEquals(betterCloudsOwn, Config.blackListedBiomes.get());

        assertEquals(keys(DEFAULTS.toArray(new String[0])), load("blacklist = [\"minecraft:overworld\"]\n"));
        assertEquals(keys("minecraft:overworld"), load("dimensions = [\"minecraft:overworld\"]\n"));
        // The missing closing bracket makes the file unreadable, so the overworld list from the
        // line above stays in place.
        assertEquals(keys("minecraft:overworld"), load("dimensions = [\"minecraft:the_end\"\n"));
    }

    @Test
    void missingBetterCloudsIsLoggedOnceWithoutACrash() throws Exception {
        URL classes = BetterCloudsBlacklistFix.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader withoutBetterClouds = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing every net.cloud name makes Better Clouds' Config look absent to the mod
                // loaded here.
                if (name.startsWith("net.cloud.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        Class<?> mod = withoutBetterClouds.loadClass(BetterCloudsBlacklistFix.class.getName());
        Class<?> event = withoutBetterClouds.loadClass(TickEvent.ClientTickEvent.class.getName());
        Class<?> phase = withoutBetterClouds.loadClass(TickEvent.Phase.class.getName());
        // The END constant has to come from this loader's Phase class, because the test's own
        // TickEvent types are different classes here.
        Object end = event.getConstructor(phase).newInstance(phase.getField("END").get(null));

        Files.deleteIfExists(JobsTest.CONFIG);
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            mod.getConstructor().newInstance();
            for (int i = 0; i < 3; i++) mod.getMethod("onClientTick", event).invoke(null, end);
        } finally {
            System.setErr(err);
        }
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts the message even
        // when it ends the output; the whole log is shown if the count is wrong.
        assertEquals(1, logged.toString().split("Failed to patch Better Clouds blacklist cache", -1).length - 1, logged.toString());
    }
}
