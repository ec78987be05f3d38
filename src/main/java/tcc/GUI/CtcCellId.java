/*
 * Wraps a zero-based row and column as a map key for CTC cells, with value equality and a matching
 * hash, and prints itself one-based, column first.
 */
package tcc.GUI;

import java.io.Serializable;

/*
	Essentially nothing more than a row and column integer wrapper,
	but implements hashing and comparison.
*/

public class CtcCellId implements Serializable
{
	public int row;
	public int col;
	
	public static final long serialVersionUID = -1678352474604482086L;
	
	public CtcCellId()
	{
		this(0, 0);
	}
	
	public CtcCellId(int r, int c) 
	{
		row = r;
		col = c;
	}
	
	public CtcCellId(CtcCellId original)
	{
		this(original.row, original.col);
	}
	
	public int getRow()
	{
		return row;
	}
	
	public int getCol()
	{
		return col;
	}
	
	public int hashCode()
	{
		// Row 2, column 3 gives 203; ids such as (1,100) and (2,0) share 200, and equals still
		// tells them apart.
		return row * 100 + col;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null || getClass() != obj.getClass())
			return false;
		
		return (row == ((CtcCellId)obj).row && col == ((CtcCellId)obj).col);
	}

	public String toString()
	{
		// Row 0, column 4 prints as "5,1".
		return String.valueOf(col + 1) + "," + String.valueOf(row + 1);
	}
}
