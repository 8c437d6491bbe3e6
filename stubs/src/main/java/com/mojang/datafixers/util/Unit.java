// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.datafixers.util;

/** The single value of no information. */
public enum Unit { INSTANCE }
