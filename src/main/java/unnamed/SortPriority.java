package unnamed;

/**
 * The priority a Prioritized value carries.
 */
public enum SortPriority {
    HIGHEST
}
