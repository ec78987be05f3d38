/*
 * Loads an image from a path once, shares it through a static cache keyed by path, and scales it
 * before notifying each ImageCommand that asked for it. Loading is asynchronous. The constructor
 * starts a Toolkit image and registers it with one shared MediaTracker, and imageUpdate callbacks
 * do the rest. When the original is complete it is scaled, or used as is, and tracked again. When
 * the scaled image is complete, each listener's actionPerformed is called with null. A background
 * thread waits on the tracker and then clears the awaiting flag, so a later load can start another
 * thread.
 */
package unnamed;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;

import tcc.App.TbDesktop;
import tcc.GUI.TraceOutput;

public class ImageLoader implements ImageObserver
{
  private Image original;
  private Image scaled;
  private boolean exactSize;
  private int targetHeight;
  private int targetWidth;
  private int trackerId;
  private String path;
  private boolean loadFailed;
  private ArrayList listeners;
  private static int loadCounter = 0;
  private static HashMap cache = new HashMap ();
  private static MediaTracker tracker;
  private static boolean awaiting = false;

  public static ImageLoader load (String path, ImageCommand user, boolean exactSize, int width, int height)
  {
    // The tracker is created on the first load and shared by every loader afterwards.
    if (tracker == null)
      tracker = new MediaTracker( TbDesktop.instance );
    ImageLoader loader = (ImageLoader) cache.get (path);
    // A loader is cached only when createImage returned an image, so an uncached path is tried
    // again on the next call. A cached path only gains a listener, and the first request's size
    // and exactSize are kept.
    if (loader == null)
    {
      loader = new ImageLoader (path, user, exactSize, width, height);
      if (loader.original != null)
      {
        cache.put (path, loader);
        return loader;
      }
      if (!loader.loadFailed)
      {
        TraceOutput.log ("Cannot open image " + path);
        loader.loadFailed = true;
      }
      return loader;
    }
    loader.addListener (user);
    return (loader);
  }

  private static synchronized void awaitLoading ()
  {
    // The awaiting flag allows one waiting thread at a time. The thread clears the flag through
    // finishWaiting once waitForAll returns.
    if (!awaiting)
    {
      awaiting = true;
      final MediaTracker mediaTracker = tracker;
      new Thread ()
      {
        private final MediaTracker tracker;
        {tracker = mediaTracker;}

        public void run ()
        {
          try
          {
            tracker.waitForAll ();
          }
          catch (InterruptedException e)
          {}
          ImageLoader.finishWaiting (false);
        }
      }.start ();
    }
  }

  private static void setAwaiting (boolean value)
  {
    awaiting = value;
  }

  private ImageLoader (String path, ImageCommand user, boolean exactSize, int width, int height)
  {
    this.path = path;
    this.exactSize = exactSize;
    targetWidth = width;
    targetHeight = height;
    original = Toolkit.getDefaultToolkit ().createImage (path);
    // Each loader gets its own ID, and both the original and the scaled image are tracked under
    // it.
    trackerId = ++loadCounter;
    TraceOutput.log ("Start loading " + path + ". image " + trackerId);
    tracker.addImage (original, trackerId);
    loadFailed = false;
    listeners = new ArrayList ();
    listeners.add (user);
    // Asking for the height with this as the observer starts image production and the imageUpdate
    // callbacks.
    original.getHeight (this);
    awaitLoading ();
  }

  private void addListener (ImageCommand listener)
  {
    listeners.add (listener);
  }

  public boolean isLoaded ()
  {
    // True only once scaled exists and the tracker reports every image under this ID as complete.
    return ((scaled != null) && tracker.checkID (trackerId));
  }

  /**
   * Valid only after scaled has been set, which isLoaded checks.
   */
  public int getHeight ()
  {
    return scaled.getHeight (this);
  }

  public int getWidth ()
  {
    return scaled.getWidth (this);
  }

  public boolean imageUpdate (Image img, int flags, int x, int y, int w, int h)
  {
    // Returning false ends further updates for this image.
    if ((flags & ImageObserver.ERROR) != 0)
    {
      if (!loadFailed)
        TraceOutput.log ("Image: " + path + " cannot be loaded");
      loadFailed = true;
      return false;
    }
    if (img == original)
    {
      if ((flags & ALLBITS) != 0)
      {
        tracker.removeImage (original, trackerId);
        // A zero target width or height keeps the original size.
        if ((targetWidth != 0) && (targetHeight != 0))
        {
          int newHeight = 0, newWidth = 0;
          if (exactSize)
          {
            newWidth = targetWidth;
            newHeight = targetHeight;
          }
          else
          {
            // Keeps the aspect ratio: a 400x200 image with a 100x100 target gets scale min(0.25,
            // 0.5) = 0.25, giving 100x50.
            double scale = Math.min ((double) targetWidth / w,
                (double) targetHeight / h);
            newWidth = (int) (scale * w);
            newHeight = (int) (scale * h);
          }
          scaled = original.getScaledInstance (newWidth, newHeight, Image.SCALE_SMOOTH);
          tracker.addImage (scaled, trackerId);
          scaled.getHeight (this);
          awaitLoading ();
        }
        else
          scaled = original;
      }
    }
    // When scaled is the original, the same callback passes this test, so listeners are notified
    // at once.
    if ((img == scaled) && ((flags & ALLBITS) != 0))
    {
      tracker.removeImage (scaled, trackerId);
      // Listeners are called from the last added to the first, and each must be an ActionListener.
      for (int i = listeners.size() - 1; i >= 0; i--)
      {
        try
        {
          ((ActionListener) listeners.get (i)).actionPerformed (null);
        }
        catch (ArrayIndexOutOfBoundsException whoops)
        {
          System.out.println ("Users [" + i + "], range=" + listeners.size ());
        }
      }
      return true;
    }
    return true;
  }

  public Image getImage ()
  {
    if (!tracker.checkID (trackerId))
      return null;
    return scaled;
  }

  public static void finishWaiting (boolean value)
  {
    setAwaiting (value);
  }
}
