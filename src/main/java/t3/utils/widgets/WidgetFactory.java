/*
 * Base type for objects that create one SWT widget under a given parent, holding shared static
 * instances of concrete factories and the builders that the table, tree and tool-bar subclasses
 * call with fixed flags. buildTable and buildTree turn the flags into style bits, read the
 * dark-theme setting once at creation, and only then hook EraseItem to adjust grid lines,
 * selection and text colours. The tool bar re-checks its dark-icon setting on each paint, taking
 * faded icons and arrows from createDisabledImage.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.utils.Platform;
import t3.utils.gui.ImageRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;

public abstract class WidgetFactory {

	/**
	 * Each shown subclass builds a fresh widget on every call, so one shared instance can serve
	 * many parents.
	 */
	public abstract Widget createWidget(Composite parent);
	
	public static final WidgetFactory defaultComboFactory = new ComboFactory();
	public static final WidgetFactory comboFactory = new EditableComboFactory();
	
	public static final WidgetFactory textFactory = new TextFactory();
	public static final WidgetFactory multiLineTextFactory = new MultiLineTextFactory();
	public static final WidgetFactory labelFactory = new LabelFactory();
	public static final WidgetFactory buttonFactory = new ButtonFactory();
	public static final WidgetFactory styledTextFactory = new StyledTextFactory();
	public static final WidgetFactory passwordFieldFactory = new PasswordFieldFactory();
	public  static final WidgetFactory passwordTextFactory = new PasswordTextFactory();
	public static final WidgetFactory checkButtonFactory = new CheckButtonFactory();
	public static final WidgetFactory spinnerFactory = new SpinnerFactory();
	public static final WidgetFactory toolBarFactory = new ToolBarFactory();

	/**
	 * The caller's style bits are ORed with SWT.FLAT; on macOS the foreground comes from the
	 * theme's "text" colour, passing system black as the second argument.
	 */
	static ToolBar buildToolBar(Composite parent, int style) {
		ToolBar bar = new ToolBar(parent, SWT.FLAT | style);
		if ( Platform.isMac() ) {
			bar.setForeground(Theme.getColor("text", Display.getCurrent().getSystemColor(SWT.COLOR_BLACK)));
		}
		// Runs on each repaint, so dark-icon mode and disabled images follow the current theme and
		// enabled state.
		bar.addPaintListener(event -> {
			if ( ThemeManager.INSTANCE.useDarkIcons() ) {
				for ( ToolItem item : bar.getItems() ) {
					Rectangle bounds = item.getBounds();
					Image image = item.getImage();
					// draw the drop-down arrow ourselves so it stays visible on dark backgrounds
					if ( !Platform.isLinux() && (item.getStyle() & SWT.DROP_DOWN) != 0 ) {
						Image arrow = ImageRegistry.getImage("t3/utils/Icons8/dark/Dropdown-arrow.png");
						Image arrowImage = item.isEnabled() ? arrow : createDisabledImage(arrow);
						Rectangle arrowBounds = arrowImage.getBounds();
						event.gc.setBackground(bar.getBackground());
						// Clears the native arrow: a strip in the bar background from left to the
						// item's right edge, full item height. Example: item x 100, width 40,
						// enabled arrow 9 wide, scaleX(7) returning 7 gives left 124 and a
						// 16-pixel strip.
						int left = bounds.x + bounds.width - (item.isEnabled() ? arrowBounds.width : 9)
								- FutureUtils.scaleX(Platform.isMac() ? 1 : 7);
						event.gc.fillRectangle(left, bounds.y, bounds.x + bounds.width - left, bounds.height);
						// The arrow goes into a fixed 9 by 6 box offset by scaleX(4) rather than 7
						// off-mac, so it lies inside the cleared strip, centred on the bar height
						// and moved down by scaleY(1).
						event.gc.drawImage(arrowImage, arrowBounds.x, arrowBounds.y, arrowBounds.width, arrowBounds.height,
								bounds.x + bounds.width - (item.isEnabled() ? arrowBounds.width : 9)
								- FutureUtils.scaleX(Platform.isMac() ? 1 : 4),
								bar.getBounds().height / 2 - (item.isEnabled() ? arrowBounds.height : 6) / 2 + FutureUtils.scaleY(1),
								9, 6);
						// createDisabledImage returns a new Image on each paint, so it is disposed
						// once drawn to release its native resources.
						if ( arrowImage != arrow ) {
							arrowImage.dispose();
						}
					}
					// Generated at most once per item: the null check on the disabled image stops
					// later paints from making another.
					if ( !item.isEnabled() && image != null && (Platform.isLinux() || Platform.isWindows())
							&& item.getDisabledImage() == null ) {
						item.setDisabledImage(createDisabledImage(item.getImage()));
					}
				}
			} else if ( Platform.isLinux() ) {
				// Outside dark-icon mode only Linux gets generated disabled images, with the same
				// once-per-item check.
				for ( ToolItem item : bar.getItems() ) {
					if ( !item.isEnabled() && item.getImage() != null && item.getDisabledImage() == null ) {
						item.setDisabledImage(createDisabledImage(item.getImage()));
					}
				}
			}
		});
		return bar;
	}

	/** Returns a copy of the image with every non-transparent pixel made semi-transparent. */
	public static Image createDisabledImage(Image image) {
		// Works on a clone of the image data; the caller owns the returned Image and must dispose
		// it.
		ImageData data = (ImageData) image.getImageData().clone();
		// Images without per-pixel alpha get one built from their transparency mask, so the fade
		// below has a value for every pixel.
		if ( data.alphaData == null ) {
			ImageData mask = data.getTransparencyMask();
			data.alphaData = new byte[data.width * data.height];
			for ( int y = 0; y < data.height; y++ ) {
				for ( int x = 0; x < data.width; x++ ) {
					// Mask pixels that are set become fully opaque (255) and clear ones fully
					// transparent (0); with no mask every pixel is opaque.
					data.alphaData[y * data.width + x] = (byte) (mask == null || mask.getPixel(x, y) != 0 ? 255 : 0);
				}
			}
			// Clears the mask, transparent pixel and global alpha so the new alpha array alone
			// decides transparency.
			data.maskData = null;
			data.transparentPixel = -1;
			data.alpha = -1;
		}
		// Any nonzero alpha, 255 (stored as signed -1) or partial like 200, becomes 90;
		// transparent pixels stay 0, keeping the shape.
		for ( int i = 0; i < data.alphaData.length; i++ ) {
			if ( data.alphaData[i] != 0 ) {
				data.alphaData[i] = 90;
			}
		}
		return new Image(image.getDevice(), data);
	}

	public static final WidgetFactory defaultTableFactory = new DefaultTableFactory();
	public static final WidgetFactory plainTableFactory = new PlainTableFactory();
	public static final WidgetFactory tableFactoryFooter = new TableFactoryWithFooter();
	public static final WidgetFactory listTableFactory = new ListTableFactory();
	public static final WidgetFactory tableFactoryNoLines = new TableFactoryNoLines();
	public static final WidgetFactory compactTableFactory = new CompactTableFactory();
	public static final WidgetFactory singleHeaderTableFactory = new SingleHeaderTableFactory();
	public static final WidgetFactory borderlessTableFactory = new BorderlessTableFactory();
	public static final WidgetFactory headerTableFactory = new HeaderTableFactory();
	public static final WidgetFactory multiSelectTableFactory = new MultiSelectTableFactory();
	public static final WidgetFactory checkTableFactory = new CheckTableFactory();
	public static final WidgetFactory simpleTableFactory = new SimpleTableFactory();
	public static final WidgetFactory propertyTableFactory = new PropertyTableFactory();
	public static final WidgetFactory editableTableFactory = new EditableTableFactory();
	public static final WidgetFactory virtualTableFactory = new VirtualTableFactory();
	public static final WidgetFactory scrollingTableFactory = new ScrollingTableFactory();
	public static final WidgetFactory gridTableFactory = new GridTableFactory();
	public static final WidgetFactory stripedTableFactory = new StripedTableFactory();
	public static final WidgetFactory tableFactoryCheckbox = new CheckboxTableFactory();
	public static final WidgetFactory wrappedTableFactory = new WrappedTableFactory();
	public static final WidgetFactory fixedTableFactory = new FixedTableFactory();
	public static final WidgetFactory wideTableFactory = new WideTableFactory();
	public static final WidgetFactory detailTableFactory = new DetailTableFactory();
	public static final WidgetFactory readOnlyTableFactory = new ReadOnlyTableFactory();
	public static final WidgetFactory summaryTableFactory = new SummaryTableFactory();

	public static final WidgetFactory sortedTableFactory = new SortedTableFactory();
	public static final WidgetFactory treeFactoryLines = new TreeFactoryWithLines();
	public static final WidgetFactory simpleTreeFactory = new SimpleTreeFactory();
	public static final WidgetFactory connectionListenerFactory = new ConnectionListener();
	public static final WidgetFactory connectionExceptionFactory = new ConnectionException();
	public static final WidgetFactory checkTreeFactory = new CheckTreeFactory();
	public static final WidgetFactory treeFactoryPlainSelectable = new TreeFactoryPlainSelectable();
	public static final WidgetFactory fullTreeFactory = new FullTreeFactory();
	public static final WidgetFactory treeFactoryHeader = new TreeFactoryWithHeader();

	public static final WidgetFactory navigationTreeFactory = new NavigationTreeFactory();
	public static final WidgetFactory outlineTreeFactory = new OutlineTreeFactory();
	public static final WidgetFactory compactTreeFactory = new CompactTreeFactory();
	public static final WidgetFactory treeFactory = new TreeFactory();
	public static final WidgetFactory treeFactoryNoHeader = new TreeFactoryNoHeader();
	public static final WidgetFactory borderlessTreeFactory = new BorderlessTreeFactory();
	public static final WidgetFactory multiSelectTreeFactory = new MultiSelectTreeFactory();
	public static final WidgetFactory treeFactoryPlain = new TreeFactoryPlain();
	public static final WidgetFactory projectTreeFactory = new ProjectTreeFactory();
	public static final WidgetFactory virtualTreeFactory = new VirtualTreeFactory();
	public static final WidgetFactory scrollingTreeFactory = new ScrollingTreeFactory();
	public static final WidgetFactory stripedTreeFactory = new StripedTreeFactory();


	static Table buildTable(Composite parent, boolean header, boolean lines, boolean multiSelect, boolean allowSelection, boolean checkBoxes, boolean virtual, boolean border) {
		// Scroll bars are always on; full-row selection is forced on Windows even when
		// allowSelection is false. Example: header, lines, multiSelect and border give BORDER,
		// H_SCROLL, V_SCROLL, MULTI.
		int style = (border ? SWT.BORDER : 0) | SWT.H_SCROLL | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE) | ((allowSelection || Platform.isWindows()) ? SWT.FULL_SELECTION : 0) | (checkBoxes ? SWT.CHECK : 0) ;
		if ( virtual ) style = style | SWT.VIRTUAL;
		Table t = new Table(parent, style);
		t.setHeaderVisible(header);
	
		// Native grid lines are turned off on Windows under a dark theme; the EraseItem listener
		// below draws them instead.
		t.setLinesVisible(lines && ( !Platform.isWindows() || !ThemeManager.INSTANCE.currentThemeIsDark()  ));
		
		// Evaluated once at creation: a table built under a light theme keeps no custom drawing if
		// the theme later turns dark.
		if ( ThemeManager.INSTANCE.currentThemeIsDark() ) {
			t.addListener(SWT.EraseItem, event -> {
				TableItem it = (TableItem) event.item;
				GC gc = event.gc;
				if ( lines && Platform.isWindows() ) {
					boolean lastItem = it.equals( t.getItem( t.getItemCount() - 1 ) );
					gc.setBackground(Theme.getColor("smooth-border"));
					event.gc.fillRectangle(event.x+event.width-1, event.y, 1, event.height);
					if ( lastItem ) event.gc.fillRectangle(event.x, event.y+event.height-1, event.width, 1);
					// Shrinking the event area keeps the rest of the erase, including the
					// selection fill below, off the one-pixel lines just drawn.
					event.width--;
					if ( lastItem ) event.height--;
				}
				if ( (event.detail & SWT.SELECTED) != 0 ) {
					// Without allowSelection, selected rows only get black text; no highlight fill
					// is painted here.
					if ( !allowSelection ) {
						it.setForeground(it.getDisplay().getSystemColor(SWT.COLOR_BLACK));
					} else {
						if ( Platform.isWindows() ) {
							gc.setBackground(it.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
							Rectangle r = event.getBounds();
							// Above 200 dpi the fill is moved up one pixel while keeping its
							// height.
							if ( FutureUtils.getDpi()>200 ) {
								r.y = r.y-1;
							}
							gc.fillRectangle(r);
						}
					}
				} else {
					// Unselected rows get the table's foreground back, undoing the black set while
					// they were selected.
					it.setForeground(t.getForeground());
				}
			});
		}
		
		t.addListener(SWT.MeasureItem, (event) -> {		
			// Fixes each row to 20 pixels times the scale factor, rounded: scale 1.25 gives 25,
			// 1.5 gives 30.
			event.height = (int)Math.round(20.0 * FutureUtils.getScaleFactor() );
		});

		return t;
	}
	
	/**
	 * Flags are positional in a different order from buildTable: checkBoxes comes fourth, border
	 * fifth, and the last flag is horizontal scrolling.
	 */
	static Tree buildTree(Composite parent, boolean header, boolean lines, boolean multiSelect, boolean checkBoxes, boolean border, boolean virtual, boolean horizontalScroll) {
		int style = (border ? SWT.BORDER : 0) | (horizontalScroll ? SWT.H_SCROLL : SWT.NO_SCROLL) | SWT.V_SCROLL | SWT.FULL_SELECTION | (multiSelect ? SWT.MULTI : SWT.SINGLE) | (virtual ? SWT.VIRTUAL : 0);
		if ( checkBoxes ) style = style | SWT.CHECK;
		Tree t = new Tree(parent, style);
		t.setHeaderVisible(header);

		t.setLinesVisible(lines && ( !Platform.isWindows() || !ThemeManager.INSTANCE.currentThemeIsDark()  ));
		
		if ( ThemeManager.INSTANCE.currentThemeIsDark() ) {
			
			t.addListener(SWT.EraseItem, event -> {
				final TreeItem it = (TreeItem) event.item;
				
				boolean lastItem = false;
				// The last-item lookup runs only where its result is used: Windows with lines, for
				// collapsed rows (bottom line) or selected rows (height trim).
				if (Platform.isWindows() && lines && (!it.getExpanded() || (event.detail & SWT.SELECTED) != 0 )) {
					lastItem = TreeItemUtil.isLastItem(it);
				}
				if ( lines ) {
					if ( Platform.isWindows() ) {
						event.gc.setBackground(Theme.getColor("smooth-border"));
						event.gc.fillRectangle(event.x+event.width-1, event.y, 1, event.height);
						if ( !it.getExpanded() ) {
							if (lastItem) {
								event.gc.fillRectangle(event.x, event.y+event.height-1, event.width, 1);
							}
						}
					}
				}
				// On Windows the selection is painted with the system selection colours, after
				// trimming the area off the drawn lines.
				if ( (event.detail & SWT.SELECTED) != 0 && Platform.isWindows() ) {
					if ( lines ) {
						event.width--;
						if (lastItem) {
							event.height--;
						}
					}
					GC gc = event.gc;
					gc.setForeground(it.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
					gc.setBackground(it.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
					gc.fillRectangle(event.getBounds());
					// Clearing the SELECTED bit stops the native selection from being drawn over
					// this fill.
					event.detail &= ~SWT.SELECTED;
				} else if ( (event.detail & SWT.HOT) != 0 && Platform.isWindows() ) {
					it.setForeground(it.getForeground());
				} else {
					it.setForeground(it.getForeground());
				}
			});
		}

		if ( Platform.isWindows() ) {
			// stretch items to the full client width when the tree has no columns
			t.addListener(SWT.MeasureItem, (event) -> {
				// Example: with client width 300, an item at x 40 and 100 wide becomes 260 wide;
				// items already reaching the edge are left alone.
				if( (t.getClientArea().width > event.x + event.width) && t.getColumnCount()< 1){
					event.width = t.getClientArea().width - event.x;  
				}
			});
		}
		
		t.addListener(SWT.MeasureItem, (event) -> {
			
			event.height = (int)Math.round(20.0 * FutureUtils.getScaleFactor() );
		});

		return t;
	}
}
