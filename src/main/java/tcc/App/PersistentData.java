/*
 * Keeps a Hashtable of objects under string keys, read from a file with Java object serialization
 * and written back to the same file by save. The string constructor derives the file name with a
 * ".tcp" extension, while a null name gives an empty table that is never saved. put and store only
 * change the table in memory, and nothing reaches the disk until save is called. A read that fails
 * leaves an empty table instead of an error.
 */
package tcc.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import tcc.GUI.TraceOutput;

import unnamed.AppState;

/**
 * Persistent Java structures included in a Hashtable.
 */
public class PersistentData implements Serializable {
    /**
     * List of structures.
     */
    public Hashtable<Object, Object> hash;
    public String fileName;

    public PersistentData (File file) {
        load(file);
    }

    /**
     * Loads all Java containers from a file in disk.
     */
    public PersistentData (String name) {
        if (name == null) {
            fileName = null;
            hash = new Hashtable<Object, Object>();
        } else {
            // Requiring dotPos > 0 means a name that only starts with a dot keeps it, so ".cfg"
            // becomes ".cfg.tcp", while "layout.xml" becomes "layout.tcp" and "layout" becomes
            // "layout.tcp".
            int dotPos = name.lastIndexOf('.');
            if (dotPos > 0) {
                fileName = name.substring(0, dotPos) + ".tcp";
            } else {
                fileName = name + ".tcp";
            }
    
            load(new File (fileName));
        }
    }

    /**
     * Loads entire Hashtable from disk
     */
    public void load (File persistFile) {
        ObjectInputStream persistInputStream = null;
        FileInputStream stream = null;
        // The path is recorded before any read, so a later save writes to this file even when the
        // read below fails.
        fileName = persistFile.getPath();

        if (persistFile.canRead()) {
            try {
                TraceOutput.log("Opening file " + fileName);
                stream = new FileInputStream (persistFile);
                persistInputStream = new ObjectInputStream (stream);
                // Any Exception here, including a ClassCastException when the file holds something
                // other than a Hashtable, falls through to an empty table.
                hash = (Hashtable)(persistInputStream.readObject());
            } catch (Exception ex) {
                hash = new Hashtable<Object, Object>();
                ex.printStackTrace(System.out);
                System.out.println("Persistent data corrupt - discarded");
                TraceOutput.log("Persistent data corrupt - discarded");
            } catch (NoClassDefFoundError ex) {
                if (ex.getMessage().startsWith("javax/comm")) {
                    System.err.println("cannot load javacomm library");
                    System.err.println("Place in " + System.getProperty("java.home") 
                       + AppState.fileSeparator + "lib"
                       + AppState.fileSeparator + "ext");
                    hash = new Hashtable<Object, Object>();
                } else {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }
        } else {
            TraceOutput.log("Cannot read " + fileName);
            hash = new Hashtable<Object, Object>();
        }

        try {
            // stream stays null when the file was unreadable or could not be opened.
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
            System.out.println("Cannot close persistent data stream");
        }
    }

    public void put (String key, Object obj) {
        hash.put(key, obj);
    }

    public Object get (String key) {
        return hash.get(key);
    }

    public void store (String key, Object obj) {
        put(key, obj);
    }

    /**
     * Saves the entire persistent Hashtable to the disk file.
     */
    public void save () {
        // Only the null-name constructor leaves fileName null.
        if (fileName == null) return;

        File persistFile = new File(fileName);
        // Try-with-resources closes the file. A write failure is printed and then ignored.
        try (FileOutputStream stream = new FileOutputStream (persistFile)) {
            ObjectOutputStream persistOutputStream = new ObjectOutputStream (stream);
            persistOutputStream.writeObject(hash);
            persistOutputStream.flush();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.out.println("Failed to write persistent data - aborted");
        }
    }

    public String toString () {
        return hash.toString();
    }
}
