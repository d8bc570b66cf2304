/*
 * Tests the client controls by building them under a Recorder panel, painting them into offscreen
 * images and posting synthetic JDK 1.0 events, then checking which events reach the parent.
 * Directory rows are taken to be 18 pixels high below a 4-pixel top margin. BitButton gets raw
 * mouse sequences. AnimationPanel is checked for three things: drawing an image given before it is
 * shown, painting while another thread swaps its image, and waitImage replacing the background
 * later.
 */
package cchat.client.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The AWT controls, driven with JDK 1.0 events as AWT delivers them; needs a display (xvfb-run). */
public class CompTest {
    /** A parent that keeps the ids of the events that reach it. */
    static class Recorder extends Panel {
        /**
         * Ids and args are kept in arrival order, so a test can check the sequence and, at the
         * same index, what each event carried.
         */
        List<Integer> ids = new ArrayList<>();
        List<Object> args = new ArrayList<>();

        public boolean handleEvent(Event e) {
            ids.add(e.id);
            args.add(e.arg);
            // Returning true stops the event at this panel, so it climbs no further.
            return true;
        }
    }

    DirItem box = new DirItem("Box", null, null, true);
    DirItem inside = new DirItem("Inside", "inside", box);
    DirItem plain = new DirItem("Plain", "plain");
    Directory dir;
    Recorder parent = new Recorder();

    /**
     * Adding the Directory to parent makes Recorder the place where unhandled and posted events
     * end up. The paint fills displayedItems, which the tests read only after a paint.
     */
    Directory directory(DirItem... items) {
        Vector<DirItem> v = new Vector<>(List.of(items));
        dir = new Directory(v);
        parent.add(dir);
        paint();
        return dir;
    }

    void paint() {
        dir.paint(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    /** A mouse release on row at time when. */
    void click(long when, int row) {
        // Row r spans y from 4 + 18r to 4 + 18(r+1), and the added 5 lands inside it; row 1, for
        // example, is hit at y 27. Only the release is sent, stamped with when.
        dir.postEvent(new Event(dir, when, Event.MOUSE_UP, 60, 4 + 18 * row + 5, 0, 0));
    }

    @Test
    public void doubleClickOpensAndClosesADrawer() {
        directory(box, inside, plain);
        assertEquals(List.of(box, plain), dir.displayedItems);
        // Releases 100 ms apart count as a double click; 300 ms apart, in the slow test, do not.
        click(1000, 0);
        click(1100, 0);
        assertTrue(box.isOpen());
        assertEquals(List.of(Directory.DRAWER_OPENED), parent.ids);
        assertSame(box, parent.args.get(0));
        paint();
        assertEquals(List.of(box, inside, plain), dir.displayedItems);
        // Starting at 2000, well after 1100, makes this a fresh pair rather than a third click of
        // the first.
        click(2000, 0);
        click(2100, 0);
        assertFalse(box.isOpen());
        assertEquals(Directory.DRAWER_CLOSED, (int) parent.ids.get(1));
    }

    @Test
    public void doubleClickOnAnItemActivatesIt() {
        directory(box, plain);
        click(1000, 1);
        click(1100, 1);
        assertEquals(List.of(Directory.ITEM_ACTIVATED), parent.ids);
        assertSame(plain, parent.args.get(0));
    }

    @Test
    public void slowSecondClickDoesNothing() {
        directory(box, plain);
        click(1000, 0);
        click(1300, 0);
        assertFalse(box.isOpen());
        assertEquals(List.of(), parent.ids);
    }

    @Test
    public void clickOnTheBottomEdgeOfTheLastRowIsNoRow() {
        directory(box, plain);
        // y 40 is where a third row would begin, so with two items it hits no row and the release
        // climbs to the parent unchanged.
        dir.postEvent(new Event(dir, 1000, Event.MOUSE_UP, 60, 4 + 18 * 2, 0, 0));
        assertEquals(List.of(Event.MOUSE_UP), parent.ids);
    }

    @Test
    public void scrollbarMovesTheFirstItemShown() {
        Vector<DirItem> items = new Vector<>();
        for (int i = 0; i < 10; i++)
            items.add(new DirItem("Item " + i, "" + i));
        DirectoryViewer viewer = new DirectoryViewer(new Directory(items));
        dir = viewer.dir;
        // The value is set before the SCROLL_ABSOLUTE event is posted, as a real scrollbar would
        // have it when it posts.
        viewer.scroller.setValue(3);
        viewer.scroller.postEvent(new Event(viewer.scroller, Event.SCROLL_ABSOLUTE, 3));
        paint();
        assertSame(items.get(3), dir.displayedItems.firstElement());
    }

    @Test
    public void bitButtonActsOnAReleaseInsideOnly() {
        BitButton button = new BitButton();
        parent.add(button);
        // The first press is released inside the button. The second leaves before the release,
        // which must not act.
        for (int id : new int[] {Event.MOUSE_ENTER, Event.MOUSE_DOWN, Event.MOUSE_UP,
                                 Event.MOUSE_ENTER, Event.MOUSE_DOWN, Event.MOUSE_EXIT, Event.MOUSE_UP})
            button.postEvent(new Event(button, 0, id, 5, 5, 0, 0));
        assertEquals(1, parent.ids.stream().filter(id -> id == Event.ACTION_EVENT).count());
        // Exactly one event reaches the parent before the action.
        assertEquals(Event.ACTION_EVENT, (int) parent.ids.get(1));
        // Once disabled, the button must ignore the same enter, press and release.
        button.disable();
        for (int id : new int[] {Event.MOUSE_ENTER, Event.MOUSE_DOWN, Event.MOUSE_UP})
            button.postEvent(new Event(button, 0, id, 5, 5, 0, 0));
        assertEquals(1, parent.ids.stream().filter(id -> id == Event.ACTION_EVENT).count());
    }

    static Image image(int rgb) {
        int[] pixels = new int[16 * 16];
        java.util.Arrays.fill(pixels, rgb);
        // Makes a 16 by 16 image of one colour; 0xffffffff is opaque white.
        return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, pixels, 0, 16));
    }

