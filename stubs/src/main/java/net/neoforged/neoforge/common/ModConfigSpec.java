// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class EnumValue<T> {
    }
    public static class IntValue {
    }
}
