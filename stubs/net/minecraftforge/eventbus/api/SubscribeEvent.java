// Stand-in for Forge's @SubscribeEvent (host program, not rebuilt): marks an event handler method.
package net.minecraftforge.eventbus.api;

/**
 * Lacks Forge's runtime retention.
 */
public @interface SubscribeEvent {
}
