/*
 * Condition that matches the last recorded mouse click against a cell, or a rectangle of cells, on
 * a given panel and button. setMouse stores the click in static fields shared by every instance,
 * and execute compares them with the area's evaluated coordinates. A match resets the stored
 * position to -1, so later conditions see no click unless their coordinates evaluate to -1.
 */
package unnamed;

import java.awt.event.InputEvent;

public class MouseCondition extends Condition
        implements DataSource {

    public static int mouseX, mouseY, mouseZ;
    public static boolean rightPressed;
    public final boolean rightButton, isLegacy, isRange;
    public final CellTriple area;
    public final DualRangeCondition range;

    public MouseCondition(boolean rightButton, CellTriple area) {
        this.area = area;
        this.rightButton = rightButton;
        isLegacy = area.isLegacy();
        // A DualRangeCondition area tests a rectangle: x..endColumn and y..endRow, with z
        // exact.
        isRange = area instanceof DualRangeCondition;
        if (isRange) range = (DualRangeCondition) area;
        else range = null;
    }

    /**
     * The area expressions are evaluated on each call, so coordinates held in variables follow
     * their current values.
     */
    public void execute() {
        if (!isRange)
            satisfied = mouseX == (int) area.column.next() && mouseY == (int) area.row.next() &&
                    mouseZ == (int) area.panel.next() && rightPressed == rightButton;
        else
            satisfied = mouseX >= (int) range.column.next() && mouseX <= (int) range.endColumn.next() &&
                    mouseY >= (int) range.row.next() && mouseY <= (int) range.endRow.next() &&
                    mouseZ == (int) range.panel.next() && rightPressed == rightButton;
        if (satisfied) mouseX = mouseY = mouseZ = -1;
    }

    public static void setMouse(int column, int row, int panel, int buttons) {
        mouseX = column;
        mouseY = row;
        mouseZ = panel;
        // The right button counts as pressed when button 1 is not down.
        rightPressed = (InputEvent.BUTTON1_MASK & buttons) == 0;
    }

    public void writeTo(StringBuffer stringbuffer) {
        stringbuffer.append(rightButton ? "$RIGHT_MOUSE=(" : "$LEFT_MOUSE=(");
        area.appendTo(stringbuffer);
        stringbuffer.append(")");
    }

    public boolean equals(Object obj) {
        if (obj instanceof MouseCondition) {
            MouseCondition mousecondition = (MouseCondition) obj;
            // Two conditions are equal when they use the same button and their areas report
            // sameAs, whatever their current satisfied state.
            return rightButton == mousecondition.rightButton && area.sameAs(mousecondition.area);
        } else
            return false;
    }
}
