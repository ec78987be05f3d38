/*
 * Holds conditions as OR-ed groups of AND-ed conditions, built from a list of lists. Evaluation
 * tests the groups in order and stops at the first group whose conditions are all satisfied.
 */
package unnamed;

import java.util.ArrayList;

public class ConditionGroups {
    public ConditionGroups(ArrayList arraylist) {
        groups = new Condition[arraylist.size()][];
        for (int i = 0; i < arraylist.size(); i++) {
            ArrayList conditions = (ArrayList) arraylist.get(i);
            groups[i] = (Condition[]) conditions.toArray(new Condition[conditions.size()]);
        }
    }

    /**
     * Returns -1 when some group has no unsatisfied condition, otherwise the index where the last
     * group stopped. Each group is scanned from its end.
     */
    public int evaluate(byte traceMode, boolean runConditions) {
        // Starting at -1 means an empty group array counts as satisfied. A group with no
        // conditions also ends the scan with -1.
        int i = -1;
        for (int j = 0; j < groups.length; j++) {
            for (i = groups[j].length - 1; i >= 0; i--) {
                // Trace output needs bit 8 set in both the caller's mode and Loop.traceFlags. IfOp
                // passes mode 0, so it never logs here.
                if ((traceMode & Loop.traceFlags & 8) != 0) {
                    groups[j][i].writeTo(Loop.loopLog);
                    Loop.loopLog.append(":");
                    Loop.loopLog.append(groups[j][i].satisfied);
                    Loop.loopLog.append(AppState.lineSeparator);
                }
                Condition condition = groups[j][i];
                // With runConditions set, every condition is re-run before each single check, not
                // once per evaluation.
                if (runConditions) Condition.executeAll();
                // The first unsatisfied condition ends this group and leaves i at its index; the
                // next group is then tried.
                if (!condition.satisfied) break;
            }

            if (i < 0) break;
        }

        return i;
    }

    public void appendTo(StringBuffer stringbuffer) {
        for (int i = 0; i < groups.length; i++) {
            int j = groups[i].length;
            if (i > 0) stringbuffer.append("\n OR ");
            for (int k = 0; k < j; k++) {
                groups[i][k].writeTo(stringbuffer);
                stringbuffer.append(k < j - 1 ? ", " : "");
            }
        }
    }

    public Condition[][] groups;
}
