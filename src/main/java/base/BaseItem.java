package base;

/**
 * Base of the list items (sections).
 */
public class BaseItem {
}
