// Stands in for ObjectBox's io.objectbox.model.PropertyType: ObjectBox's JVM native library is not served for Arm.
package io.objectbox.model;

/** The property types the app's model names. */
public final class PropertyType {
    public static final short Bool = 1;
    public static final short Int = 5;
    public static final short Long = 6;
    public static final short String = 9;

    private PropertyType() {
    }
}
