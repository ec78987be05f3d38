/*
 * Action that places an image showing the configured text on a grid cell, optionally at a numbered
 * cell of the target's block. It can also store the new image's number in a variable.
 */
package unnamed;

import java.util.ArrayList;

import tcc.GUI.CtcCell;
import tcc.GUI.CtcCellId;
import tcc.GUI.TraceOutput;

public class DrawImageOp extends CellAction {

    private Paint text;
    private int colSpan, rowSpan;
    private boolean fill;
    private Expression assignTarget, cellIndex, rotation;

    public DrawImageOp(CellTriple cellref, Expression assignTarget, Expression cellIndex,
                       Paint text, boolean fill, int colSpan, int rowSpan, Expression rotation) {
        super(cellref);
        this.assignTarget = assignTarget;
        this.cellIndex = cellIndex;
        this.text = text;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.rotation = rotation;
        this.fill = fill;
    }

    public byte execute() {
        Handler handler = super.target.getHandler();
        // Without a handler nothing is drawn, and the method returns 10 just as on success.
        if (handler == null) return 10;
        handler.activate();
        CellPosition position = new CellPosition(super.target);
        if (cellIndex != null) {
            // cellIndex is 1-based, so a value of 1 picks block entry 0. Zero, negative or
            // too-large values keep the target's own column and row.
            int index = (int) cellIndex.next() - 1;
            CtcCell cell = super.target.getCell();
            if (cell != null) {
                ArrayList cells = cell.getBlock();
                if (cells != null && index >= 0 && index < cells.size()) {
                    CtcCellId id = ((CtcCell) cells.get(index)).getId();
                    position.setCol(id.getCol());
                    position.setRow(id.getRow());
                }
            }
        }
        int angle = 0;
        if (rotation != null) angle = (int) rotation.next();
        CtcCell cell = handler.getCell(position.getCol(), position.getRow());
        if (cell != null) {
            ImageCommand image = new ImageCommand(text.toString(), handler, cell,
                    fill, colSpan, rowSpan, angle);
            // The stored value is the image number plus one, so image 0 is stored as 1.
            if (assignTarget != null) assignTarget.onStore(image.getNumber() + 1);
        } else TraceOutput.print("Cannot create an image at point " + position);
        return 10;
    }

    /**
     * Only the target and text are written; cell index, fill, spans and rotation do not appear.
     */
    public void appendTo(StringBuffer stringbuffer) {
        stringbuffer.append("$DRAW IMAGE(");
        super.target.appendTo(stringbuffer);
        stringbuffer.append(") = \"");
        stringbuffer.append(text);
        stringbuffer.append("\"");
    }
}
