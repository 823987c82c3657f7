/*
 * Wraps a ResourceItem for display and lets its share target change without touching the wrapped
 * item. The target starts as the resource's own and can be replaced through setTarget.
 * copyResource then builds a new ResourceItem from the resource's name, owner, creation time, size
 * and shared flag, plus the wrapper's current target.
 */
package app.sharing.folder;

import t3.team.ResourceItem;
import t3.team.ShareTarget;
import t3.utils.NumberFormats;
import t3.utils.ResourceWrapperBase;

public class ResourceCopyWrapper extends ResourceWrapperBase {

    private ShareTarget target;
    private ResourceItem resource;

    public ResourceCopyWrapper(ResourceItem resource) {
        super(null, null, null);
        this.resource = resource;
        target = resource.getShareTarget();
    }

    public ShareTarget getTarget() {
        return target;
    }

    public void setTarget(ShareTarget mappedResource) {
        this.target = mappedResource;
    }

    public boolean isShared() {
        return resource.isShared();
    }

    @Override
    public String getDisplayName() {
        return NumberFormats.normalizeName(resource.getName());
    }

    @Override
    public String getDescription() {
        return resource.getDescription();
    }

    public ResourceItem copyResource() {
        ResourceItem copy = new ResourceItem();
        copy.setName(resource.getName());
        copy.setOwner(resource.getOwner());
        copy.setCreated(resource.getCreated());
        copy.setSize(resource.getSize());
        copy.setShared(resource.isShared());
        copy.setShareTarget(target);
        return copy;
    }

}
