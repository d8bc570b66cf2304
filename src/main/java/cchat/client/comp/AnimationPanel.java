/*
 * Double-buffers a background image, with any child components drawn over it, and repaints it from
 * its own thread about twelve times a second. A new image arrives in one of two ways:
 * waitImage(Image) is polled through a MediaTracker in run, and waitImage(URL, Applet) is driven
 * by imageUpdate callbacks. The thread also re-delivers a stored event after a delay. paint draws
 * the background, any image still loading and the children into the buffer, then wakes threads
 * waiting on the phore monitor. The thread is started only by prepareOffScreen once a background
 * is set.
 */
package cchat.client.comp;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.net.URL;
import java.net.URLConnection;

public class AnimationPanel extends Panel implements Runnable
{
    /**
     * Drawn first in every frame; when set through setImage it also fixes the size of the
     * off-screen buffer.
     */
    Image background;
    Image offScreen;
    Graphics offScreenContext;
    Thread animate;

    /**
     * Ticks per second of the run loop: the sleep is 1000 / 12 = 83 ms.
     */
    int frequency = 12;

    /**
     * The image being loaded; while it is non-null, paint draws it over the background so a
     * partial load shows.
     */
    Image nextImage;
    /**
     * Non-null only while a waitImage(Image) load is pending; run polls it under tracker ID 0.
     */
    MediaTracker imageWait;
    /**
     * Monitor notified once per composed frame; other threads get it through getPhore and wait on
     * it to sync with painting.
     */
    Object phore;

    /**
     * Set only by the URL variant of waitImage and read only for the diagnostics in imageUpdate.
     */
    URL imageUrl;
    Component msTarget;
    /**
     * run re-delivers this event to msTarget whenever its when stamp is more than msDelay ms old,
     * then restamps it, so it repeats about every msDelay ms while both fields are non-null.
     */
    Event msRerun;
    long msDelay;

    /**
     * Static, so shared by every panel: true from a waitImage call until that load completes or
     * fails.
     */
    public static boolean fetchingImage = false;

    /**
     * Forces one repaint on the next tick even with no children; run clears it after each tick.
     */
    boolean repaintNext = false;

    public void mouseStillWait(Component work_target, Event work_event, long delay)
    {
        msTarget = work_target;
        msRerun = work_event;
        msDelay = delay;
    }

    public Object getPhore()
    {
        return phore;
    }
    
    public void pause()
    {
        animate.suspend();
    }
    
    public void resume()
    {
        animate.resume();
    }

    /**
     * Without a background, makes a black buffer of the panel's bounds and returns without
     * starting the thread. With one, sizes the buffer to the image. Before the panel has a peer,
     * createImage yields null and the exception that follows is caught, which leaves
     * offScreenContext null for addNotify to detect.
     */
    public void prepareOffScreen()
    {
        // Cleared first so that a failure leaves both null and paint falls back to a plain black
        // fill.
        offScreen = null;
        offScreenContext = null;

        if (background == null)
        {
            try
            {
                offScreen = createImage(bounds().width, bounds().height);
                offScreenContext = offScreen.getGraphics();

                offScreenContext.setColor(Color.black);
                offScreenContext.fillRect(0, 0, bounds().width, bounds().height);

                return;

            } catch (Exception e)
            {
                System.out.print("While preparing blank offscreen : ");
                e.printStackTrace();
                return;
            }
        }

        try
        {
            offScreen = createImage(background.getWidth(null), background.getHeight(null));
            offScreenContext = offScreen.getGraphics();
        } catch (Exception e)
        {
            System.out.print("While preparing offscreen buffer : ");
            e.printStackTrace();
        }

        if (!animate.isAlive())
        {
            animate.start();
        }
    }

    /**
     * Creates the thread but does not start it. The null layout means the caller must position any
     * children itself.
     */
    public AnimationPanel()
    {
        phore = new Object();

        setLayout(null);

        animate = new Thread(this);

    }

    public AnimationPanel(Image image)
    {
        this();
        background = image;

        prepareOffScreen();
    }

    /**
     * createImage needs the peer, so a buffer for a background given before it is made now.
     */
    public void addNotify()
    {
        super.addNotify();
        if (background != null && offScreenContext == null)
            prepareOffScreen();
    }

