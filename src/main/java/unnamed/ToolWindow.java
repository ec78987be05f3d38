package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.JTextComponent;

import tcc.App.TbDesktop;
import tcc.GUI.PersistGui;

/**
 * A window of the application: an internal frame on the desktop, or with multi a frame of its
 * own. Its bounds are kept under its title in AppState.persistentData, and its title is in
 * AppState.windowNames while it is open, so the next start opens it again.
 */
public class ToolWindow implements Observer
{
    /**
     * The window last brought to the front; File > Print prints it.
     */
    public static ToolWindow current = null;

    /**
     * All open windows, for refreshAll.
     */
    public static ArrayList windows = new ArrayList();

    /**
     * The title the window was made with. It keys the saved bounds and the entry in
     * AppState.windowNames, and setTitle does not change it.
     */
    public String title;

    /**
     * The internal frame, or null for a frame of its own.
     */
    public JInternalFrame internalFrame;

    /**
     * The frame of its own, or null for an internal frame.
     */
    public JFrame ownFrame;

    /**
     * The component that takes keyboard actions and listeners: the internal frame, or the root
     * pane of the frame of its own.
     */
    public JComponent frame;

    /**
     * The outer window: its bounds are saved, and dialogs are placed on it.
     */
    public Component component;

    /**
     * True while the window is being printed.
     */
    public boolean printing = false;

    /**
     * Set once a printer holds the component it prints.
     */
    public boolean locked = false;

    /**
     * The bounds saved for this window, or null.
     */
    public PersistGui persistGui;

    /**
     * A component the owner of the window keeps with it.
     */
    public JComponent panel;

    /**
     * @param multi a frame of its own instead of an internal frame
     * @param title the title, also the key of the saved bounds
     * @param maximizable the window may be maximised and iconified
     */
    public ToolWindow (boolean multi, String title, boolean maximizable)
    {
        this.title = title;
        // Null when nothing is saved under this title. The window then keeps its default location,
        // and resize falls back to the size it is given.
        persistGui = (PersistGui) AppState.persistentData.get(title);
        if (multi)
        {
            ownFrame = new JFrame(title);
            // The close box does nothing until addCloseListener switches to DISPOSE_ON_CLOSE.
            // Without that listener, only close() ends this window.
            ownFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            ownFrame.addWindowListener(new WindowAdapter()
            {
                public void windowActivated (WindowEvent e)
                {
                    current = ToolWindow.this;
                }
            });
            frame = ownFrame.getRootPane();
            component = ownFrame;
        }
        else
        {
            // Resizable but not closable. Only addCloseListener makes it closable, and it hooks
            // closed() at the same time.
            internalFrame = new JInternalFrame(title, true, false, maximizable, maximizable);
            internalFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            internalFrame.addInternalFrameListener(new InternalFrameAdapter()
            {
                public void internalFrameActivated (InternalFrameEvent e)
                {
                    current = ToolWindow.this;
                }
            });
            // On the desktop from now on, but hidden until show().
            TbDesktop.desktopPane.add(internalFrame);
            frame = internalFrame;
            component = internalFrame;
        }
        if (persistGui != null)
            component.setLocation(persistGui.pos);
        // Both registrations are undone only in closed(), which runs only after addCloseListener.
        windows.add(this);
        AppState.saveObservable.addObserver(this);
    }

    /**
     * Shows the window in front, and counts it among the open windows.
     */
    public void show ()
    {
        component.setVisible(true);
        bringToFront();
        // Showing the window again adds no second entry, since windowNames is a HashSet.
        AppState.windowNames.add(title);
    }

    public void bringToFront ()
    {
        if (internalFrame != null)
        {
            internalFrame.toFront();
            // A veto is ignored. If setIcon is vetoed, setSelected is skipped.
            try
            {
                internalFrame.setIcon(false);
                internalFrame.setSelected(true);
            }
            catch (PropertyVetoException e)
            {
            }
        }
        else
            ownFrame.toFront();
    }

    public void reopen ()
    {
        show();
    }

    public void display ()
    {
        show();
    }

    public void pack ()
    {
        if (internalFrame != null)
            internalFrame.pack();
        else
            ownFrame.pack();
    }

    public void layoutFrame ()
    {
        pack();
    }

    /**
     * Sizes the window: the saved size wins over the one given.
     */
    public void resize (int width, int height)
    {
        Dimension dim = getDimension();
        if (dim == null)
            dim = new Dimension(width, height);
        component.setSize(dim);
    }

    public void setFrameSize (int width, int height)
    {
        resize(width, height);
    }

    /**
     * The saved size, or null.
     */
    public Dimension getDimension ()
    {
        if (persistGui == null)
            return null;
        // A copy, so a caller that changes it leaves the saved size alone.
        return new Dimension(persistGui.dim);
    }

    public void setTitle (String text)
    {
        if (internalFrame != null)
            internalFrame.setTitle(text);
        else
            ownFrame.setTitle(text);
    }

    public void setPanelTitle (String text)
    {
        setTitle(text);
    }

    public void setMinimumSize (Dimension size)
    {
        component.setMinimumSize(size);
    }

