/*
 * Defines a view type whose instances hold no state.
 */
package net.openhft.chronicle.engine.tree;

import net.openhft.chronicle.engine.api.tree.Asset;
import net.openhft.chronicle.engine.api.tree.RequestContext;

public class RemoteMapColumnView {

    /**
     * All three arguments are accepted but never stored; U admits any third-argument type.
     */
    public <U> RemoteMapColumnView(RequestContext context, Asset asset, U of) {

    }

}
