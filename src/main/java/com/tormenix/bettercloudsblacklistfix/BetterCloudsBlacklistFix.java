/*
 * Overrides the live value of a Forge config entry from Better Clouds, Config.blackListedBiomes,
 * by writing a list of dimension keys into its private cachedValue field through reflection at the
 * end of client ticks. The list comes from a file under config/, which is created with defaults
 * when absent, scanned with regexes rather than a TOML parser, and re-parsed only when its
 * modification time changes. The reload step builds an unmodifiable list and swaps the
 * patchedResourceKeys reference. The patch step then compares by reference, so it writes the field
 * only when it holds some other object.
 */
package com.tormenix.bettercloudsblacklistfix;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cloud.betterclouds.forge.Config;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces Better Clouds' dimension blacklist at runtime with the list from this addon's own config file.
 *
 * Every client tick the addon makes sure Forge's cached value of the Better Clouds blacklist holds the
 * patched list; the addon config file itself is only re-checked about once per second and re-parsed
 * when its modification time changed. The original Better Clouds config is left unmodified.
 */
@Mod(BetterCloudsBlacklistFix.MOD_ID)
@Mod.EventBusSubscriber(modid = BetterCloudsBlacklistFix.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BetterCloudsBlacklistFix {
    public static final String MOD_ID = "betterclouds_blacklist_fix";

    /**
     * Entries of the patched list are stored in this wrapped form, e.g. "minecraft:the_end"
     * becomes "ResourceKey[minecraft:dimension / minecraft:the_end]".
     */
    private static final String RESOURCE_KEY_PREFIX = "ResourceKey[minecraft:dimension / ";
    private static final Path CONFIG_PATH = Paths.get("config", MOD_ID + ".toml");

    /**
     * Group 1 captures the body between the brackets. Quoted strings are matched as whole units,
     * so a "]" inside quotes does not end the array. (?s) lets the array span several lines.
     */
    private static final Pattern DIMENSIONS_ARRAY = Pattern.compile(
            "(?s)\\bdimensions\\s*=\\s*\\[((?:\"(?:\\\\.|[^\"\\\\])*\"|[^\"\\]])*)]"
    );
    private static final Pattern QUOTED = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");

    private static final List<String> DEFAULT_DIMENSIONS = List.of(
            "minecraft:the_end",
            "the_deep_void:the_pit",
            "the_deep_void:deep_void",
            "roaring:dark_world",
            "minecraft:the_nether",
            "irons_spellbooks:pocket_dimension",
            "dimdoors:public_pockets",
            "dimdoors:personal_pockets",
            "dimdoors:limbo",
            "dimdoors:dungeon_pockets",
            "deeperdarker:otherside"
    );

    /**
     * Starts with the defaults so patching can work before the file has been parsed. Each reload
     * replaces the whole reference instead of mutating the list.
     */
    private static volatile List<String> patchedResourceKeys = toResourceKeys(DEFAULT_DIMENSIONS);

    private static Field cachedValueField;
    private static boolean reflectionReady;
    private static boolean configLoaded;
    /**
     * Long.MIN_VALUE means no successful parse yet. After a failed first read it stays there, so
     * the next check sees a different time and tries again.
     */
    private static long lastModified = Long.MIN_VALUE;
    private static int ticks;

    private static boolean loggedPatch;
    /**
     * Shared by all three failure sites, so only the first failure of any kind is printed.
     */
    private static boolean loggedFailure;

    public BetterCloudsBlacklistFix() {
        // Runs at mod construction so the file exists before the first tick reads it. Reloads call
        // it again, so a deleted file is rewritten with defaults.
        ensureAddonConfigExists();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Each tick fires in START and END phases, so this limits the work to one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;

        ticks++;
        // Fast path every tick. Slow path (disk check) until the config is loaded and then about once per second.
        if (!configLoaded || ticks % 20 == 0) {
            // With 20 ticks per second, once configLoaded is true the file's timestamp is checked
            // roughly once a second.
            reloadAddonConfigIfChanged();
        }

        patchBetterCloudsCache();
    }

    private static void patchBetterCloudsCache() {
        try {
            ForgeConfigSpec.ConfigValue<?> configValue = Config.blackListedBiomes;
            if (configValue == null) return;

            if (!reflectionReady) {
                // The field is searched up the class hierarchy and the result is cached. After
                // reflectionReady is set, later ticks skip the lookup.
                cachedValueField = findField(configValue.getClass(), "cachedValue");
                if (cachedValueField == null) {
                    if (!loggedFailure) {
                        System.err.println("[BetterClouds Blacklist Fix] Could not find Forge ConfigValue.cachedValue; blacklist fix disabled.");
                        loggedFailure = true;
                    }
                    return;
                }
                cachedValueField.setAccessible(true);
                reflectionReady = true;
            }

            // This is a reference comparison, not equals(). If any other list object was stored in
            // the field, or a reload produced a new list, it is written again on this tick.
            if (cachedValueField.get(configValue) != patchedResourceKeys) {
                cachedValueField.set(configValue, patchedResourceKeys);
                if (!loggedPatch) {
                    System.out.println("[BetterClouds Blacklist Fix] Runtime blacklist patched with "
                            + patchedResourceKeys.size() + " dimension(s). Original Better Clouds config was not modified.");
                    loggedPatch = true;
                }
            }
        } catch (Throwable t) {
            if (!loggedFailure) {
                System.err.println("[BetterClouds Blacklist Fix] Failed to patch Better Clouds blacklist cache: " + t);
                loggedFailure = true;
            }
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static void reloadAddonConfigIfChanged() {
        ensureAddonConfigExists();

        try {
            long newTime = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
            // An unchanged timestamp skips the read. A file that is replaced but keeps the same
            // time is not re-parsed.
            if (configLoaded && newTime == lastModified) return;

            String text = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            Matcher m = DIMENSIONS_ARRAY.matcher(text);
            // A file without the array counts as a read failure and falls through to the catch
            // block below.
            if (!m.find()) throw new IOException("Missing dimensions = [ ... ] array");

            String arrayBody = m.group(1);
            Matcher q = QUOTED.matcher(arrayBody);
            // LinkedHashSet drops duplicate IDs and keeps their first-seen order. An empty array
            // produces an empty blacklist.
            Set<String> ids = new LinkedHashSet<>();
            while (q.find()) {
                String id = unescapeBasic(q.group(1)).trim();
                // Entries already in the wrapped "ResourceKey[...]" form are accepted and
                // unwrapped, so both spellings end up identical.
                id = normalizeDimensionId(id);
                if (isValidDimensionId(id)) ids.add(id);
            }

            List<String> parsed = new ArrayList<>(ids);
            patchedResourceKeys = toResourceKeys(parsed);
            lastModified = newTime;
            configLoaded = true;
            // Clearing this flag makes the next patch log the new count.
            loggedPatch = false;

            System.out.println("[BetterClouds Blacklist Fix] Loaded " + parsed.size() + " dimension(s) from " + CONFIG_PATH + ".");
        } catch (Throwable t) {
            // On a later failure the last good list stays active. Only a failed first load falls
            // back to the defaults.
            if (!configLoaded) {
                patchedResourceKeys = toResourceKeys(DEFAULT_DIMENSIONS);
                configLoaded = true;
            }
            if (!loggedFailure) {
                System.err.println("[BetterClouds Blacklist Fix] Could not read " + CONFIG_PATH + "; using defaults. " + t);
                loggedFailure = true;
            }
        }
    }

    private static List<String> toResourceKeys(List<String> dimensions) {
        ArrayList<String> out = new ArrayList<>();
        for (String dim : dimensions) {
            // Null entries become "" and are then rejected by the validity check.
            String id = normalizeDimensionId(dim == null ? "" : dim.trim());
            if (isValidDimensionId(id)) {
                out.add(RESOURCE_KEY_PREFIX + id + "]");
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static String normalizeDimensionId(String id) {
        if (id.startsWith(RESOURCE_KEY_PREFIX) && id.endsWith("]")) {
            return id.substring(RESOURCE_KEY_PREFIX.length(), id.length() - 1).trim();
        }
        return id;
    }

    /**
     * Requires exactly one colon that is neither first nor last, and no spaces. So
     * "minecraft:the_end" passes, while ":end", "end:", "a:b:c" and "my dim:x" fail.
     */
    private static boolean isValidDimensionId(String id) {
        if (id == null || id.isEmpty() || id.indexOf(' ') >= 0) return false;
        int first = id.indexOf(':');
        return first > 0 && first < id.length() - 1 && id.indexOf(':', first + 1) < 0;
    }

    private static String unescapeBasic(String s) {
        // Only the escapes \" and \\ are decoded. Any other backslash sequence is kept literally.
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static void ensureAddonConfigExists() {
        try {
            if (Files.exists(CONFIG_PATH)) return;

            Path parent = CONFIG_PATH.getParent();
            if (parent != null) Files.createDirectories(parent);

            StringBuilder text = new StringBuilder();
            text.append("# Better Clouds Blacklist Fix - Forge 1.20.1\n");
            text.append("# Use normal dimension IDs (namespace:path).\n");
            text.append("# This addon config is intentionally separate because Better Clouds 1.1's own list config is broken.\n");
            text.append("dimensions = [\n");
            for (int i = 0; i < DEFAULT_DIMENSIONS.size(); i++) {
                text.append("    \"").append(DEFAULT_DIMENSIONS.get(i)).append("\"");
                if (i + 1 < DEFAULT_DIMENSIONS.size()) text.append(',');
                text.append("\n");
            }
            text.append("]\n");
            // CREATE_NEW fails if the file appeared after the exists check. That failure lands in
            // the catch block below and leaves the existing file untouched.
            Files.writeString(CONFIG_PATH, text.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (Throwable t) {
            if (!loggedFailure) {
                System.err.println("[BetterClouds Blacklist Fix] Could not create addon config: " + t);
                loggedFailure = true;
            }
        }
    }
}
