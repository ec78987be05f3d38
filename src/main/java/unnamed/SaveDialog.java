/*
 * Offers a save dialog with four file types and writes the chosen one: CTC text, the serial
 * network tree, the CTC maps as a startup file, or the track groups. The chosen filter is matched
 * by identity against the four fields, and a property listener retitles the dialog whenever the
 * filter changes.
 */
package unnamed;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import tcc.App.PersistentData;
import tcc.GUI.TraceOutput;

/* Display file save dialog and write output to 
 * selected file.
 */
public class SaveDialog implements PropertyChangeListener {
	
	public ArrayList filters=new ArrayList();
	public JFileChooser chooser;

	public FileFilter ctcTextFilter;
	public FileFilter networkTextFilter;
	public FileFilter ctcStartupFilter;
	public FileFilter trackGroupFilter;

	public SaveDialog() {	
		// Each filter is kept in its own field as well as in the list, so save() and
		// propertyChange() can tell the filters apart by reference.
		filters.add(ctcTextFilter=new ExtensionFilter("ctc","CTC as text"));
		filters.add(networkTextFilter=new ExtensionFilter("nwt","Network as text"));
		filters.add(ctcStartupFilter=new ExtensionFilter("tcp","CTC contents"));
		filters.add(trackGroupFilter=new ExtensionFilter("tcg","CTC track groups"));
	}

	public void save(File saveFromDir, Component context) {
		chooser= new JFileChooser(saveFromDir);
		int i;
		for (i=0;i<filters.size(); i++) {
			chooser.addChoosableFileFilter((FileFilter)filters.get(i));
		}
		
		// With the all-files filter turned off, the selected filter can only be one of the four,
		// or null.
		chooser.setAcceptAllFileFilterUsed(false);
		// The listener is added before the default is set, so choosing the network filter here
		// also sets the dialog title.
		chooser.addPropertyChangeListener("fileFilterChanged",this);
		chooser.setFileFilter(networkTextFilter);
		
		int returnVal=chooser.showDialog(context, "Save");
		
        // Cancel, or an error in the dialog, returns without writing anything.
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }			
	
		File file = chooser.getSelectedFile();
		FileFilter fileType=chooser.getFileFilter();
		
		try {
			if (fileType==ctcTextFilter) {
				new CtcWriter(new FileWriter(file));
			} else if (fileType==networkTextFilter) {
				TreeWriter writer=new TreeWriter(new BufferedWriter(new FileWriter(file)));
				AppState.serialRoot.writeTo(writer);
				writer.close();
			} else if (fileType==ctcStartupFilter) {
				PersistentData ctcFile=new PersistentData(file);
				ctcFile.put("CTC",AppState.ctcMaps);
				ctcFile.save();
			} else if (fileType==trackGroupFilter) {
				// dumpBlocks() closes this stream itself.
				CtcFrame.dumpBlocks(new PrintStream(
						new FileOutputStream(file)));
			} else if (fileType==null) {
				System.out.println("Save selected null filter - ignored");
			} else {
				System.out.println("Unknown file filter: "+
						fileType.getDescription());
			}
		} catch (Exception e) {
			TraceOutput.print(e.toString());
			e.printStackTrace();
		}
	}
	
	// Respond to filetype selection by altering the title. 
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		// Other property changes are ignored.
		if(prop == "fileFilterChanged") {
			FileFilter newVal = (FileFilter)e.getNewValue();
			if (newVal==ctcTextFilter) {
				chooser.setDialogTitle("Save CTC information as plain text");
			} else if (newVal==networkTextFilter) {
				chooser.setDialogTitle("Save network information as plain text");
			} else if (newVal==ctcStartupFilter) {
				chooser.setDialogTitle("Save CTC information as startup file");
			} else if (newVal==trackGroupFilter) {
				chooser.setDialogTitle("Save CTC track groups as plain text");
			} else {
				chooser.setDialogTitle("Error - unknown filter");
			}
		}
	}
	
	
}
