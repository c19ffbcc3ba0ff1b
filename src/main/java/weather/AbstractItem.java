/*
 * Gives expandable home-list rows a shared base: host, hosted type, nesting level and list
 * position are fixed at construction, and clicks go through Callbacks to the launcher's tiles. A
 * click on any of the row's views becomes onEvent at the row's own adapter position, and the
 * default callback passes that position to the tiles' onExpandChanged. Binding reads the tiles'
 * expanded state for that same position back into the row's flag, so the tiles, not the row, hold
 * whether it is expanded.
 */
package weather;

import android.view.View;

import dralalio.launcher.core.LauncherImpl;

/**
 * A row of the home list that stands at a fixed list position and can be expanded: a click
 * expands it (and collapses the row expanded before), a second click collapses it again.
 */
public abstract class AbstractItem extends ListItemBase implements NotificationGroup {

    /** An event on the row; a click on its view is reported as this event. */
    public static final int EVENT_CLICK = 0;

    /** What clicks on the row do. */
    public interface Callbacks {
        void onClick(int position);
    }

    private final LauncherImpl host;
    private final HsiType hsiType;
    private final int hsiLevel;
    private final int adapterPosition;
    /**
     * Not final: setViewType changes only this field, and the value first given to the super
     * constructor is not passed on again.
     */
    private int viewType;

    /** By default a click expands or collapses the row through the home list's tiles. */
    protected final Callbacks callbacks;

    /**
     * @param viewType the row's layout, also its position type in {@link ListItemBase}
     * @param hsiType what the row hosts
     * @param hsiLevel the row's nesting level under the item it belongs to
     * @param adapterPosition the row's position in the home list
     */
    public AbstractItem(LauncherImpl host, int viewType, HsiType hsiType, int hsiLevel,
            int adapterPosition, long itemKey) {
        super(host, viewType, itemKey);
        this.host = host;
        this.hsiType = hsiType;
        this.hsiLevel = hsiLevel;
        this.adapterPosition = adapterPosition;
        this.viewType = viewType;
        this.callbacks = position -> host.getTiles().onExpandChanged(position);
    }

    public LauncherImpl getHost() {
        return host;
    }

    public HsiType getHsiType() {
        return hsiType;
    }

    public int getHsiLevel() {
        return hsiLevel;
    }

    @Override
    public int getAdapterPosition() {
        return adapterPosition;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /** Handles {@code event} on the row at {@code position}: every event counts as a click. */
    public void onEvent(int position, int event) {
        // event is not read: every code takes the same path as EVENT_CLICK, so a subclass that
        // needs other events overrides this.
        callbacks.onClick(position);
    }

    /** A click on {@code view}, a view of the row. */
    public void onViewClick(HsiAdapter.HsiViewHolder holder, View view) {
        // Uses the position fixed at construction, not the holder's current position, so expansion
        // changes for the position this row was created at.
        onEvent(getAdapterPosition(), EVENT_CLICK);
    }

    /** Shows the row's state in {@code holder}: whether it is expanded. */
    public void bindViewHolder(HsiAdapter.HsiViewHolder holder) {
        setFlagExpanded(host.getTiles().isExpanded(getAdapterPosition()));
    }

    @Override
    protected void bindContent(HsiAdapter.HsiViewHolder holder) {
        bindViewHolder(holder);
    }
}
