/*
 * Wraps a ColumnLabelProvider so it can be used where a styled label provider is needed. Text
 * becomes a StyledString with no styles, and the image, listeners, label properties and disposal
 * are passed straight to the wrapped provider.
 */
package t3.utils.viewers;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Offers a plain label provider's text and image as a styled label.
 */
public class StyledLabelAdapter implements IStyledLabelProvider {
    private final ColumnLabelProvider provider;

    public StyledLabelAdapter(ColumnLabelProvider provider) {
        this.provider = provider;
    }

    /**
     * A StyledString made from plain text carries no style ranges, so the label looks as the
     * wrapped provider gives it.
     */
    @Override
    public StyledString getStyledText(Object element) {
        return new StyledString(provider.getText(element));
    }

    @Override
    public Image getImage(Object element) {
        return provider.getImage(element);
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        provider.addListener(listener);
    }

    /**
     * Disposing the adapter also disposes the wrapped provider, so the provider must not be used
     * or disposed elsewhere afterwards.
     */
    @Override
    public void dispose() {
        provider.dispose();
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return provider.isLabelProperty(element, property);
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        provider.removeListener(listener);
    }
}
