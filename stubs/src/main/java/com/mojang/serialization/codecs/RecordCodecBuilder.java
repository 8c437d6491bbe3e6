// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
