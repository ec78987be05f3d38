/*
 * Expression that yields a fresh random number on each read, below a bound fixed at construction;
 * writes to it are ignored.
 */
package unnamed;

import java.util.Random;

public class RandomValue extends Expression {
    public static Random random = new Random();
    public int maxValue = 65536;

    public RandomValue(Expression expression) {
        // The bound expression is evaluated only once, here. It must be positive, because
        // Random.nextInt rejects bounds of zero or below.
        if (expression != null) maxValue = (int) expression.next();
    }

    public long getValue() {
        // For a bound of 6, results range over 0..5.
        return (long) random.nextInt(maxValue);
    }

    public void setValue(long l) {
    }

    public void addValue(long l) {
    }

    public void subtractValue(long l) {
    }

    public boolean equals(Object obj) {
        if (getClass() != obj.getClass()) return false;
        return maxValue == ((RandomValue) obj).maxValue;
    }

    public void appendTo(StringBuffer sb) {
        sb.append("$RANDOM");
        if (maxValue != 65536) {
            sb.append(" ");
            sb.append(maxValue);
        }
    }
}
