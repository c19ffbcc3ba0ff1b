/*
 * Identifies a package within one user profile by its name and profile serial, and gives it value
 * semantics: two keys are equal, hash alike and print alike exactly when both the name and the
 * serial match, so keys can index hash maps and sets.
 */
package weather;

/**
 * Names a package of one user profile, by the profile's serial number: the unit in which
 * package and shortcut changes are handled. Equal keys name the same package and profile.
 */
public final class ShortcutKey {
    private final String packageName;
    private final long serial;

    public ShortcutKey(String packageName, long serial) {
        this.packageName = packageName;
        this.serial = serial;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The user serial number of the profile (UserManager.getSerialNumberForUser). */
    public long getSerial() {
        return serial;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShortcutKey)) {
            return false;
        }
        final ShortcutKey key = (ShortcutKey) other;
        // packageName must not be null, since both equals and hashCode call methods on it.
        return serial == key.serial && packageName.equals(key.packageName);
    }

    @Override
    public int hashCode() {
        // For serial 0, Long.hashCode gives 0, so the hash is just 31 times the name's hash.
        return 31 * packageName.hashCode() + Long.hashCode(serial);
    }

    @Override
    public String toString() {
        return packageName + "#" + serial;
    }
}
