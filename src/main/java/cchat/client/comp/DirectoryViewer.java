/*
 * Pairs a Directory with a vertical scrollbar in a GridBag row; the scroll value is the index,
 * within the revealed items, of the top row. Moving the scrollbar sets the directory's headItem.
 * Drawer and resize events from the directory make calcValues resync the scrollbar's range.
 */
package cchat.client.comp;

import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.util.Vector;

public class DirectoryViewer extends Panel
{
	Scrollbar scroller;
	Directory dir;
	
	public void clear(Vector newItems)
	{
		dir.clear(newItems);
		calcValues();
		repaint();
	}
	
	public void clear(DirItem newTop)
	{
		dir.clear(newTop);
		calcValues();
		repaint();
	}
	
	public void clear()
	{
		clear((DirItem) null);
	}
	
	public DirectoryViewer()
	{
		this(new Directory());
	}
	
	public DirectoryViewer(Directory d)
	{
		dir = d;
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		
		
		// The directory takes all spare space; the scrollbar, with weightx 0, ends the row at its
		// own width.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		
		setLayout(gbl);
		
		gbc.gridwidth = 1;
		gbl.setConstraints(dir, gbc);
		
		
		scroller = new Scrollbar(Scrollbar.VERTICAL);
		scroller.setLineIncrement(1);
		// Set once from the row count at construction; resizes do not update it.
		scroller.setPageIncrement(dir.displayNum);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0;
		gbl.setConstraints(scroller, gbc);
		
		add(dir);
		calcValues();
		add(scroller);
	}
	
	/**
	 * For example, with 10 revealed items, 6 rows and the head at index 3, the scrollbar gets
	 * value 3, visible 6 and range 0 to 10.
	 */
	void calcValues()
	{
		
		
		int whereValue, max;
		
		whereValue = dir.revealedItems.indexOf(dir.headItem);
		max = dir.displayAble;
		if (whereValue >= 0)
		{
			scroller.setValues(whereValue,
				dir.displayNum,
				0, max);
			
			// Everything fits: scroll back to the top
			if (max <= dir.displayNum)
			{
				
				
				// When every item fits, the directory also scrolls back so the first revealed item
				// becomes the head.
				scroller.setValue(0);
				setDirectory();
			}
		} else {
			

			
			// The head is hidden (inside a closed drawer), so the scrollbar is zeroed and headItem
			// is left as it is.
			scroller.setValues(0, dir.displayNum, 0, 0);
		}
	}
	
	void setDirectory()
	{
		if (dir.revealedItems.size() > 0)
		{
			// Guards against a scroll value past the end of the revealed list.
			if (scroller.getValue() < dir.revealedItems.size())
			{
				dir.headItem = (DirItem) dir.revealedItems.elementAt(scroller.getValue());
			}
		}
		dir.repaint();
	}
	
	
	public boolean handleEvent(Event e)
	{
		// Every scrollbar event is consumed here.
		if (e.target == scroller)
		{
			setDirectory();
			return true;
		}
		
		if (e.target == dir
			&& (e.id == Directory.DRAWER_OPENED
				|| e.id == Directory.DRAWER_CLOSED
				|| e.id == Directory.VALUES_CHANGED)
			)
		{
			
			calcValues();
		}
		
		// Directory events still go to the superclass, so they keep propagating up the tree.
		return super.handleEvent(e);
	}
}