    /**
     * run's statusID(0, true) also starts the load. Only a COMPLETE status installs the image
     * through setImage.
     */
    public void waitImage(Image newImage)
    {

        fetchingImage = true;
        nextImage = newImage;

        imageWait = new MediaTracker(this);
        imageWait.addImage(newImage, 0);

    }

    public void waitImage(URL url, Applet app)
    {
        fetchingImage = true;
        imageUrl = url;
        nextImage = app.getImage(url);
        // Registers this panel as the observer, so loading progress arrives through imageUpdate.
        prepareImage(nextImage, this);
        repaintNext = true;
    }

    /**
     * Returning true keeps the callbacks coming; false ends them after ALLBITS, ERROR or ABORT.
     */
    public boolean imageUpdate(
        Image img, int infoflags,
        int x, int y, int w, int h)
    {

        if ((infoflags & ABORT) != 0)
            System.out.println("ABORT " + img + ":" + w + ":" + h + " " + imageUrl + "...");

        if ((infoflags & ERROR) != 0)
            System.out.println("ERROR " + img + ":" + w + ":" + h + " " + imageUrl + "...");

        if ((infoflags & ERROR) != 0)
        {
            try
            {
                URLConnection conn = imageUrl.openConnection();
                System.out.println("Error getting image " + imageUrl);
                System.out.println("Content-Type: " + conn.getContentType());
                System.out.println("Content-Length: " + conn.getContentLength());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if ((infoflags & SOMEBITS) != 0)
        {
            invalidate();
            repaint(0);
        }

        // Fully loaded: the fetched image becomes the new background
        if ((infoflags & ALLBITS) != 0)
        {
            // The background is swapped without rebuilding the buffer, so the buffer keeps its
            // previous size.
            background = nextImage;
            nextImage = null;
            fetchingImage = false;

            invalidate();
            repaint(0);
            return false;
        }

        if ((infoflags & (ERROR | ABORT)) != 0)
        {
            nextImage = null;
            fetchingImage = false;
            return false;
        }

        return true;
    }

    public Image getImage()
    {
        return background;
    }

    public void setImage(Image image)
    {

        background = image;
        prepareOffScreen();
    }

    public void update(Graphics g)
    {
        paint(g);
    }

    public void run()
    {
        while (true)
        {

            if (imageWait != null)
            {
                if (imageWait.statusID(0, true) == MediaTracker.COMPLETE)
                {
                    // setImage rebuilds the buffer at the new image's size. nextImage is cleared
                    // afterwards so paint stops drawing it over the background.
                    setImage(nextImage);
                    nextImage = null;
                    imageWait = null;
                    fetchingImage = false;

                    invalidate();
                    repaint(0);
                }
            }

            // Re-deliver the pending event once the mouse has been still long enough
            if (msTarget != null && msRerun != null)
            {
                if (System.currentTimeMillis() - msRerun.when > msDelay)
                {
                    msRerun.when = System.currentTimeMillis();
                    msTarget.deliverEvent(msRerun);
                }
            }

            // With children present the panel repaints on every tick so they animate; otherwise it
            // repaints only on request.
            if (repaintNext || countComponents() > 0)
            {
                repaint(0);
            }

            repaintNext = false;

            try
            {
                Thread.sleep(1000 / frequency);
            } catch (InterruptedException e)
            {
            }
        }
    }

    public void paint(Graphics g)
    {
        // Read the buffer once: prepareOffScreen may remake it from the animation thread meanwhile.
        Image buffer = offScreen;
        Graphics context = offScreenContext;

        // A null context means no buffer exists yet.
        if (context == null)
        {
            g.setColor(Color.black);
            g.fillRect(0, 0, bounds().width, bounds().height);
            return;
        }

        if (background != null)
        {
            context.drawImage(background, 0, 0, null);
        }

        if (nextImage != null)
        {
            context.drawImage(nextImage, 0, 0, null);
        }

        // Wake up anyone waiting for the next frame
        synchronized (phore)
        {
            phore.notifyAll();
        }

        synchronized (this)
        {
            paintComponents(context);
        }

        // Copies the finished frame to the screen; the toolkit sync flushes the drawing.
        g.drawImage(buffer, 0, 0, null);
        Toolkit.getDefaultToolkit().sync();
    }

    protected void finalize()
    {
        animate.stop();
    }
}
