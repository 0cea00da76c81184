// Stand-in for Glide's com.bumptech.glide.signature.ObjectKey (Glide is not served here).
package com.bumptech.glide.signature;

/** A cache-key part made from any object: a new object value gives a new disk cache entry. */
public final class ObjectKey {
    private final Object mObject;

    public ObjectKey(Object object) {
        mObject = object;
    }

    @Override
    public boolean equals(Object o) {
        // Compares string forms, unlike Glide's equals.
        return o instanceof ObjectKey && String.valueOf(mObject).equals(String.valueOf(((ObjectKey) o).mObject));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mObject).hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(mObject);
    }
}
