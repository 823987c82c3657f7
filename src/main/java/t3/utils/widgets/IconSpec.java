package t3.utils.widgets;

import org.eclipse.swt.graphics.Image;

/**
 * Holds an image together with a width and height in final fields; the size is stored as given,
 * not read from the image.
 */
class IconSpec {
	private final Image icon;
	private final int width;
	private final int height;

	public IconSpec(Image icon, int width, int height) {
		this.icon = icon;
		this.width = width;
		this.height = height;
	}

	public Image getIcon() {
		return this.icon;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
