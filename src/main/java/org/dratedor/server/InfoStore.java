package org.dratedor.server;

import java.io.IOException;

/**
 * interface for a class that can store and restore data from
 * an InfoFolder. This interface has been added so that varous
 * implementations can be swapped in for load/save of non-message data
 * not contained in the account object.
 *
 * @see InfoFolder
 */
interface InfoStore
{
    /**
     * Writes obj for the given level so that restore with the same server and level can return it
     * again.
     */
    void store(AbstractMailServer server, int level, Object obj) throws IOException;

    /**
     * Returns what store saved for this server and level; failures surface as IOException.
     */
    Object restore(AbstractMailServer server, int level) throws IOException;
}
