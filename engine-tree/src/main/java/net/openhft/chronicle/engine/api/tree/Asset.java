package net.openhft.chronicle.engine.api.tree;

/**
 * A node of the tree handed to a view when it is made. No view of this module calls a member of
 * it yet, so it has none.
 */
public class Asset {
}
