package expandable;

/**
 * A list item that can be expanded (a chapter showing its sections).
 */
public class ExpandableItem {

    private boolean expanded;

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
