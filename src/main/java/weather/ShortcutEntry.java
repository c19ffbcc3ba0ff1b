/*
 * Holds one immutable row of app data, and every change goes through a with method that builds a
 * new entry. Three item accessors expose stored columns under the names item binding uses:
 * itemRank is rank, itemPriority is usage and itemPosition is categories. toString shows only the
 * id, component, user and flags.
 */
package weather;

/**
 * One row of the App table: a launcher activity of one user profile, with its cached icon, its
 * labels and the counters the ranking uses. {@code id} is the row key and also the item's slot in
 * the launcher model.
 */
public final class ShortcutEntry {
    private final int id;
    private final String packageName;
    private final String className;
    private final long userSerial;
    private final int flags;
    /**
     * The icon array is kept as passed, and icon() returns that same array, so writing into it
     * changes this entry too.
     */
    private final byte[] icon;
    private final int iconColor;
    private final long versionCode;
    private final long installDate;
    private final long addedToDbDate;
    private final long lastUpdatedDate;
    private final String label;
    private final String sortLabel;
    private final int categories;
    private final int storeCategory;
    private final int usage;
    private final int rank;

    /**
     * Parameters follow the field order, and withId and withFlags repeat that order, so a new
     * column has to be added in all three places.
     */
    public ShortcutEntry(int id, String packageName, String className, long userSerial, int flags,
                         byte[] icon, int iconColor, long versionCode, long installDate,
                         long addedToDbDate, long lastUpdatedDate, String label, String sortLabel,
                         int categories, int storeCategory, int usage, int rank) {
        this.id = id;
        this.packageName = packageName;
        this.className = className;
        this.userSerial = userSerial;
        this.flags = flags;
        this.icon = icon;
        this.iconColor = iconColor;
        this.versionCode = versionCode;
        this.installDate = installDate;
        this.addedToDbDate = addedToDbDate;
        this.lastUpdatedDate = lastUpdatedDate;
        this.label = label;
        this.sortLabel = sortLabel;
        this.categories = categories;
        this.storeCategory = storeCategory;
        this.usage = usage;
        this.rank = rank;
    }

    /** The row id, 0 for a row not yet inserted (the insert then assigns one). */
    public int id() {
        return id;
    }

    public String packageName() {
        return packageName;
    }

    public String className() {
        return className;
    }

    /** Serial number of the user profile the activity belongs to. */
    public long userSerial() {
        return userSerial;
    }

    public int flags() {
        return flags;
    }

    public byte[] icon() {
        return icon;
    }

    public int iconColor() {
        return iconColor;
    }

    public long versionCode() {
        return versionCode;
    }

    public long installDate() {
        return installDate;
    }

    public long addedToDbDate() {
        return addedToDbDate;
    }

    public long lastUpdatedDate() {
        return lastUpdatedDate;
    }

    public String label() {
        return label;
    }

    /** The normalized label the list is sorted and sectioned by. */
    public String sortLabel() {
        return sortLabel;
    }

    public int categories() {
        return categories;
    }

    public int storeCategory() {
        return storeCategory;
    }

    public int usage() {
        return usage;
    }

    /** The priority rank the app was given (see AppPriorityRanker). */
    public int rank() {
        return rank;
    }

    /** The rank the item binds as its own. */
    public int itemRank() {
        // Same value as rank(); the two differ only in name.
        return rank;
    }

    /** How often the app was used: the item's priority in the smart sort. */
    public int itemPriority() {
        // Same value as usage().
        return usage;
    }

    /** The item's position among equal priorities: its app categories. */
    public int itemPosition() {
        // Same value as categories().
        return categories;
    }

    /** This row with another id, e.g. the one the insert assigned. */
    public ShortcutEntry withId(int newId) {
        // Everything but the id is carried over: withId(42) on an entry with id 0 gives the same
        // row with id 42.
        return new ShortcutEntry(newId, packageName, className, userSerial, flags, icon, iconColor,
                versionCode, installDate, addedToDbDate, lastUpdatedDate, label, sortLabel,
                categories, storeCategory, usage, rank);
    }

    /** This row with other flags. */
    public ShortcutEntry withFlags(int newFlags) {
        // Only the flags differ in the new entry; the original stays unchanged.
        return new ShortcutEntry(id, packageName, className, userSerial, newFlags, icon, iconColor,
                versionCode, installDate, addedToDbDate, lastUpdatedDate, label, sortLabel,
                categories, storeCategory, usage, rank);
    }

    @Override
    public String toString() {
        // The label, icon, dates and counters are left out of this text.
        return "ShortcutEntry(id=" + id + ", " + packageName + "/" + className + ", user=" + userSerial
                + ", flags=" + flags + ")";
    }
}
