// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
