package weather;

import dralalio.launcher.icon.CustomIconEntity;

import java.util.List;

/**
 * Reads and removes the custom icons stored for items (the CustomIcon table). Must not be called
 * on the main thread.
 */
public interface CustomIconDataDao {

    /**
     * The icons stored for the item under the launcher icon pack, with their image data, in
     * suggestion order.
     */
    List<CustomIconEntity> getIcons(int itemId, int itemType, String launcherIppn);

    /** Removes every icon stored for the item, under all icon packs. */
    void deleteIcons(int itemId, int itemType);
}
