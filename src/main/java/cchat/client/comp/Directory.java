/*
 * Draws a flat Vector of DirItems as an indented tree, one row per revealed item starting at
 * headItem, for up to displayNum rows. A click selects an item; a second release on it within 250
 * ms opens or closes a drawer or posts ITEM_ACTIVATED. Drawer changes and resizes post custom
 * events to the parent; DirectoryViewer listens for them to resync its scrollbar. The list must
 * keep each item's descendants directly after it, since invalidateUntil walks forward to find
 * them. revealedItems and displayAble stay correct only if calcDisplayable runs after each change.
 */
package cchat.client.comp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.NoSuchElementException;
import java.util.Vector;

public class Directory extends Panel
{
	/**
	 * Every item in display order, each parent before its children.
	 */
	Vector dirItems;
	/**
	 * curItem is the highlighted row; headItem is where paint starts looking for the top row.
	 */
	DirItem curItem, headItem;
	int displayNum = 6;
	/**
	 * displayedItems holds the rows of the last paint, indexed by row for mouseUp. revealedItems
	 * holds all visible items, in list order.
	 */
	Vector displayedItems, revealedItems;
	int displayAble;
	final static int minWidth = 70;
	
	private int normWidth = 200;
	
	private DirItem lastClicked;
	private long clickTime;
	
	private Font indexFont;
	private Font headingFont;
	
	private Color textColor;
	private Color highColor;
	private Color highBackground;
	private Color backgroundColor;
	
	public static Image drawerImage;
	public static Image draweropenImage;
	public static Image itemImage;
	
	final static int imageWidth = 16;
	final static int imageHeight = 16;
	
	public void clear(DirItem newTop)
	{
		Vector Holder = new Vector();
		
		if (newTop != null)
		{
			Holder.addElement(newTop);
		}
		
		dirItems = Holder;
		curItem = newTop;
		headItem = curItem;
		
		initFonts();
	}
	
	/**
	 * Keeps the given vector itself, so later changes to it show up here. An empty vector leaves
	 * no current or head item.
	 */
	public void clear(Vector newItems)
	{
		dirItems = newItems;
		try
		{
			curItem = (DirItem) newItems.firstElement();
			headItem = curItem;
		} catch (Exception e)
		{
			// An empty vector leaves no current or head item.
			curItem = null;
			headItem = null;
		}
		initFonts();
	}
	
	public Directory(Vector items)
	{
		dirItems = items;
		try
		{
			curItem = (DirItem) items.firstElement();
		} catch (NoSuchElementException e)
		{
			curItem = null;
		}
		headItem = curItem;
		
		initFonts();
	}
	
	public Directory(Vector items, int displays)
	{
		this(items);
		displayNum = displays;
	}
	
	public Directory(int displays)
	{
		this();
		displayNum = displays;
	}
	
	public Directory(DirItem top)
	{
		clear(top);
	}
	
	public Directory()
	{
		clear((DirItem)null);
	}
	
	/**
	 * Row height is the larger of 16 and the heading font size, plus 2. With 6 rows and a 12-point
	 * font: 6 * 18 + 8 = 116. paint itself always steps rows by 18 pixels.
	 */
	public Dimension minimumSize()
	{
		int minFontHeight = 16;
		
		if (headingFont.getSize()>minFontHeight)
			minFontHeight = headingFont.getSize();
		
		return new Dimension(
			minWidth,
			displayNum * (minFontHeight + spacing) + 2 * margin);
	}
	
	public Dimension preferredSize() {
		
		int minFontHeight = 16;
		
		if (headingFont.getSize()>minFontHeight)
			minFontHeight = headingFont.getSize();
		
		return new Dimension(
			normWidth,
			displayNum * (minFontHeight + spacing) + 2 * margin);
	}
	
	private Image offI;
	
	/**
	 * Draws into an off-screen image made lazily at the current bounds; reshape replaces that
	 * image at the new size.
	 */
	public void update(Graphics g)
	{
		
		if (offI == null)
		{
			offI = createImage(
				bounds().width,
				bounds().height);
		}
		
		Graphics og = offI.getGraphics();
		og.clearRect(0, 0, bounds().width, bounds().height);
		synchronized (offI)
		{
			this.paint(og);
		}
		og.dispose();
		g.drawImage(offI, 0, 0, this);
		
	}
	
