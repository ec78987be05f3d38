package unnamed;

// Ramps a level toward a target over a delay; each entry reads four block values.
public class Quad {

	public long startTime;				// starting time
	public long targetTime;			// starting time plus delay in ms
    public int startLevel;				// where we start from
    public int target;					// desired speed

	public  int level;
		
	public final int offset; // address of table entry
	
	public static long[] DELAYS={0L, 350L, 700L, 1500L, 2500L, 3500L, 4750L, 6000L};
	
	public Quad(int startAt) {
		// For example, startAt 3 gives offset 12, so the entry uses values 12 to 15.
		offset=startAt*4;  // four values per entry
		level=0;
		targetTime=AppState.now;  // no initial wait
	}
	
	public void copyFrom(Quad source) {
		startTime=source.startTime;
		targetTime=source.targetTime;
		startLevel=source.startLevel;
		target=source.target;
		level=source.level;
	}
	
	/**
	 * Set new target (if changed) and return the current level.
	 * @param inValues block holding, from offset on, the target percent,
	 *   the reverse flag, the stop flag and the index into DELAYS
	 * @return level ramped from the previous level toward the target
	 */
	public int update(Block inValues) {
		long now=AppState.now;
		int newTarget=(int)inValues.values[offset];
		// The clamp is written back, so the block also reads 100 afterwards.
		if (newTarget>100) { newTarget=100; inValues.values[offset]=100; }
		if ((int)inValues.values[offset+1]!=0) {
			newTarget=-newTarget;
		}
		if ((int)inValues.values[offset+2]!=0) {
			newTarget=0;
		}
		
		// A new ramp starts from the current level only when the target changes.
		if (newTarget!=target) {
			target=newTarget;
			startLevel=level;
			startTime=now;
			// The low three bits pick a delay; 0 switches at once.
			targetTime=startTime+DELAYS[(int)inValues.values[offset+3]&7];
		}
		
		if (now<targetTime) {
			// The ramp is linear. For example, going from 0 to 100 over 700 ms gives 50 at 350 ms.
			level=(int)(startLevel+
					((target-startLevel)*(now-startTime)
					/(targetTime-startTime)));
		} else {
			level=target;
		}
		
		return level;
	}

}
