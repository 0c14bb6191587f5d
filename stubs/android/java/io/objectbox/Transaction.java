// Stands in for ObjectBox's io.objectbox.Transaction: ObjectBox's JVM native library is not served for Arm.
package io.objectbox;

/**
 * Handed to the generated cursors. The store's lock and BoxStore.runInTx do the transaction work, so
 * this carries nothing.
 */
public class Transaction {
    Transaction() {
    }
}
