/*
 * Keeps one window per CTC panel in a static array of ten slots, where slot 0 holds the track
 * palette and slot n holds panel CTCn. open() creates a slot's window only on first use and
 * refreshes it on every call, and beforeClose() empties the slot again. Each window wraps a
 * palette or display pane sized from persisted rows and columns. Layout changes after a resize
 * wait for the next mouse release, and dumpBlocks() writes the track blocks of the first four
 * panels as text.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tcc.GUI.CtcCell;
import tcc.GUI.CtcDisplay;
import tcc.GUI.CtcPallette;
import tcc.GUI.CtcPane;
import tcc.GUI.PersistCtc;
import tcc.GUI.PersistGui;

public class CtcFrame extends ComponentPrinter
{
    protected String name;
    public int panelIndex;
    
    private PersistCtc persistData;
    private CtcPane pane;

	public static boolean ready=false;

    private boolean pending = false;
    public boolean modified=false;
    private static CtcFrame[] instances=new CtcFrame[10];

    public static void open(boolean singleNewSecondary, 
	    	String ctcName, boolean editing) 
    {
    	// Tracks gives slot 0, and CTC3 parses its suffix to give slot 3, which the constructor
    	// stores as panelIndex 2.
    	int panelIndex = -1;
    	if ("Tracks".equals(ctcName)) {
			panelIndex=0;    		
    	} else if ("CTC".equals(ctcName.substring(0, 3))) {
    		panelIndex=Integer.parseInt(ctcName.substring(3));
    	}
    	
    	if (instances[panelIndex]==null) {
    		instances[panelIndex]=new CtcFrame(
    				singleNewSecondary, 
    				ctcName, 
    				panelIndex, 
    				editing);
    	} 
    	// Refresh runs for an existing window too, so reopening reactivates its pane.
    	instances[panelIndex].refresh();
    }
    	
    private CtcFrame(
            boolean singleNewSecondary, 
            String ctcName, 
            int panelIndex,
            boolean editing)
    {
        super(singleNewSecondary, ctcName, editing);
        addCloseListener();
		int rows=10;
		int columns=10;
        int height;
        int width;
        
        this.name=ctcName;
        
        // A missing entry, or one that is not a PersistCtc, leaves persistData null, so the 10 by
        // 10 defaults stay.
        try {
            persistData=(PersistCtc)AppState.persistentData.get(ctcName);
        } catch (Exception e) {
            persistData=null;
        }
        
        if (panelIndex==0) {
			pane=new CtcPallette(this);
    		// The stored panelIndex is the slot minus 1: -1 for the palette, n-1 for CTCn. That
    		// makes beforeClose() clear the right slot and lets ctcMaps be indexed from 0.
    		this.panelIndex=-1;
    		height=194;
    		width=90;
        } else {
    		this.panelIndex=panelIndex-1;
        
    		if (persistData!=null) {
    			rows=persistData.numRows;
    			columns=persistData.numColumns;
    		}

			pane=new CtcDisplay(this,this.panelIndex,rows,columns);	
			// The handler repaints this pane from now on, until beforeClose().
			((CtcDisplay)pane).attachPane();
    		width=380;
    		height=400;
           	// Panel settings are read from ctcMaps at the zero-based index, and a Title entry,
           	// when present, becomes the window title.
           	HashMap map=AppState.ctcMaps[this.panelIndex];
    		if (map!=null) {
    			String title=(String)map.get("Title");
    			if (title!=null) {
    				setPanelTitle(title);
    			}
    		}
        }
        
        getContentPane().add(pane, "Center");
        layoutFrame();
        
        /* Resizing marks a pending layout update; the next mouse release
		applies it, passing whether shift is down.
		 */
		frame.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				setPending(CtcFrame.this, true); // waiting for mouse release
			}
		});
		
		frame.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (isPending(CtcFrame.this)) {
					CtcFrame.getPane(
							CtcFrame.this).updateLayout(e.isShiftDown());
					setPending(CtcFrame.this, false);
				}
			}
		});

		display();
        
		setFrameSize(width, height);
        // Layout runs last, after the frame has been shown and given its size.
        pane.updateLayout(false);  	
    }
    
    public void beforeClose() 
    {
    	// The pane is deactivated, and a display is also detached, before the slot is cleared, so
    	// a later open() builds a fresh window.
    	pane.deactivate();
    	if (pane instanceof CtcDisplay)
    		((CtcDisplay)pane).detachPane();
		instances[panelIndex+1] = null;
    }

	public void refresh() {
		pane.activate();
		super.refresh();
	}

	public boolean allowsEdit() {
		// Editing is allowed only while AppState.noEdit is set.
		return AppState.noEdit;
	}
    
    public PersistGui createPersistGui()
    {
        return new PersistCtc(this, pane);
    }
    
    /**
     * A panel's allBlocks entry may be a list of blocks or a map keyed by block. A list is turned
     * into a map with null values, so both kinds are walked by key. Only list keys are printed,
     * numbered from 1 within each panel, and null cells are skipped. The panel header appears only
     * when there is at least one key, and the caller's stream is closed at the end.
     */
    public static void dumpBlocks(PrintStream out) 
    {
		Iterator iter;
		for (int i=0; i<4; i++) {
			HashMap map=AppState.ctcMaps[i];
			if (map==null) continue;
			Object blockObject=map.get("allBlocks");

			HashMap blocks;
			int blockId;
			if (blockObject instanceof ArrayList) {
				ArrayList list=(ArrayList)blockObject;
				blocks = new HashMap();
				for (int j=0; j<list.size(); j++) {
					blocks.put(list.get(j),null);
				}
			} else if (blockObject==null) {
				continue;
			} else {
				blocks=(HashMap)blockObject;
			}
			iter=blocks.keySet().iterator();
			blockId=1;
			if (iter.hasNext()) out.println("CTC panel "+(i+1));
			while (iter.hasNext()) {
				Object ctcBlockOrNull = iter.next();
				if (ctcBlockOrNull instanceof ArrayList) {
					AbstractList ctcBlock=(ArrayList)ctcBlockOrNull;
					out.println("Block "+(blockId++));
					for (Iterator blockIter=ctcBlock.iterator(); blockIter.hasNext(); ) {
						CtcCell c=(CtcCell)blockIter.next();
						if (c!=null) {
							out.println(c.id);
						}
					}
				}
			} 
		}
		out.close();
    }

	/**
	 * These static accessors let the anonymous listeners read and set this window's pending flag
	 * and pane, and setPending returns the value it stored.
	 */
	public static boolean setPending(CtcFrame host, boolean b) {
		host.pending=b;
		return b;
	}

	public static boolean isPending(CtcFrame host) {
		return host.pending;
	}

	public static CtcPane getPane(CtcFrame host) {
		return host.pane;
	}
}