    public void setMenuBar (JMenuBar menuBar)
    {
        if (internalFrame != null)
            internalFrame.setJMenuBar(menuBar);
        else
            ownFrame.setJMenuBar(menuBar);
    }

    public Container getContentPane ()
    {
        if (internalFrame != null)
            return internalFrame.getContentPane();
        return ownFrame.getContentPane();
    }

    public void addContent (Component content)
    {
        getContentPane().add(content);
    }

    public void addContentWithConstraint (Component content, String constraint)
    {
        getContentPane().add(content, constraint);
    }

    /**
     * Lets the user close the window; once closed, beforeClose is called and the window is no
     * longer counted among the open ones.
     */
    public void addCloseListener ()
    {
        if (internalFrame != null)
        {
            internalFrame.setClosable(true);
            internalFrame.addInternalFrameListener(new InternalFrameAdapter()
            {
                public void internalFrameClosed (InternalFrameEvent e)
                {
                    // Runs after the frame is disposed, whether through the close box or close().
                    closed();
                }
            });
        }
        else
        {
            // Replaces the DO_NOTHING_ON_CLOSE set in the constructor. The close box now disposes
            // the frame, and windowClosed follows.
            ownFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            ownFrame.addWindowListener(new WindowAdapter()
            {
                public void windowClosed (WindowEvent e)
                {
                    closed();
                }
            });
        }
    }

    /**
     * Brings the contents up to date each time the window comes to the front.
     */
    public void addActivateListener ()
    {
        if (internalFrame != null)
            internalFrame.addInternalFrameListener(new InternalFrameAdapter()
            {
                public void internalFrameActivated (InternalFrameEvent e)
                {
                    refresh();
                }
            });
        else
            ownFrame.addWindowListener(new WindowAdapter()
            {
                public void windowActivated (WindowEvent e)
                {
                    refresh();
                }
            });
    }

    /**
     * Called as the window closes, for the subclasses to let go of it.
     */
    public void beforeClose ()
    {
    }

    /**
     * Disposing fires the closed event, so closed() also runs here once addCloseListener has been
     * called.
     */
    public void close ()
    {
        if (internalFrame != null)
            internalFrame.dispose();
        else
            ownFrame.dispose();
    }

    /**
     * Keeps the bounds given, then closes.
     */
    public void close (PersistGui gui)
    {
        // Stored before the dispose, because closed() removes the observer and a later save would
        // not record this window.
        applyPersistGui(gui);
        close();
    }

    private void closed ()
    {
        // Runs while the window is still registered and still current.
        beforeClose();
        windows.remove(this);
        AppState.saveObservable.deleteObserver(this);
        AppState.windowNames.remove(title);
        // Cleared so that File > Print does not reach a closed window.
        if (current == this)
            current = null;
    }

    public void refresh ()
    {
        component.validate();
        component.repaint();
    }

    public static void refreshAll ()
    {
        for (int i = 0; i < windows.size(); i++)
            ((ToolWindow) windows.get(i)).refresh();
    }

    /**
     * Prints the contents; a scrolled view is printed whole.
     */
    public void print (PageFormat pageFormat)
    {
        // Takes the content pane to be a JComponent. If its first child is a scroll pane, the
        // whole view is printed, not just the visible part.
        JComponent view = (JComponent) getContentPane();
        if (view.getComponentCount() > 0 && view.getComponent(0) instanceof JScrollPane)
            view = (JComponent) ((JScrollPane) view.getComponent(0)).getViewport().getView();
        try
        {
            PrinterJob job = PrinterJob.getPrinterJob();
            // AppState.currentName and the title, joined by a colon.
            job.setJobName(AppState.currentName + ":" + title);
            job.setCopies(1);
            ComponentPagePrinter pages = new ComponentPagePrinter(view, pageFormat);
            Font font = new Font("Serif", Font.PLAIN, 12);
            pages.setup(null, title, view.getFontMetrics(font), font);
            // Text keeps its size over several pages; anything else is scaled to fit one.
            if (!(view instanceof JTextComponent))
                pages.fitToPage(true);
            job.setPageable(pages);
            // Nothing is printed if the user cancels the dialog.
            if (job.printDialog())
            {
                // printing is true only while job.print runs. Paint code can read it to tell a
                // printed page from the screen. A PrinterException skips the reset below.
                printing = true;
                job.print();
                printing = false;
            }
        }
        catch (PrinterException e)
        {
            JOptionPane.showMessageDialog(
                TbDesktop.instance,
                "Printer error " + e,
                "Printing error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    public PersistGui createPersistGui ()
    {
        return new PersistGui(component);
    }

    /**
     * Keeps the bounds in the script's store under the title.
     */
    public void applyPersistGui (PersistGui gui)
    {
        persistGui = gui;
        // Replaces any bounds under the same title, so windows that share a title share one entry.
        AppState.persistentData.put(title, gui);
    }

    /**
     * When the main observable fires, the window records its bounds.
     */
    public void update (Observable o, Object arg)
    {
        // Other observables are ignored.
        if (o == AppState.saveObservable)
            applyPersistGui(createPersistGui());
    }
}