    @Test
    public void imageGivenBeforeThePanelIsShownIsDrawn() {
        AnimationPanel panel = new AnimationPanel(image(0xffffffff));
        Frame frame = new Frame();
        frame.add(panel);
        // addNotify makes the peers without showing the frame, so the image given to the
        // constructor must be drawn once the panel can build its buffer.
        frame.addNotify();
        BufferedImage shown = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        panel.paint(shown.getGraphics());
        // getRGB includes the alpha byte, so only the low 24 bits are compared.
        assertEquals(0xffffff, shown.getRGB(8, 8) & 0xffffff);
        frame.dispose();
    }

    @Test
    public void paintsWhileTheBufferIsRemade() throws Exception {
        AnimationPanel panel = new AnimationPanel();
        Frame frame = new Frame();
        frame.add(panel);
        frame.setVisible(true);
        Image back = image(0xffffffff);
        panel.setImage(back);
        // The test passes if paint throws nothing while this thread swaps the image 20000 times.
        Thread remake = new Thread(() -> {
            for (int i = 0; i < 20000; i++)
                panel.setImage(back);
        });
        remake.start();
        Graphics g = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).getGraphics();
        while (remake.isAlive())
            panel.paint(g);
        frame.dispose();
    }

    @Test
    public void waitedImageBecomesTheBackground() throws Exception {
        AnimationPanel panel = new AnimationPanel();
        Frame frame = new Frame();
        frame.add(panel);
        frame.addNotify();
        panel.setImage(image(0xff000000));
        Image next = image(0xffffffff);
        panel.waitImage(next);
        // waitImage returns before the swap happens, so the test polls every 50 ms for at most 100
        // rounds, about 5 seconds.
        for (int i = 0; i < 100 && panel.getImage() != next; i++)
            Thread.sleep(50);
        assertSame(next, panel.getImage());
        frame.dispose();
    }
}
