// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.serialization;

/** How settled a value's format is; kept only as a name here. */
public enum Lifecycle {
    STABLE, EXPERIMENTAL;

    public static Lifecycle stable() { return STABLE; }
}
