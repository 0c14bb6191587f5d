// Stands in for ObjectBox's io.objectbox.exception.UniqueViolationException: ObjectBox's JVM native library is not
// served for Arm.
package io.objectbox.exception;

/** Thrown by a put whose value of a unique property is already stored in another object. */
public class UniqueViolationException extends RuntimeException {
    public UniqueViolationException(String message) {
        super(message);
    }
}