	/**
	 * Collects the items whose isRevealed is true, in list order. The count becomes the scrollbar
	 * maximum.
	 */
	private void calcDisplayable()
	{
		revealedItems = new Vector();
		
		int idx = 0;
		
		for (idx = 0; idx < dirItems.size(); idx++)
		{
			DirItem item;
			
			item = (DirItem) dirItems.elementAt(idx);
			
			if (item.isRevealed())
			{
				revealedItems.addElement(item);
			}
		}
		
		displayAble = revealedItems.size();
	}
	
	public void paint(Graphics g)
	{
		
		Image imToDraw;
		
		displayedItems = null;
		
		// With no head item it takes the first element; an empty list draws only the frame.
		if (headItem == null) {
			try {
				headItem = (DirItem) dirItems.firstElement();
			} catch (NoSuchElementException e)
			{
				
				
				g.setColor(getParent().getBackground());
				g.draw3DRect(0, 0, bounds().width - 1, bounds().height - 1, false);
				g.draw3DRect(1, 1, bounds().width - 3, bounds().height - 3, false);
				
				return;
			}
		}
		
		int displayed = 0;
		DirItem item = headItem;
		
		displayedItems = new Vector();
		// Walks forward from headItem, skipping hidden items, until displayNum rows are drawn or
		// the list ends.
		while (displayed < displayNum)
		{
			imToDraw = null;
			
			if (item.isRevealed())
			{
				displayedItems.addElement(item);
				

				// Icon x is 4 + indent * 18: indent 2 gives 40, and the text starts at 40 + 16 + 2
				// = 58. Row y is 4 + row * 18.
				int avail = margin + (item.getIndent() * (imageWidth + spacing));
				
				Font fonToDraw;
				
				if (item.isDrawer())
				{
					fonToDraw = headingFont;
					
					if (item.isOpen())
						imToDraw = draweropenImage;
					else
						imToDraw = drawerImage;
				} else
				{
					fonToDraw = indexFont;
					imToDraw = itemImage;
				}
				
				g.setFont(fonToDraw);
				
				FontMetrics fm = g.getFontMetrics();
				
				g.drawImage(imToDraw, avail, margin + (displayed * (imageHeight + spacing)), this);
				
				// The highlight starts one pixel left of the text and is 2 pixels wider than the
				// string.
				if (item == curItem) {
					g.setColor(highBackground);
					g.fillRect(
						avail + imageWidth + spacing - 1,
						margin + (displayed * (imageHeight + spacing)),
						fm.stringWidth(item.getDescription()) + spacing,
						fm.getAscent() + fm.getDescent());
					g.setColor(highColor);
				} else {
					g.setColor(textColor);
				}
				
				g.drawString(
					item.getDescription(),
					avail + imageWidth + spacing,
					margin + (displayed * (imageHeight + spacing)) + fm.getAscent());
				
				
				displayed++;
			}
			
			// indexOf scans the vector, so each step costs a linear search. Reaching the last item
			// forces the loop to end.
			if (dirItems.indexOf(item) >= dirItems.size() - 1)
			{
				
				
				
				displayed = displayNum;
			} else
			{
				item = (DirItem) dirItems.elementAt(dirItems.indexOf(item) + 1);
			}
		}
		
		g.setColor(getBackground());
		
		g.draw3DRect(0, 0, bounds().width - 1, bounds().height - 1, false);
		g.draw3DRect(1, 1, bounds().width - 3, bounds().height - 3, false);
		
	}
	
	private final int spacing = 2;
	private final int margin = 4;
	/**
	 * Greatest gap in ms between two releases on the same item for them to count as a double
	 * click.
	 */
	private final long doubleClickTime = 250;
	private int fontSize = 12;
	private String fontName = new String("Helvetica");
	
	/**
	 * Also sets the colours and recomputes the revealed items. Every constructor path and both
	 * clear methods run it.
	 */
	private void initFonts()
	{
		headingFont = new Font(fontName, Font.BOLD, fontSize);
		indexFont = new Font(fontName, Font.PLAIN, fontSize);
		
		textColor = Color.black;
		highColor = Color.white;
		highBackground = Color.blue.darker();
		backgroundColor = Color.white;
		setBackground(backgroundColor);
		
		calcDisplayable();
	}
	
