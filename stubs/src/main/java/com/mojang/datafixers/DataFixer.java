// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.datafixers;

/** Upgrades saved data between game versions; this replacement knows no upgrades. */
public interface DataFixer {
}
