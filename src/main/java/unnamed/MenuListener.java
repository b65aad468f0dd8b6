package unnamed;

/**
 * Notified by ControlPanel when a control is activated.
 */
public interface MenuListener {

    /**
     * controlIndex is the index of the activated control in its ControlPanel.
     */
    void selectItem(int controlIndex);
}
