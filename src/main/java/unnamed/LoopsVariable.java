/*
 * Reads and writes the shared Loop.loopCount as the $LOOPS expression. Setting, adding and
 * subtracting cast the long argument to int, which drops its high bits, while reading widens the
 * count back to long.
 */
package unnamed;

/* The $LOOPS element reads and sets the main loop counter.
 */

public class LoopsVariable extends Expression {

	public LoopsVariable() {
	}
	
	public long getValue() {
		return (long)(Loop.loopCount);
	}
	
    public void setValue(long newValue) {
    	Loop.loopCount=(int)newValue;
    }
    
    public void addValue(long addedValue) {
    	Loop.loopCount+=(int)addedValue;
    }
    
    public void subtractValue(long subtractedValue) {
    	Loop.loopCount-=(int)subtractedValue;
    }
    
	public void appendTo(StringBuffer txt) {
		txt.append("$LOOPS");
	}

}
