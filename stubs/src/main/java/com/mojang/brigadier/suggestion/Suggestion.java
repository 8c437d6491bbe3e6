// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** One completion: the text to put over a span of the line. */
public record Suggestion(StringRange getRange, String getText) {
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(Math.min(getRange.getEnd(), input.length()));
    }
}
