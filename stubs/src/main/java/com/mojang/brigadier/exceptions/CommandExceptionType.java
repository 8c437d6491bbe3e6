// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.exceptions;

/** A kind of command error. */
public interface CommandExceptionType {
}
