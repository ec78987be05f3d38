/*
 * Shared constant table of data source type names for implementing classes such as MouseCondition.
 */
package unnamed;

public interface DataSource {
    public static final String typeNames[] = {"Qkey", "Constant", "String", "Variable", "Sensor", "Control", "Throttle",
            "Signal", "Array", "Structure", "Element"};
}
