/*
 * A Java interface that a notification row reads its group row's position, key and layout through;
 * setViewType lets that layout be changed after the row exists.
 */
package weather;

/**
 * A row of the home list that notification rows are shown for: a notification row takes its
 * list position and key, and shares its view type.
 *
 * <p>Declared in Java so that Kotlin reads the accessors as properties while rows override them
 * as functions.
 */
public interface NotificationGroup {

    /** The row's position in the home list. */
    int getAdapterPosition();

    /** The row's stable key (see {@link ListItemBase#getItemKey()}). */
    long getItemKey();

    /** Which layout the row uses. */
    int getViewType();

    void setViewType(int viewType);
}
