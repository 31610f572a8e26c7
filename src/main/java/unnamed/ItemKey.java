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
     * @param oneOnly
     * @param rank
     * @param key
     */
    public ItemKey(AppState oneOnly, int rank, String key) {
    	this.rank = rank;
    	// oneOnly is not stored.
    	label = key;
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
