// Stand-in for Forge's Dist (host program, not rebuilt): the physical side a subscriber is registered on.
package net.minecraftforge.api.distmarker;

public enum Dist {
    /**
     * Forge also has DEDICATED_SERVER.
     */
    CLIENT
}
