package unnamed;

/**
 * Key made of a rank and a label; two keys are equal if both match.
 *
 */
final class ItemKey {

    /** rank of the key */
    public int rank;
    /** additional slot value, not part of the equality */
    public int slot;
    /** label of the key */
    private String label;

    /**
     * Create an ItemKey object.
     * 
     * @param state
     * @param rank
     * @param label
     */
    public ItemKey(AppState state, int rank, String label) {
    	this.rank = rank;
    	// state is not stored.
    	this.label = label;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object o) {
        // slot takes no part in equality. The other key's label must be non-null.
        if (o instanceof ItemKey) {
            // check if same rank and label
            return ((ItemKey) o).label.equals(label) && ((ItemKey) o).rank ==
                rank;
        }
        return false;
    }

}
