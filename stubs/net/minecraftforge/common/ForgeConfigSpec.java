// Stand-in for Forge's ForgeConfigSpec (host program, not rebuilt): a ConfigValue hands out its cachedValue.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class ConfigValue<T> {
        private T cachedValue;

        public ConfigValue(T value) {
            this.cachedValue = value;
        }

        /**
         * Forge loads this from the file.
         */
        public T get() {
            return cachedValue;
        }
    }
}
