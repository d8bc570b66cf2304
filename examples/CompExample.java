// The controls of cchat.client.comp in one frame; it needs a display.
// Run after the build: java -cp target/classes examples/CompExample.java

import cchat.client.comp.AnimationPanel;
import cchat.client.comp.BitButton;
import cchat.client.comp.DirItem;
import cchat.client.comp.Directory;
import cchat.client.comp.DirectoryViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/**
 * An AnimationPanel with a BitButton on it, beside a DirectoryViewer;
 * prints each event that reaches the frame.
 */
public class CompExample extends Frame
{
	public static void main(String args[])
	{
		CompExample f = new CompExample();
		AnimationPanel anim = new AnimationPanel();
		BitButton button = new BitButton();

		// The button is placed in the panel's own coordinates; its 60x40 size is the size of the
		// three pictures made below.
		anim.add(button);
		button.reshape(70, 80, 60, 40);

		Vector items = new Vector();
		DirItem fruit = new DirItem("Fruit", null, null, true);
		DirItem tools = new DirItem("Tools", null, null, true);
		items.addElement(fruit);
		items.addElement(new DirItem("Apple", "apple", fruit));
		items.addElement(new DirItem("Pear", "pear", fruit));
		items.addElement(tools);
		items.addElement(new DirItem("Hammer", "hammer", tools));
		items.addElement(new DirItem("Saw", "saw", tools));
		// These fourteen items have no parent, so they show at the top level after the two
		// drawers.
		for (int i = 1; i <= 14; i++)
			items.addElement(new DirItem("Item " + i, "item " + i));

		f.add("Center", anim);
		f.add("East", new DirectoryViewer(new Directory(items)));
		f.resize(440, 240);
		f.show();

		// createImage needs a showing component
		anim.setImage(picture(anim, 200, 200, Color.darkGray, Color.orange));
		// The three states are given as public fields and must match the button's 60x40 so each
		// fills it.
		button.imUp = picture(anim, 60, 40, Color.gray, Color.white);
		button.imIn = picture(anim, 60, 40, Color.lightGray, Color.white);
		button.imDn = picture(anim, 60, 40, Color.black, Color.yellow);
		// Takes the panel's image as it is now, so this must come after setImage above.
		button.setBack(anim.getImage());
	}

	/** An image of a ring drawn on a plain ground. */
	static Image picture(Component c, int w, int h, Color ground, Color ring)
	{
		Image im = c.createImage(w, h);
		Graphics g = im.getGraphics();

		g.setColor(ground);
		g.fillRect(0, 0, w, h);
		g.setColor(ring);
		// Leaves a 4-pixel margin on every side: for w = 200 the oval spans x 4 to 195 of 0 to
		// 199.
		g.drawOval(4, 4, w - 9, h - 9);
		return im;
	}

	public boolean handleEvent(Event e)
	{
		// Directory events carry the DirItem in e.arg, hence the casts below.
		if (e.id == Event.ACTION_EVENT)
			System.out.println("ACTION_EVENT from the button");
		else if (e.id == Directory.DRAWER_OPENED)
			System.out.println("DRAWER_OPENED " + ((DirItem) e.arg).getDescription());
		else if (e.id == Directory.DRAWER_CLOSED)
			System.out.println("DRAWER_CLOSED " + ((DirItem) e.arg).getDescription());
		else if (e.id == Directory.ITEM_ACTIVATED)
			System.out.println("ITEM_ACTIVATED " + ((DirItem) e.arg).getReference());
		else if (e.id == Event.WINDOW_DESTROY)
			System.exit(0);
		// Passing the event on keeps the default handling for every id, those printed included.
		return super.handleEvent(e);
	}
}
