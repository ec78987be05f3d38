/*
 * Copies the six dimensions of a PageFormat's Paper into plain double fields so that they can be
 * serialized, and rebuilds a PageFormat from them later.
 */
package tcc.App;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.Serializable;

/**
 * Persistent Java printer paper data
 */
public class PersistPaper implements Serializable {
    public double imageableX;
    public double imageableY;
    public double imageableHeight;
    public double imageableWidth;
    public double height;
    public double width;

    //serial version UID
    public static final long serialVersionUID = -4807487704942561429L;
    
    public PersistPaper (PageFormat pf) {
        Paper paper = pf.getPaper();
        imageableX = paper.getImageableX();
        imageableY = paper.getImageableY();
        imageableHeight = paper.getImageableHeight();
        imageableWidth = paper.getImageableWidth();
        height = paper.getHeight();
        width = paper.getWidth();
        System.out.println("Save paper " + width + " * " + height);
    }

    public PageFormat toPageFormat () {
        // Only the paper is stored, so the rebuilt PageFormat keeps the default orientation of a
        // new PageFormat, whatever orientation was saved from.
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(imageableX, imageableY, imageableWidth, imageableHeight);
        pf.setPaper(paper);
        return pf;
    }
}
