package net.openhft.chronicle.engine.api.tree;

/**
 * The request a view is made for. No view of this module calls a member of it yet, so it has
 * none.
 */
public class RequestContext {
}
