/*
 * A privilege pairs one resource target with a list of attributes. Cloning gives a new object with
 * its own resource copy and its own attribute list, while the attribute elements stay shared.
 */
package t3.utils.aw.roles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;

public class Privilege implements Cloneable {

    protected PrivilegeResource resource;
    protected List attributes;

    public Privilege() {
        attributes = new ArrayList();
        // The default target is an empty database and collection, so neither the cluster nor the
        // anyResource flag is set.
        resource = PrivilegeResource.create("", "");


    }

    public Privilege(PrivilegeResource resource) {
        attributes = new ArrayList();
        this.resource = resource;

    }

    public PrivilegeResource getResource() {
        return resource;
    }

    public void setResource(PrivilegeResource resource) {
        this.resource = resource;
    }

    public List getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException{
        Privilege copy = new Privilege();
        copyTo(copy);
        return copy;
    }

    /**
     * PrivilegeResource holds only a boolean and String state, so its shallow clone is a full copy. The
     * attribute list is new but holds the same elements.
     */
    public void copyTo(Privilege copy) {
        try {
            // If cloning fails, the exception is dropped and the copy keeps the resource it
            // already had, which for clone() is the default empty one.
            copy.resource = (PrivilegeResource)resource.clone();
        }
        catch (CloneNotSupportedException ex) {
        }

        copy.attributes = new ArrayList(attributes);
    }

    public static Image getIcon() {
        return IconRegistry.getImage(IconType.Privilege);
    }
}
