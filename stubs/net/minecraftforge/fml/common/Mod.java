// Stand-in for Forge's @Mod (host program, not rebuilt): FML constructs the annotated class and registers
// the static @SubscribeEvent methods of an @Mod.EventBusSubscriber class on the named bus.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;

public @interface Mod {
    String value();

    @interface EventBusSubscriber {
        String modid();

        Bus bus();

        Dist[] value();

        enum Bus {
            /**
             * Forge's Bus also has MOD.
             */
            FORGE
        }
    }
}
