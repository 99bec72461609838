// Example that plays the host (the Minecraft client with Forge): it constructs the mod as FML does for @Mod,
// posts a client tick in phase END about 20 times a second until stopped, and prints the blacklist that
// Better Clouds would read each time it changes.
package example;

import java.util.List;

import com.tormenix.bettercloudsblacklistfix.BetterCloudsBlacklistFix;
import net.cloud.betterclouds.forge.Config;
import net.minecraftforge.event.TickEvent;

public final class ExampleHost {
    public static void main(String[] args) throws InterruptedException {
        new BetterCloudsBlacklistFix();
        List<? extends String> shown = null;
        while (true) {
            // Only END is posted; Forge clients also post START.
            BetterCloudsBlacklistFix.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            List<? extends String> blacklist = Config.blackListedBiomes.get();
            if (!blacklist.equals(shown)) {
                System.out.println(blacklist);
                shown = blacklist;
            }
            Thread.sleep(50);
        }
    }
}
