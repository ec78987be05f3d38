package unnamed;

/* Base type for actions that target a CTC grid cell.
 */
public abstract class CellAction extends Action {
	
	public CellTriple target;

	public CellAction(CellTriple target) {
		this.target=target;
	}
		
	public void appendTo(StringBuffer txt) {
		target.appendTo(txt);
	}
	
    public boolean equals(Object o) {
        // Two actions are equal only when they are the same concrete class and their targets are
        // sameAs each other.
        if (this.getClass()!=o.getClass()) { return false; }
        // The target's concrete class must match too, because sameAs checks it.
        return (target.sameAs(((CellAction)o).target));
    }

}
