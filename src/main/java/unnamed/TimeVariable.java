package unnamed;

/* The $TIME expression: the time elapsed since Expression.baseTime,
 * scaled by Expression.timeRate per second and offset by 2^60.
 * It cannot be assigned.
 */

public class TimeVariable extends Expression {

	public TimeVariable() {
	}
	
	public long getValue() {
		// For example, with timeRate 1000 and 2500 ms elapsed, the value is 2500 + 2^60. Setters
		// ignore writes.
		return ((AppState.now-Expression.baseTime)*
				Expression.timeRate/1000L) 
					+(1L<<60) ;
		}
		
    public void setValue(long newValue) {
    	// do nothing - the value is always the system time
    }
    
    public void addValue(long addedValue) {
    	// do nothing
    }
    
    public void subtractValue(long subtractedValue) {
    	// do nothing
    }
    
	public void appendTo(StringBuffer txt) {
		txt.append("$TIME");
	}
}
