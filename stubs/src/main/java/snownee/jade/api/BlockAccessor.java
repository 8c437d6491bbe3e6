// Stand-in for Jade: only what Allay Folks calls.
package snownee.jade.api;

public class BlockAccessor {
}
