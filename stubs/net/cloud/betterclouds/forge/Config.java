// Stand-in for Better Clouds' Config (another mod, not available here): its dimension blacklist, which
// Better Clouds reads through get() and which this stand-in never writes to disk.
package net.cloud.betterclouds.forge;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public class Config {
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> blackListedBiomes =
            new ForgeConfigSpec.ConfigValue<>(List.of("ResourceKey[minecraft:dimension / minecraft:the_end]"));
}