	// Invalidate the items following start until reaching a sibling under par
	private void invalidateUntil(DirItem start, DirItem par)
	{
		DirItem last;
		
		// Relies on descendants following start directly. If A has children A1 and A2 and is
		// followed by its sibling B, closing A invalidates A1 and A2 and stops at B. For a root,
		// par is null, so the walk stops at the next root.
		last = (DirItem) dirItems.lastElement();
		
		while (start != last)
		{
			start = (DirItem) dirItems.elementAt(dirItems.indexOf(start) + 1);
			
			if (start.getParent() == par)
			{
				break;
			}
			
			start.invalidate();
		}
	}
	
	/**
	 * Event ids 2000 to 2004, posted to the parent with the item, or null, as the argument.
	 */
	public final static int DRAWER_EVENT = 2000;
	public final static int ITEM_ACTIVATED = DRAWER_EVENT + 1;
	public final static int DRAWER_OPENED = ITEM_ACTIVATED + 1;
	public final static int DRAWER_CLOSED = DRAWER_OPENED + 1;
	public final static int VALUES_CHANGED = DRAWER_CLOSED + 1;
	
	/**
	 * When false, a double click on a drawer posts ITEM_ACTIVATED instead of toggling it.
	 */
	public boolean activeDrawers = true;
	
	private void itemDoubled(DirItem item, boolean image)
	{
		// A drawer toggles on a double click on its icon, or anywhere if it has no reference;
		// otherwise ITEM_ACTIVATED is posted.
		if ((image || item.getReference() == null)
			&& activeDrawers
			&& item.isDrawer()
			)
		{
			if (item.isOpen())
			{
				item.close();
				// The caches are invalidated before calcDisplayable so the descendants' visibility
				// is recomputed from the new open state.
				invalidateUntil(item, item.getParent());
				calcDisplayable();
				getParent().postEvent(new Event(this, DRAWER_CLOSED, item));
			} else
			{
				item.open();
				invalidateUntil(item, item.getParent());
				calcDisplayable();
				getParent().postEvent(new Event(this, DRAWER_OPENED, item));
			}
		} else {
			getParent().postEvent(new Event(this, ITEM_ACTIVATED, item));
		}
	}
	
	/**
	 * item is a row index into displayedItems and loc is the click's x. Any click makes the row
	 * current.
	 */
	private void itemUpped(long when, int item, int loc)
	{
		
		boolean image = false;
		DirItem clicked;
		
		clicked = (DirItem) displayedItems.elementAt(item);
		curItem = clicked;
		
		// Was the click on the item's icon?
		if (loc >= margin + ((imageWidth + spacing) * clicked.getIndent())
			&& loc <=
				margin
			+ ((imageWidth + spacing)
			* clicked.getIndent())
			+ imageWidth)
		{
			image = true;
		}
		// clickTime is updated on every release, so a third quick release counts as another double
		// click.
		if (clicked == lastClicked && when - clickTime < doubleClickTime)
		{
			itemDoubled(clicked, image);
		}
		clickTime = when;
		lastClicked = clicked;
		
		repaint();
	}
	
	public boolean mouseUp(Event e, int x, int y) {
		// Only releases over drawn rows are handled here; all others go to the superclass.
		if (displayedItems != null && y >= margin && y < margin + ((imageHeight + spacing) * displayedItems.size()))
		{
			
			// Rows are 18 pixels tall starting at y=4; y=40 gives row 2.
			int line = (y - margin) / (imageHeight + spacing);
			
			itemUpped(e.when, line, x);
			
			return true;
		} else {
			return super.mouseUp(e, x, y);
		}
	}
	
	/**
	 * Clamped to at least 70. This affects preferredSize only and does not trigger a new layout.
	 */
	public void setWidth(int wth)
	{
		if (wth < minWidth) wth = minWidth;
		normWidth = wth;
		return;
	}
	public void reshape(int newx, int newy, int newwidth, int newheight)
	{
		// Rows that fit: (h - 8 + 2) / 18, at least 1. A height of 116 gives 110 / 18 = 6.
		int newNumItems = newheight - (2 * margin) + spacing;
		newNumItems /= (imageHeight + spacing);
		
		if (newNumItems < 1) newNumItems = 1;
		displayNum = newNumItems;
		calcDisplayable();
		
		// Posted before the superclass reshape, so a listener sees the new row count but the old
		// bounds.
		getParent().postEvent(new Event(this, VALUES_CHANGED, null));
		
		offI = createImage(newwidth, newheight);
		
		super.reshape(newx, newy, newwidth, newheight);
	}
}
