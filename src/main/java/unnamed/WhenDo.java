package unnamed;

import java.util.ArrayList;

import tcc.GUI.TraceOutput;

/* A "when...do" expression */
public class WhenDo implements Task {
	/**
	 * State, flags and actionIndex are public so the loop thread and tracing code can read and
	 * change them between check() and run().
	 */
	public final byte zero=0;
	public final boolean whileLoop;
	public byte state;  // 0 idle, 1 running, 2 paused, 3 finished WHEN
	public byte flags=127;  // set of debug output flags
	public short actionIndex;
	
	public int id;			// user-defined expression ID
	public ConditionGroups condition;
	public Action[] actions;
	public long startTime;  // time after which a paused expression resumes
	
// Static fields used for loop tracing
	public static int currentId;
	public static int currentActionIndex;
	public static StringBuffer traceBuffer=new StringBuffer(50);
	
	public WhenDo(boolean loopFlag, int id) {
		whileLoop=loopFlag;
		this.id=id;
		state=0;  // not started
		actionIndex=0;  // index of first action
	}
	
	public void setActions(ConditionGroups condition, ArrayList actionList) {
		this.condition=condition;

		// The typed array makes actions a real Action[] rather than Object[], so the cast is
		// valid.
		actions = (Action[]) actionList.toArray(
				new Action[actionList.size()]);
	}
	
	public void reset() {
	    // Only the state is reset. actionIndex and startTime keep their values until check()
	    // starts the expression again at action 0.
	    state=0;
	}
	
	/* Checks whether the WHEN condition is true and starts the expression
	 * 
	*/
	public void check() {

		int index=-1; // should never be used
				
		// Pausing adds the current AppState.now to startTime, so this compares against an
		// absolute resume time. Once that time passes, the expression becomes running again and
		// run() continues from actionIndex.
		if (state==2 && AppState.now>startTime) {
			// if paused, become undead when timer expires
			state=1; 
		}
		
		// State 3 falls through, so the condition below can re-arm it.
		if (state==1 || state==2) {  // are we zombified or running?
			// do nothing else if expression is running - let loop thread handle
			return;
		}
		
		// Set before the condition is evaluated, so tracing during evaluation names this
		// expression.
		currentId=id;

		// Each trace bit must be set both in this expression's flags and in Loop.traceFlags: 8
		// logs every check, 2 logs a start with the time, and 1 logs only the id.
		if ((flags & Loop.traceFlags & 8) != 0) {
		    Loop.loopLog.append("When-Do # ");
		    Loop.loopLog.append(id);
		}		
				
		// A negative result starts an idle expression. A non-negative result re-arms a finished
		// WHEN (3 back to 0), so a WHEN must see the condition fail before it can start again.
		// Conditions that did not compile (null) never start it.
		index = (condition == null) ? 0 : condition.evaluate(flags, false); // evaluate condition
		
		if (index<0 && state==0) {  // if it's a new start signal, turn on running bit
		    state=1;  
			actionIndex=0;  // tell loop thread to start expression at beginning
			
			   // Bit 2 takes precedence over bit 1. With both set, only the long entry is written.
			   if ((flags & Loop.traceFlags & 2) != 0) {
			        Loop.loopLog.append("When-Do # ");
			        Loop.loopLog.append(id);
			        Loop.loopLog.append(" Started At ");
			        Loop.loopLog.append(Loop.timeText);
			        Loop.loopLog.append(AppState.lineSeparator);
			   } else if ((flags & Loop.traceFlags & 1) != 0) {
				   Loop.loopLog.append(" ");
				   Loop.loopLog.append(id);
				   Loop.loopLog.append(",");
			   }
		}
		
		if (index>=0 && state==3) {     
			state=0; // when-do, can re-enter
		}
	}
	
	/* Runs the actions of a started expression until it finishes or pauses
	 * 
	 */
	public void run() {
		currentId=id;

		// Actions run back to back in this call until one pauses or the list ends.
		if (state==1) {  // if not started, don't run
			if ((flags & Loop.traceFlags & 4) != 0) {
			    Loop.loopLog.append(whileLoop ? "WHILE " : "WHEN ");
			    Loop.loopLog.append("{"+id+"} ");
			    condition.appendTo(Loop.loopLog);
			    Loop.loopLog.append("\n DO ");
			    if (actionIndex!=0) Loop.loopLog.append("... ");
			}
		    
			byte result;
			do {
			    currentActionIndex=actionIndex;
				// At the end of the list, a WHILE goes idle so the next check can restart it. A
				// WHEN stays finished until its condition turns false.
				if (actionIndex==actions.length) {
				    if (whileLoop) {
				        state=0;  // while loop, reset to run in next loop
				    } else {
				    	state=3; // when loop, stop so we don't restart
				    }
			    } else {
			    	try {
				        result=actions[actionIndex].execute(); // run action

						if ((flags & Loop.traceFlags & 4) != 0) {
						    actions[actionIndex].appendTo(Loop.loopLog);
						    // No comma after the last action.
						    Loop.loopLog.append(actionIndex<actions.length-1 ?", " : "");
						}
						    
			
				        // 10 moves to the next action, 11 pauses and then moves on, and 12 pauses
				        // and repeats this action. A value above 100 jumps forward by result-100;
				        // for example, 103 skips to actionIndex+3. The byte is read unsigned, so
				        // jumps up to 155 fit.
				        if (result==10) {
							actionIndex++;   // continue to next action
				        } else if (result==11) {
							state=2;      // pause expression
						    // The action leaves a delay in startTime; adding the current time
						    // turns it into the resume time that check() compares against.
						    startTime  += AppState.now;
							actionIndex++;   // notice that stop could be last action
				        } else if (result==12) {
							state=2;      // pause expression
						    startTime += AppState.now;
							// don't increment actionIndex - resume with this action
				        } else if ((result&0xFF)>100){ // possible loop action
					        actionIndex += ((result&0xFF)-100);  // loop
				        } else {
				        	System.out.println("When "+id+" action "+actionIndex+" returned invalid completion code");
				        	actionIndex++;   // as for a failing action, blunder ahead
				        }
			    	} catch (ArrayIndexOutOfBoundsException e) {
				         // traceBuffer is shared by all expressions, so it is cleared before each
				         // message.
				         traceBuffer.setLength(0);
				         traceBuffer.append("Action: ");
				         appendTo(traceBuffer);
				         traceBuffer.append(" dereferenced bad value");
				         TraceOutput.print(traceBuffer.toString());
						 // Moving past the failing action keeps the loop from running it again.
						 actionIndex++;   // if action fails, blunder ahead
				   }
			    }
			} while (state==1); // loop until finished or paused/stopped
			if ((flags & Loop.traceFlags & 4) != 0) {
			    Loop.loopLog.append("\n");
			}
		}	

		// A zero currentId tells tracing code that no expression is running.
		currentId=0;
	}

	public void setFlags(byte newFlags) {
		// Takes effect at the next check or run. Loop.traceFlags must still allow each bit.
		flags=newFlags;
	}

	public void appendTo(StringBuffer txt) {
		    txt.append(whileLoop ? "WHILE " : "WHEN ");
		    txt.append("{"+id+"} ");
		    // A null condition prints nothing between the id and DO.
		    if (condition != null) condition.appendTo(txt);
		    txt.append("\n DO ");
		  for (int i=0; i<actions.length; i++) {
			  actions[i].appendTo(txt);
			  txt.append(i<actions.length-1 ? ", " : "");
		  }
		  txt.append("\n");
	}
}
