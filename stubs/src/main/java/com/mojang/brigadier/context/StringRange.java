// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.context;

/** A span [start, end) of the command line. */
public record StringRange(int getStart, int getEnd) {
    public static StringRange at(int pos) { return new StringRange(pos, pos); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public String get(String s) { return s.substring(getStart, getEnd); }
    public boolean isEmpty() { return getStart == getEnd; }
}
