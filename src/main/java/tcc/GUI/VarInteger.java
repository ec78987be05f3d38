/*
 * Holds a long value whose high bits decide how toString shows it. Bit 62 marks a reference to a
 * symbol-table entry, shown with "&". Bit 60 marks seconds, shown as hh:mm:ss, and bit 59 marks
 * tenths of a second, shown as hh:mm:ss.d. Otherwise, a type-1 symbol in bits 32 to 51 gives its
 * name, and anything else prints as the low 32 bits. Both time formats reuse one static buffer.
 */
package tcc.GUI;

import tcc.Engine.SymbolTable;

import unnamed.DataSource;

public class VarInteger implements java.io.Serializable, DataSource{

	public VarInteger(int num){
		value = num;
	}

	public long value;

	public void setValue(long i){
		value = i;
	}

	public int intValue(){
		return (int)value;
	}

	public static StringBuffer buffer = new StringBuffer();
	
	public String toString(){
		// Type is bits 16 to 19 and index is the low 16 bits. For example, 0x4000000000030005L
		// gives "&" followed by element 5 of type 3. An index of 0x8000 or more becomes negative
		// and yields "***".
		if ((value & 0x4000000000000000L) != 0){
			byte type = (byte)((value >> 16) & 0x0fL);
			short index = (short)value;
			if ((type >= 0) && (type < 11) && ((index) >= 0) && ((index) < SymbolTable.symbolTypes[type].values.length)){
				return "&"+(String)SymbolTable.symbolTypes[type].elements.get(index); //$NON-NLS-1$
			} else {
				System.out.println("Variable is "+Long.toHexString(value)+", kind: "+String.valueOf(type)); //$NON-NLS-1$ //$NON-NLS-2$
				if ((type >= 0) && (type < 11)){
					System.out.println("Size of type is "+String.valueOf(SymbolTable.symbolTypes[type].values.length)); //$NON-NLS-1$
				}
				return "***"; //$NON-NLS-1$
			}
		} else if ((value & 0x1000000000000000L) != 0){ // tempo em segundos
			buffer.setLength(0);
			// The int cast drops the flag bit and keeps the count of seconds.
			appendTime((int)value, buffer);
			return buffer.toString();
		} else if ((value & 0x0800000000000000L) != 0){ // tempo em decima de segundos
			buffer.setLength(0);
			appendTimeTenths((int)value, buffer);
			return buffer.toString();
		} else if ((value & 0x4000000000000000L) == 0){
			// Bits 48 to 51 give the type and bits 32 to 47 give the index. For example,
			// 0x0001000200000007L names element 2 of type 1, while type 0 with low bits 7 prints
			// "7".
			byte type = (byte)((value >> 48) & 0x0fL);
			short index = (short)(value >> 32);
			if (type == 1 && index >= 0 && index < SymbolTable.symbolTypes[type].values.length){
				return (String)SymbolTable.symbolTypes[type].elements.get(index);
			}
		}
		return String.valueOf((int)value);
	}

	/**
	 * 3725 seconds gives min 62, h 1, sec 5, and min then 2, so the result is "01:02:05". Hours of
	 * 100 or more print in full.
	 */
	public static void appendTime(int time, StringBuffer builder){
		int min = time / 60;
		int h = min / 60;
		int sec = time - min*60;
		min = min - h*60;

		if (h < 10){
			builder.append("0"); //$NON-NLS-1$
		}
		builder.append(h);
		builder.append(':');

		if (min < 10){
			builder.append("0"); //$NON-NLS-1$
		}
		builder.append(min);
		builder.append(':');

		if (sec < 10){
			builder.append("0"); //$NON-NLS-1$
		}
		builder.append(sec);
	}

	public static void appendTimeTenths(int time, StringBuffer builder){
		// 37255 tenths gives min10 62, h10 1, dec 55, and min10 then 2. The result is
		// "01:02:05.5".
		int min10 = time/600;
		int h10 = min10 / 60;
		int dec = time - min10*600; // 000 a 599
		min10 = min10 - h10*60; // 0-59

		// Unlike appendTime, this clears the builder first, so any text the caller had already put
		// in it is lost.
		builder.setLength(0);
		if (h10 < 10){
			builder.append("0"); //$NON-NLS-1$
		}
		builder.append(h10);
		builder.append(':');

		if (min10 < 10){
			builder.append("0"); //$NON-NLS-1$
		}
		builder.append(min10);
		builder.append(':');

		if (dec < 100){
			builder.append("0"); //$NON-NLS-1$
		}
		builder.append(dec/10);
		builder.append('.');
		builder.append(dec%10);
	}
	
    public static final long serialVersionUID = -1751836693373803585L;
}
