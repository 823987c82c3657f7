package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.bson.BsonElement;

/**
 * A field of the collection in the masking order, with the value it was seen with.
 */
public class MaskingItem {
    /**
     * No equals is defined, so indexOf and swap match items by identity.
     */
    private final BsonElement target;

    public MaskingItem(BsonElement target) {
        this.target = target;
    }

    public BsonElement getTarget() {
        return target;
    }
}
