package unnamed;

public class MouseCondition extends Condition
        implements DataSource {

    public static int mouseX, mouseY, mouseZ;
    public static boolean leftPressed;
    public final boolean rightButton, isLegacy, isNode;
    public final CellTriple area;
    public final DualRangeCondition node;

    public MouseCondition(boolean rightButton, CellTriple area) {
        this.area = area;
        this.rightButton = rightButton;
        isLegacy = area.isLegacy();
        // A DualRangeCondition area tests a rectangle: x..rangeStart and y..rangeEnd, with z
        // exact.
        isNode = area instanceof DualRangeCondition;
        if (isNode) node = (DualRangeCondition) area;
        else node = null;
    }

    public void execute() {
        if (!isNode)
            satisfied = mouseX == (int) area.column.next() && mouseY == (int) area.row.next() &&
                    mouseZ == (int) area.panel.next() && leftPressed == rightButton;
        else
            satisfied = mouseX >= (int) node.column.next() && mouseX <= (int) node.rangeStart.next() &&
                    mouseY >= (int) node.row.next() && mouseY <= (int) node.rangeEnd.next() &&
                    mouseZ == (int) node.panel.next() && leftPressed == rightButton;
        // A match clears the position to -1, so one click satisfies only the first condition that
        // checks it.
        if (satisfied) mouseX = mouseY = mouseZ = -1;
    }

    public static void setMouse(int i, int j, int k, int buttons) {
        mouseX = i;
        mouseY = j;
        mouseZ = k;
        // The left button counts as pressed when bit 0x10 of buttons is clear.
        leftPressed = (0x10 & buttons) == 0;
    }

    public void writeTo(StringBuffer stringbuffer) {
        stringbuffer.append(rightButton ? "$RIGHT_MOUSE=(" : "$LEFT_MOUSE=(");
        area.appendTo(stringbuffer);
        stringbuffer.append(")");
    }

    public boolean equals(Object obj) {
        if (obj instanceof MouseCondition) {
            MouseCondition mousecondition = (MouseCondition) obj;
            return rightButton == mousecondition.rightButton && area.sameAs(mousecondition.area);
        } else
            return false;
    }
}
