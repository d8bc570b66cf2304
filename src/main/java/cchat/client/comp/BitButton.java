/*
 * A canvas button that paints one of five images, chosen by its enabled, hover, pressed and
 * checked state, over the piece of the parent's background it covers. It stays hidden until
 * setBack supplies that background. The mouse handlers update the state and redraw at once through
 * getGraphics. A release inside an enabled button posts an ACTION_EVENT. Clicks never change the
 * checked state; only toggle, check and clear do.
 */
package cchat.client.comp;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;


public class BitButton extends Canvas
{
	/**
	 * The images are for up, checked, pressed, hover and disabled. doPaint falls back to imUp when
	 * the pressed or disabled image is null.
	 */
	public Image imUp;
	public Image imCk;
	public Image imDn;
	public Image imIn;
	public Image imDi;
	Image back;
	Image ownBackground;
	/**
	 * within is true while the pointer is over the button; down is true between press and release.
	 */
	boolean enabled = true, within = false, down = false, checked = false;

	public BitButton() {
		super();
		super.hide();
	}
	/**
	 * Needs the bounds set and a parent present, because it reads getParent(). Bounds are relative
	 * to the parent, so subtracting the insets gives the crop origin: at (30,20) with insets left
	 * 5 and top 10, the crop starts at (25,10).
	 */
	public void setBack(Image image)
	{
		back = image;
		Rectangle crop = bounds();
		crop.x -= getParent().insets().left;
		crop.y -= getParent().insets().top;
		if (back != null)
		{
			// Crop the part of the parent's background that lies under this button
			ownBackground = createImage(
				new FilteredImageSource(back.getSource(),
					new CropImageFilter(
						crop.x, crop.y, crop.width, crop.height)));
			
			// Starts producing the cropped image now, so the first paint is less likely to find it
			// unready.
			prepareImage(ownBackground, null);
		}

show();

	}
	/**
	 * Order of choice: disabled first, then pressed while inside, then hover (imIn beats the
	 * checked image), then checked, then up.
	 */
	public void doPaint(Graphics g)
	{
		if (ownBackground!=null)
		{
			g.drawImage(ownBackground, 0, 0, null);
		}
		if (enabled) {
			if (within) {
				if (down) {
					if (imDn != null) g.drawImage(imDn, 0, 0, null);
					else if (imUp != null) g.drawImage(imUp, 0, 0, null);
					} else {
					if (imIn != null) g.drawImage(imIn, 0, 0, null);
					else if (checked) {
						if (imCk != null) g.drawImage(imCk, 0, 0, null);
						} else {
						if (imUp != null) g.drawImage(imUp, 0, 0, null);
						}
					}
				} else {
				if (checked) {
					if (imCk != null) g.drawImage(imCk, 0, 0, null);
					} else {
					if (imUp != null) g.drawImage(imUp, 0, 0, null);
					}
				}
			} else {
			if (imDi != null) g.drawImage(imDi, 0, 0, null);
			else if (imUp != null) g.drawImage(imUp, 0, 0, null);
			}
		}
	/**
	 * Changing checked does not repaint; the caller must repaint.
	 */
	public boolean isChecked() { return checked; }
	public void toggle() { checked = !checked; }
	public void check() { checked = true; }
	public void clear() { checked = false; }
	public void enable() { enabled = true; repaint(); }
	public void disable() { enabled = false; repaint(); }

	public boolean mouseEnter(Event e, int x, int y) {
		within = true;
		doPaint(getGraphics());
		return false;
		}
	public boolean mouseExit(Event e, int x, int y) {
		within = false;
		doPaint(getGraphics());
		return true;
		}
	public boolean mouseDown(Event e, int x, int y) {
		down = true;
		doPaint(getGraphics());
		return true;
		}
	public boolean mouseUp(Event e, int x, int y) {
		down = false;
		doPaint(getGraphics());
		// An action event is sent only if the button is enabled and the release happens while the
		// pointer is still over it.
		if (within && enabled) deliverEvent( new Event(this, e.when, Event.ACTION_EVENT, e.x, e.y, e.key, e.modifiers));
		return true;
		}
	/**
	 * Left empty so AWT does not clear the canvas before paint, which avoids flicker.
	 */
	public void update(Graphics g) {
		}
	public void paintAll(Graphics g) {
		this.doPaint(g);
		}
	public void paint(Graphics g) {
		this.doPaint(g);
		}
}
