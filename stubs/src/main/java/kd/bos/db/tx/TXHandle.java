// Stand-in of the platform's transaction handle: a rollback puts the store back as it was at the start.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object checkpoint = Store.checkpoint();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.rollback(checkpoint);
        }
    }
}
