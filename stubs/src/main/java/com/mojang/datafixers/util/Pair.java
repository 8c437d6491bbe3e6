// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.datafixers.util;

public class Pair {
}
