/*
 * Assembles a small program text into a fixed-size byte image. assemble() writes a header, then a
 * recursive-descent parser reads statements and emits instruction bytes as it goes. The parse
 * methods return Operand values, and the emit helpers turn them into byte sequences, keeping
 * intermediate results in the byte accumulator or in one of four bit accumulators tracked by a
 * bitmask. Forward branches are written with placeholder bytes and patched once the target pc is
 * known. All state is static (image, pc, symbols, error log, token cursor), so assemble must set
 * it up before any parse method runs, and only one assembly can be in progress at a time.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Vector;

import tcc.GUI.TraceOutput;
import tcc.Qtu.ParseException;
import tcc.Qtu.QtuSymbols;
import tcc.Qtu.TokenMgrError;

/**
 * Parser and code generator in one static class; ParserConstants supplies the token images used
 * when a ParseException is built.
 */
public class QtuParser implements ParserConstants {


/**
 * Created by the first assemble call and reused through ReInit afterwards, because the constructor
 * refuses to run a second time.
 */
public static QtuParser instance;

/**
 * Output image, newly allocated with qtuSize bytes on each assemble call and set to null when any
 * error was reported.
 */
public static byte [] code;
/**
 * Index of the next byte to write. emitByte keeps advancing it past codeSize, so after an overflow
 * pc still holds the full length the program would need.
 */
public static int pc;
/**
 * Rebuilt from the alias table on every assemble call, so no definitions carry over from an
 * earlier program.
 */
public static QtuSymbols symbols;
/**
 * Counts every reportError call; assemble treats any nonzero count as a failed assembly.
 */
public static int errorCount;
public static String programName;

/**
 * Name token of the define statement being parsed; set in parseStatement just before
 * parseDefinition reads its label.
 */
public static NodeInfo defineToken;
/**
 * Read right after token kinds 5, 6, 7 and 8 are consumed, to get the Operand, ForwardLabel or
 * TableEntry those tokens refer to; parseUnary also stores a comparison literal here.
 */
public static Operand lastValue;
/**
 * Scratch holder for the result of the latest expression parse, overwritten by each statement.
 */
public static Operand operand;
/**
 * Destination of the current assignment; it must be set before parseByteAssign or parseBitAssign
 * runs, because both read it rather than take it as a parameter.
 */
public static Operand target;
/**
 * Written as the first header byte and incremented after each use, so successive images get tags
 * 1, 2, 3 and so on within one run.
 */
public static byte headerTag = 1;
/**
 * Capacity limit checked by emitByte; equals the qtuSize passed to assemble.
 */
public static int codeSize;

/**
 * Bitmask of live bit accumulators: bit n set means Accumulator n holds a value still needed. For
 * example 0x05 means accumulators 0 and 2 are busy, so pickAccumulator would next choose
 * Accumulator3.
 */
public static byte accumulatorsInUse;

/**
 * Caller's buffer; reportError appends every message to it, and this class never clears it.
 */
public static StringBuffer errorLog;

/**
 * Builds the image in three phases: reset the shared state and hook the parser to the reader,
 * write a 13-byte header (tag, four level bytes, seven packed input bytes, a zero), then parse the
 * program into the remaining space. On success the unused tail is filled with 0xff; after any
 * error the result is null. The header is written without bounds checks, so a qtuSize below 13
 * throws inside the try and is reported through the generic handler.
 */
public static byte [] assemble(Reader stream, String [] aliasTable, short [] inputIds, int qtuSize, StringBuffer log)
	{
	errorCount = 0;
	// No bit accumulator is in use at the start, whatever an earlier parse left
	accumulatorsInUse = 0;
	errorLog = log;
	// A new array per call, so an image returned earlier is never overwritten by a later assembly.
	code = new byte[qtuSize];

    try {
	// The constructor throws an Error if it runs twice, so every call after the first must go
	// through ReInit.
	if (instance == null)
		{
	    	instance = new QtuParser(stream);
		}
	else
		{
	    	instance.ReInit(stream);
		}
	// Used only as the prefix of the eeprom overflow message in emitByte.
	programName = "Qtu";
        codeSize = qtuSize;
	pc = 0;
	// Emit the header tag
	code[pc++] = headerTag++;

	// Emit the 4 levels
	int level;

	// Copies entries 4 through 7 of the level array, narrowing each to a byte by the cast.
	for (level = 0; level < 4; level++)
		{
		code[pc++] = (byte) AppState.filterData.level[4 + level];
		}

	// emit the 28 data items, packed four to a byte
	int outByte = 0;

	int counter = 0;
	for (int i = 0; i < 28; i++)
		{
		// Shifting right by two before OR-ing the new value in at bit 6 moves earlier items down.
		// After four items a, b, c, d the byte is a | b<<2 | c<<4 | d<<6, so the first item of
		// each group ends in the lowest two bits. Each value is expected to fit in two bits.
		outByte >>= 2;
		int sourceIndex = inputIds[i];
		// An id of -1 leaves that two-bit slot as 00.
		if (sourceIndex != -1)
			{
			outByte |= (AppState.inputBytes[inputIds[i]] << 6);
			}

		// Twenty-eight items in groups of four give exactly seven bytes, so no partial byte is
		// left to flush after the loop.
		if (++counter == 4)
			{
			code[pc++] = (byte) (outByte & 0xff);
			outByte = 0;
			counter = 0;
			}
		}
	// A zero byte ends the header
	code[pc++] = 0;

	// The symbol table is built after the header, and parsing then continues at pc 13.
	symbols = new QtuSymbols(aliasTable);
	parseProgram();
	}

    catch (ParseException ex)
	{
	// A grammar error ends parsing at the first failure; the message is logged with the current
	// position and counted like any other error.
	reportError(ex.getMessage());
	}

   catch (TokenMgrError ex)
	{
	reportError(ex.getMessage());
	}

    catch (Exception ex)
	{
	// Any other exception, for example an array index error from an image too small for the
	// header, is printed to standard error and also copied in full into the log, so it counts as
	// an error as well.
	ex.printStackTrace();
	StringWriter s = new StringWriter();
	PrintWriter e = new PrintWriter(s);
	ex.printStackTrace(e);
	e.close();
	reportError(s.toString());
	}

	// Any error at all discards the whole image, so callers must test for null rather than inspect
	// partial code.
	if (errorCount > 0)
		{
		reportError(errorCount + " errors detected - QTU invalidated");
		code = null;
		}
	else
		{
		// Fill in any unused space
		for (int fill = pc; fill < codeSize; fill++)
			{
			// Padding runs only from pc up to codeSize; if pc had gone past codeSize, emitByte
			// already reported an overflow and this branch is not reached.
			code[fill] = (byte) 0xff;
			}
		}
	return code;

	}

//=======================================================================
// Local actions
//=======================================================================
/**
 * Emit a general byte to byte operation.  Return the result operand.
 */
private static Operand emitOperation(int opcode, Operand t1, Operand t2)
	{
	// Operand type 1 is a variable, type 3 a literal
	if ((t1.type == 1) && (t1.address == 70))
		{
		// The top operand is using byteAccumulator
		emitOperandChain(0, t2);
		// Index-chain bytes for the operand already in byteAccumulator are emitted with modifier 8
		// and those of the other operand with modifier 0, both before the instruction that uses
		// them.
		emitOperandChain(8, t1);
		// The accumulator holds only one value, so two sub-results that both live there cannot be
		// combined. For example, (a+b) combined with an increment result leaves both operands at
		// address 70.
		if ((t2.type == 1) && (t2.address == 70))
			{
			reportError("Expression too complex");
			}
		else if (t2.type == 3)
			{
			// 0xdc+opcode is the literal form and 0xd8+opcode the variable form. Opcode is 0 for a
			// plain load, 1 and 2 for the two additive operators, and 3 for the two-argument
			// function, so a literal used with opcode 2 gives 0xde followed by the literal.
			emitWord(0xdc + opcode, t2.address);
			}
		else
			{
			emitWord(0xd8 + opcode, t2.address);
			}

		// The result stays in byteAccumulator, so the operand that already names it is returned.
		return t1;
		}
	else if ((t2.type == 1) && (t2.address == 70))
		{
		// The second operand is using byteAccumulator
		emitOperandChain(0, t1);
		emitOperandChain(8, t2);
		if (t1.type == 3)
			{
			emitWord(0xdc + opcode, t1.address);
			}
		else
			{
			emitWord(0xd8 + opcode, t1.address);
			}
		return t2;
		}

	// Neither of the top operands is using byteAccumulator, emit a
	// pseudo move into byteAccumulator

	emitOperandChain(0, t1);
	// With neither side in the accumulator, t1 is first loaded with opcode 0 (a plain move), and
	// t2 is then combined with the real opcode.
	if (t1.type == 1)
		{
		// Addresses 104 to 111 have a one-byte load, 0xc0 plus the accumulator number; for
		// example, address 106 gives 0xc2.
		if ((t1.address >= 104) && (t1.address <= 111))
			{
			// 8 bit Accumulators
			emitByte(0xc0 + (t1.address - 104));
			}
		else
			{
			emitWord(0xd8, t1.address);
			}
		}
	else
		{
		emitWord(0xdc, t1.address); // LITERAL
		}

	// The index chain for t2 has to come after the load of t1 and right before the instruction
	// that reads t2.
	emitOperandChain(0, t2);
	if (t2.type == 1)
		{
		emitWord(0xd8 + opcode, t2.address);
		}
	else
		{
		emitWord(0xdc + opcode, t2.address);
		}

	// The result now lives in byteAccumulator, so later operators in the same expression take the
	// first branch above.
	return symbols.lookup("byteAccumulator");
	}

/**
 * Emit a conditional skip bit move byte to byte copy
 */
private static void emitConditionalSkip(int skipBits, int accumulator, Operand dest, Operand source )
	{
	// Optimize away the "copy to self" case
	if (source.matches(dest))
		{
		// An assignment of an operand to itself produces no bytes; the trace line only records
		// that it was dropped.
		TraceOutput.out("skip");
		return;
		}

	// Check for bit accumulator specific instructions
	if ((source.type == 1) && (source.address >= 104) && (source.address <= 111)
			&& ((dest.address >= 8) && (dest.address <= 15)) && (skipBits == 0) && (accumulator == -1))
		{
		// 8 bit accumulator to byteAccumuatlor conditional transfer
		emitOperandChain(0, source);
		// Two one-byte instructions, load then store. For example, source 105 and destination 10
		// give 0xc1, 0xca.
		emitByte(0xc0 + (source.address - 104));
		emitOperandChain(8, dest);
		emitByte(0xc8 + (dest.address - 8));
		}

	// Check for anything else
	else if (source.type == 3)
		{
		if (dest.address == 70)
			{
			// Literal to byteAccumulator transfer
			emitOperandChain(0, source);
			emitOperandChain(8, dest);
			if (accumulator == -1)
				{
				// skipBits holds the operator in its top two bits (0x00, 0x40, 0x80, 0xc0), and
				// shifting right by six turns it into opcode 0 to 3. For example, 0x80 gives 0xde,
				// the same byte emitOperation produces for opcode 2.
				emitWord(0xdc + (skipBits>>6), source.address);
				}
			else
				{
				// accumulator is parseIf's satisfied code, 0 to 7, so the prefix is 0xe8 to 0xef.
				// For example, code 5 with literal 9 and no operator gives 0xed, 9, 70.
				emitByte( 256 - 24 + accumulator);
				emitWord(source.address, dest.address + skipBits);
				}
			}
		else if (accumulator == -1)
			{
			// Literal to another variable rta
			Operand index = prepareAddress(dest);
			emitOperandChain(0, source);
			// prepareAddress keeps the destination address at or below 63, so the address fits in
			// the low six bits and skipBits fills the top two. For example, address 7 with 0xc0
			// gives 0xc7.
			emitThreeBytes(256 - 6, source.address, index.address + skipBits);
			}
		else
			{
			// A conditional move of a literal is supported only into byteAccumulator.
			reportError("Cannot do conditonal move literal");
			}
		}
	else if (source.address == 70)
		{
		// byteAccumulator to another variable
		if ((dest.address >= 8) && (dest.address <= 15) && (skipBits == 0) && (accumulator == -1))
			{
			// Special case for destinations 8 to 15
			emitOperandChain(0, source);
			emitOperandChain(8, dest);
			// Destinations 8 to 15 have a one-byte store, 0xc8 plus the offset; for example,
			// destination 12 gives 0xcc.
			emitByte(0xc8 + (dest.address - 8));
			}
		else
			{
			// prepareAddress writes the destination's index bytes (modifier 8) before the source's
			// (modifier 0).
			Operand index = prepareAddress(dest);
			emitOperandChain(0, source);
			// A conditional store uses 0xd0 plus the condition code, and an unconditional one
			// 0xf8; both are followed by the address byte carrying the operator bits.
			if (accumulator != -1)
				{
				// Bit Accumulator rta
				emitWord(256 - 48 + accumulator, skipBits + index.address);
				}
			else
				{
				// Byte Accumulator rta
				emitWord(256 - 8, skipBits + index.address);
				}
			}
		}
	else if (source.address >= 104 && source.address <= 111
			&& dest.address == 70
			&& accumulator == -1)
		{
		// 8 bit accumulator to byteAccumulator
		emitOperandChain(0, source);
		// This is the same one-byte load as in emitOperation, so the accumulator is loaded
		// directly.
		emitByte(0xc0 + (source.address - 104));
		}
	else if (dest.address == 70
			&& accumulator == -1)
		{
		// Other variable to byteAccumulator
		emitOperandChain(8, dest);
		// The order here is the reverse of the other branches: the destination's index chain comes
		// first, then the source's, then the load with the operator mapped to an opcode as for
		// literals.
		emitOperandChain(0, source);
		emitWord(0xd8 + (skipBits>>6), source.address);
		}
	else
		{
		// Everything else uses rta
		Operand index = prepareAddress(dest);
		// The general three-byte form: 0xe0 plus the condition code, or 0xf9 when unconditional,
		// then the source address, then the destination address with the operator bits.
		emitOperandChain(0, source);
		if (accumulator != -1)
			{
			// Bit Accumulator rta
			emitThreeBytes(256 - 32 + accumulator, source.address, index.address + skipBits);
			}
		else
			{
			// Byte Accumulator rta
			emitThreeBytes(256 - 7, source.address, index.address + skipBits);
			}
		}
	}
/**
 * Emit a comparison of a byte accumulatator to a literal.
 */
private static Operand emitCompare(int conditionCode, Operand t1, Operand t2)
	{
	// Errors here are only logged; code emission goes on, so parsing can continue and report later
	// errors too.
	if (t2.type != 3)
		{
		reportError("Can only compare to a literal");
		}
	// A non-accumulator operand is first copied into byteAccumulator by a plain pseudo move.
	if (t1.address != 70)
		{
		emitOperation(0, symbols.lookup("byteAccumulator"), t1);
		}
	// The compare result is returned as Accumulator0. When bit accumulator 0 is already live, a
	// free accumulator is chosen and named in the extra bytes. pickAccumulator does not mark that
	// accumulator as in use.
	if ((accumulatorsInUse & 0x01) != 0)
		{
		Operand dummy = pickAccumulator(null, null);
		emitThreeBytes(0xfa, dummy.bit, 7);
		emitByte(0x0f);
		}


	// Comparing with 0 has a one-byte form, 0xa0 plus the code; other literals use 0xa8 plus the
	// code. For example, code 3 against 10 gives 0xab, 10.
	if (t2.address == 0)
		{
		emitByte(0xa0 + conditionCode);
		}
	else
		{
		emitWord(0xa0 + (conditionCode + 8), t2.address);
		}
	// The caller receives a bit operand at address 0, which parseIf, the while loop and the bit
	// operators treat as already held in a bit accumulator.
	return symbols.lookup("Accumulator0");
	}
/**
 * Emit an increment instruction and return the result
 */
private static Operand emitIncrement(Operand t)
	{
	// The result always stored in byteAccumulator
	Operand result = symbols.lookup("byteAccumulator");
	// An operand not already in byteAccumulator is loaded by a plain move before the one-byte
	// increment.
	if (t.address != 70)
		{
		emitOperation(0, result, t);
		}
	// 0xfb takes no operand byte; it works on byteAccumulator, as does 0xfc in emitDecrement.
	emitByte(0xfb);
	return result;
	}
/**
 * Emit a decrement instruction and return the result.
 */
private static Operand emitDecrement(Operand t)
	{
	// The result always stored in byteAccumulator
	Operand result = symbols.lookup("byteAccumulator");
	if (t.address != 70)
		{
		emitOperation(0, result, t);
		}
	// Same as emitIncrement, but with 0xfc as the operation byte.
	emitByte(0xfc);
	return result;
	}
/**
 * Emit a table lookup and return the result
 */
private static Operand emitTableLookup(ForwardLabel label, Operand t)
	{
	// The result always stored in byteAccumulator
	Operand result = symbols.lookup("byteAccumulator");
	// The index is added to 0xf0 to form the opcode, so only addresses 0 to 7 fit. Anything higher
	// is first copied into index7. For example, an index at address 3 gives 0xf3 followed by the
	// table address byte.
	if (t.address > 7)
		{
		// Move the index into index7 first
		Operand index7 = symbols.lookup("index7");
		emitConditionalSkip(0, -1, index7, t);
		t = index7;
		}
	emitOperandChain(0, t);
	// The table address comes from the label captured where the table was declared; emitByte keeps
	// only its low eight bits.
	emitWord(256 - 16 + t.address, label.getAddress());
	return result;
	}
/**
 * Emit a 'bits' instruction
 */
private static Operand emitBitField(Operand index, Operand bit, Operand width)
	{
	// All three checks only log errors, so the read is still emitted with whatever values were
	// parsed.
	if ((bit.type != 3)
			|| (width.type != 3))
		{
		reportError("bits requires constant bit number and width");
		}
	if (bit.address > 7)
		{
		reportError("Cannot access bit " + bit.address);
		}
	// The field must fit in one byte: bit 5 with width 3 ends at bit 8 and passes, while width 4
	// at bit 5 is rejected.
	if (width.address + bit.address > 8)
		{
		reportError("Cannot access width " + width.address);
		}

	return emitBitRead(index, bit.address, width.address);
	}

private static Operand emitBitRead(Operand t, int shift, int width)
	{
	// The result always stored in byteAccumulator
	Operand result = symbols.lookup("byteAccumulator");
	if (t.address != 70)
		{
		emitOperation(0, result, t);
		}
		// The second byte packs the shift into bits 0-2 and the width from bit 3 up, on top of
		// 0xc0. For example, shift 2 and width 3 give 0xc0 + 2 + 24 = 0xda.
		emitWord(0xfd, 0xc0 + shift + (width<<3));
	return result;
	}
//=======================================================================
// Emiters
//=======================================================================
/**
 * Emit modification bytes for an operand.
 */
private static void emitOperandChain(int modBits, Operand t)
	{
	// Starts from t.indexChain, so t's own address is never emitted here. Each linked index gives
	// one byte, modBits plus its address; for example, indexes at 3 and 5 with modifier 8 give
	// 0x0b, 0x0d.
	t = t.indexChain;
	while (t != null)
		{
		emitByte(modBits + t.address);
		t = t.indexChain;
		}
	}
/**
 * Prepare for addressing another operand.
 */
private static Operand prepareAddress(Operand op)
	{
	// Addresses above 63 do not fit beside the two operator bits. The three bytes use the same
	// 0xfa literal-to-variable form as emitConditionalSkip, putting address-7 into variable 7; the
	// operand is then addressed as 7 indexed by variable 7. For example, address 100 gives 0xfa,
	// 93, 7.
	if (op.address > 63)
		{
		// Extended Attribute, reset the index register
		Operand index = new Operand("Extended", (byte)0x01, 7);
		emitThreeBytes( 256 - 6, op.address - 7, 7);
		op = op.addIndex(index);
		op.address = 7;
		}
	// The destination's index chain is written here with modifier 8, so callers must emit the
	// source chain only after this call.
	emitOperandChain(8, op);
	return op;
	}
/**
 * Emit a bit move
 */
private static void emitBitMove(int opcode, Operand dest, Operand source)
	{
	// Optimize away the "copy to self" case
	if (dest.matches(source))
		{
		// A copy of a bit onto itself produces no bytes.
		return;
		}
	//Setup indexes
	emitOperandChain(0, source);
	emitOperandChain(8, dest);
	// Short form: a plain, non-negated move from addresses 1 to 4 into bit 0 packs everything into
	// one byte. For example, address 3 bit 5 gives 0x20 + 16 + 5 = 0x35.
	if ((source.address >= 1) && (source.address <= 4)
		&& (! source.negated)
		&& (opcode == 0)
		&& (dest.bit == 0))
		{
		emitByte(0x20 + ((source.address -1) << 3) + source.bit );
		}
	else if (source.address < 32)
		{
		// Two-byte form: the opcode (0x08, 0x10 or 0x18 from the callers), 4 for negation and the
		// destination bit go into the first byte, and the address times 8 plus the bit into the
		// second. For example, opcode 0x10, negated, destination bit 1, source 20 bit 6 give 0x75,
		// 0xa6.
		emitWord( 0x60 + opcode + (source.negated? 4 : 0) + dest.bit,
			(source.address << 3) + source.bit);
		}
	else
		{
		reportError(source.name + " is not a valid bit variable");
		}
	if (source.address == 0)
		{
		// Release the bit accumulator that was read
		accumulatorsInUse &= ~(1 << source.bit);
		}
	}

private static Operand emitBitUpdate(int opcode, Operand t1, Operand t2)
	{
	// Address 0 is where the bit accumulators live; the operation always needs its left side in an
	// accumulator so the result can stay there.
	if (t1.address != 0)
		{
		// The first operand is not a bit accumulator
		if (t2.address == 0)
			{
			// Preserve the direction of the bit transfer
			Operand temp = t2;
			t2 = t1;
			t1 = temp;
			}
		else
			{
			// Pick an accumulator
			Operand acc = pickAccumulator(t2, t1);
			// The accumulator is picked first, the value t1 copied into it, and only then is it
			// marked busy, because emitBitMove releases bits only when its source is an
			// accumulator.
			emitBitMove(0, acc, t1);
			t1 = acc;
			accumulatorsInUse |= 1 << t1.bit;
			}
		}

	// t1 is now an accumulator; it is returned as the expression value and stays marked as in use.
	emitBitMove(opcode, t1, t2);
	return t1;
	}

private static Operand pickAccumulator(Operand source, Operand dest)
	{
	// Use bit accumulator 0 when it is free and an operand suits it
	if (((accumulatorsInUse & 0x01) == 0)
			&& (((source != null) && (source.address >= 1) && (source.address <= 4))
			|| ((dest != null) && (dest.address >= 5) && (dest.address <= 8))))
		{
		// Accumulator0 is chosen only when it is free and an operand suits the short forms:
		// emitBitMove's one-byte form reads addresses 1 to 4, and emitBitWrite's writes 5 to 8.
		return symbols.lookup("Accumulator0");
		}
	// Pick the highest accumulator available
	if ((accumulatorsInUse & 0x08) == 0)
		{
		// Falls through the order 3, 2, 1; for example, with mask 0x09 both the first test and
		// this one fail, and Accumulator2 is chosen.
		return symbols.lookup("Accumulator3");
		}
	else if ((accumulatorsInUse & 0x04) == 0)
		{
		return symbols.lookup("Accumulator2");
		}
	else if ((accumulatorsInUse & 0x02) == 0)
		{
		return symbols.lookup("Accumulator1");
		}
	// Reached when 1, 2 and 3 are busy and 0 is busy or unsuited. Accumulator0 is returned anyway
	// so emission can go on after the error.
	reportError("Expression too complex");
	return symbols.lookup("Accumulator0");
	}

private static void emitBitWrite(int opcode, Operand dest, Operand source)
	{
	//Setup indexes

	if (dest.address == 0)
		{
		// Writing into an accumulator is just a bit move; emitBitMove handles the copy-to-self
		// case and releases the source if it was an accumulator.
		emitBitMove(opcode, dest, source);
		return;
		}
	// The write forms below read only from an accumulator, so any other source is copied into one
	// first and marked busy.
	if (source.address != 0)
		{
		// Move through the bit accumulator
		Operand acc = pickAccumulator(source, dest);
		accumulatorsInUse |= (1 << acc.bit);
		emitBitMove(0, acc, source);
		source = acc;
		}
	emitOperandChain(0, source);
	emitOperandChain(8, dest);
	// Short form for destinations 5 to 8 from bit accumulator 0, not negated. For example,
	// destination 6 bit 2 gives 0x40 + 8 + 2 = 0x4a.
	if ((dest.address >= 5) && (dest.address <= 8)
		&& (source.bit == 0)
		&& (!source.negated))
		{
		emitByte(0x40 + ((dest.address - 5) << 3) + dest.bit );
		}
	else if ( (dest.address < 32)
		&& (opcode == 0)
		&& source.bit < 4  )
		{
		// The long form requires opcode 0 and accumulators 0 to 3. Its first byte is 0x18 plus 4
		// for negation plus the accumulator number; its second is the destination address times 8
		// plus the bit.
		emitWord( 0x18 + (source.negated? 4 : 0) + source.bit,
			(dest.address << 3) + dest.bit);
		}
	else
		{
		reportError(dest.name + " is not a valid bit variable");
		}
	if (dest.address == 0)
		{
		// Only the written bit accumulator stays in use
		accumulatorsInUse = (byte) (1 << dest.bit);
		}
	else
		{
		// After a store to an ordinary bit variable, every bit accumulator is treated as free
		// again.
		accumulatorsInUse = 0;
		}
	}

//=======================================================================
// Code Generator
//=======================================================================
/**
 * Emit a byte of code.
 */
private static void emitByte(int b)
	{
	// Bytes past the end are dropped, and the overflow is reported just once, when pc equals
	// codeSize. pc still advances, so branch offsets stay consistent. For example, with codeSize
	// 64 the byte at 64 logs the error and later bytes are dropped silently.
	if (pc < codeSize)
		{
		code[pc] = (byte) b;
		}
	else if (pc == codeSize)
		{
		reportError(programName + " eeprom overflow");
		}
	pc++;
	}
/**
 * Emit two bytes of code.
 */
private static void emitWord(int b1, int b2)
	{
	// Bytes go out in argument order; long branch targets elsewhere are written low byte first.
	emitByte(b1);
	emitByte(b2);
	}
/**
 * Emit three bytes of code.
 */
private static void emitThreeBytes(int b1, int b2, int b3)
	{
	emitByte(b1);
	emitByte(b2);
	emitByte(b3);
	}


/**
 * Report an semantic error.
 */
public static void reportError(String errorMessage)
	{
	// The position is the begin line and column of the token the char stream last read. The entry
	// has the form "Error at line L, char C", then the message on its own line.
	errorLog.append("Error at line ").append(StaticCharStream.getBeginLine());
	errorLog.append(", char ").append(StaticCharStream.getBeginColumn());
	errorLog.append('\n').append(errorMessage).append('\n');
	errorCount++;
	}

/**
 * Entry point.
 */
final static public void parseProgram() throws ParseException {
    int jj_kind;
    label_1:
    while (true) {
      // Each pass parses one statement and continues while the next token can start another one
      // (kinds 5, 6, 29, 33, 35, 36 or 37).
      parseStatement();
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 5:
      case 6:
      case 29:
      case 33:
      case 35:
      case 36:
      case 37:
        break;
      default:
        break label_1;
      }
    }
    // Done
    expectedTokens[0] = tokenCount;
    // Token 11 must end the statement list; anything else raises a ParseException listing what was
    // expected there.
    jj_consume_token(11);
    // 0xff marks the end of the code, before the optional trailing string.
    emitByte(0xff);
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 9:
      parseStringLiteral();
      break;
    default:
      // Each expectedTokens slot records the token count at which its choice point fell through,
      // so error messages can name the alternatives.
      expectedTokens[1] = tokenCount;
    }
}

final static public void parseStringLiteral() throws ParseException {
	jj_consume_token(9);
	// Drops the first and last characters of the token text and emits each character in between,
	// keeping its low eight bits, then a zero terminator. For example, "AB" in quotes gives 0x41,
	// 0x42, 0x00.
	for (int i = 1; i < token.label.length() - 1; i++)
		{
		emitByte(token.label.charAt(i));
		}
	emitByte(0);
}

/**
 * Parse one statement.
 */
final static public void parseStatement() throws ParseException {
  boolean large;
  int start, offset;
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 5:{
      jj_consume_token(5);
      // Optional index brackets are applied to the target before the assignment operator is read;
      // the statement must end with token 42.
      target = parseIndexSuffix(lastValue);
parseByteAssign(-1);
      jj_consume_token(42);
      break;
      }
    case 6:{
      jj_consume_token(6);
      target = parseIndexSuffix(lastValue);
parseBitAssign();
      jj_consume_token(42);
      break;
      }
    case 29:{
      jj_consume_token(29);
    // Token 30 selects the long form, which reserves two bytes after the branch for an absolute
    // address instead of relying on the one-byte offset.
    large = false;
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 30:{
        jj_consume_token(30);
    large = true;
        break;
        }
      default:
        expectedTokens[2] = tokenCount;
      }
    operand = parseBitOr();
    // The conditional branch tests only a bit accumulator, so a plain bit variable is copied into
    // one first.
    if (operand.address != 0)
    	{
    		// Force the use of the bit accumulator
    		Operand temp = pickAccumulator(operand, null);
    		emitBitMove(0, temp, operand);
    		operand = temp;
    	}
    // The branch is all that reads the condition, so its bit accumulator is free again
    accumulatorsInUse &= ~(1 << operand.bit);
    parseIf(operand, large );
      break;
      }
    case 33:{
      jj_consume_token(33);
      jj_consume_token(43);
       // start records the loop start for the backward branch.
       start = pc;
      label_2:
      while (true) {
        parseStatement();
        switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
        case 5:
        case 6:
        case 29:
        case 33:
        case 35:
        case 36:
        case 37:
          break;
        default:
          break label_2;
        }
      }
        expectedTokens[3] = tokenCount;
      jj_consume_token(44);
      jj_consume_token(34);
      operand = parseBitOr();
      jj_consume_token(42);
    if (operand.address != 0)
    	{
    		// Force the use of the bit accumulator
    		Operand temp = pickAccumulator(operand, null);
    		emitBitMove(0, temp, operand);
    		operand = temp;
    	}
    	// The offset counts from the end of the two-byte branch. For example, start 40 with pc 60
    	// gives 40 - 60 - 2 = -22.
    	offset = start - pc - 2;
    	if ((offset > 127) || (offset < -128))
    		{
    		System.out.println("Long while: " + pc + "->" + start);
	        // Long form: a branch with offset 0, followed by the start address low byte then high
	        // byte.
	        emitWord(0x10 + (operand.negated ? 4 : 0) + operand.bit, 0);
    		emitWord( start & 0xff, start >> 8);
    		}
    	else
    		{
System.out.println("while: " + pc + "->" + start);
	        emitWord(0x10 + (operand.negated ? 4 : 0) + operand.bit, offset);
    		}
    	// The branch is all that reads the condition, so its bit accumulator is free again
    	accumulatorsInUse &= ~(1 << operand.bit);
      break;
      }
    case 35:{
      jj_consume_token(35);
      jj_consume_token(37);
    // Token 37 is the new name, kept for parseDefinition, which runs after the 12 token is
    // consumed.
    defineToken = token;
      jj_consume_token(12);
      parseDefinition();
      jj_consume_token(42);
      break;
      }
    case 36:{
      jj_consume_token(36);
      // Emits the same 0xb7 forward branch that parseIf uses to jump over an else body, with a
      // zero offset that is patched after the tables so that execution skips over the table data.
      emitWord(0xb7, 0);
    start = pc;
      jj_consume_token(37);
    // The label records pc right after the branch, which is where the first table's value bytes
    // begin, so lookups address the data directly.
    ForwardLabel firstLabel = new ForwardLabel(token.label, pc);
      jj_consume_token(45);
      // The parenthesised header lists the fields; each row of values in braces becomes one byte.
      parseTableEntry(firstLabel);
      label_3:
      while (true) {
        switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
        case 46:
          ;
          break;
        default:
          break label_3;
        }
        jj_consume_token(46);
        parseTableEntry(firstLabel);
      }
        expectedTokens[4] = tokenCount;
      jj_consume_token(47);
      jj_consume_token(12);
      jj_consume_token(43);
      parseTableValues(firstLabel);
      label_4:
      while (true) {
        switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
        case 46:
          ;
          break;
        default:
          break label_4;
        }
        jj_consume_token(46);
        parseTableValues(firstLabel);
      }
        expectedTokens[5] = tokenCount;
      jj_consume_token(44);
      label_5:
      while (true) {
        jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind;
        if (jj_kind == 36) {
          ;
        } else {
          break label_5;
        }
        // Each further table declared straight after gets its own label at the current pc, and all
        // of them sit inside the one skipped region.
        jj_consume_token(36);
        jj_consume_token(37);
    ForwardLabel label = new ForwardLabel(token.label, pc);
        jj_consume_token(45);
        parseTableEntry(label);
        label_6:
        while (true) {
          switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
          case 46:
            ;
            break;
          default:
            break label_6;
          }
          jj_consume_token(46);
          parseTableEntry(label);
        }
        expectedTokens[7] = tokenCount;
        jj_consume_token(47);
        jj_consume_token(12);
        jj_consume_token(43);
        parseTableValues(label);
        label_7:
        while (true) {
          switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
          case 46:
            ;
            break;
          default:
            break label_7;
          }
          jj_consume_token(46);
          parseTableValues(label);
        }
        expectedTokens[8] = tokenCount;
        jj_consume_token(44);
      }
        expectedTokens[6] = tokenCount;
    offset = pc - start;
    // The patched offset is a single signed byte, so the tables together may take at most 127
    // bytes.
    if (offset > 127 || offset < -128)
    	{
    	reportError("Branch offset out of range: " + offset);
    	}
    // Patch the placeholder's offset byte, which sits just before start, with the number of table
    // bytes to skip. For example, tables spanning 30 to 45 give 15.
    code[start-1] = (byte) offset;
      break;
      }
    case 37:{
      jj_consume_token(37);
      // The unknown name is logged and then handed to defineBits with 0, 0, 1, and parsing goes on
      // with the next statement.
      reportError("Undefined symbol: " + token.label);
        symbols.defineBits(token.label, 0, 0, 1);
      break;
      }
    default:
      expectedTokens[9] = tokenCount;
      // Kind -1 matches no token, so this call always throws, with the expected-token list built
      // for the current position.
      jj_consume_token(-1);
      throw new ParseException();
    }
}

final static public void parseTableEntry(ForwardLabel label) throws ParseException {
	// An entry is a name, token 48, then a width number; Byte.parseByte throws
	// NumberFormatException for widths beyond 127, which assemble reports as a general error.
	jj_consume_token(37);
	String name = token.label;
        jj_consume_token(48);
        jj_consume_token(38);
        byte width = Byte.parseByte(token.label);
        // The new object is not stored here, so any link to the label is made by the TableEntry
        // constructor.
        new TableEntry(label, name, width);
}

final static public void parseTableValues(ForwardLabel label) throws ParseException {
  // Values are matched to entries by position, shifted into each entry's bit and OR-ed into one
  // byte. For example, with entries at bits 0 and 3, values 5 and 2 give 5 | 16 = 21.
  int value = 0;
  int nextEntry = 0;
    jj_consume_token(43);
    value |= parseTableIndex(label.getItem(nextEntry++));
    label_8:
    while (true) {
      switch ( (tokenKind == -1) ? nextTokenKind() : tokenKind) {
      case 46:
        ;
        break;
      default:
        break label_8;
      }
      jj_consume_token(46);
      value |= parseTableIndex(label.getItem(nextEntry++));
    }
        expectedTokens[10] = tokenCount;
    jj_consume_token(44);
    // One byte per row; emitByte keeps only the low eight bits of the combined value.
    emitByte(value);
}

final static public int parseTableIndex(TableEntry entry) throws ParseException {
  int value;
    jj_consume_token(38);
        value = Integer.parseInt(token.label);
        // A value must fit its entry's width: width 3 allows 0 to 7, and 8 throws a
        // ParseException.
        if (value >= 1 << entry.getWidth())
        	{
        	throw new ParseException("Table entry " + entry.name + " too big: " + value);
        	}
        value <<= entry.bit;
        {if (true) return value;}
    // Never reached, because the block above always returns.
    throw new Error("Missing return statement in function");
}

final static public void parseDefinition() throws ParseException {
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    // Token 5 defines the name as an alias for the variable's address.
    case 5:{
      jj_consume_token(5);
      symbols.define(defineToken.label, lastValue.address);
      break;
      }
    case 6:{
      jj_consume_token(6);
      // Token 6 defines the name for a single bit, spanning bit to bit + 1 of the variable at
      // lastValue.
      symbols.defineBits(defineToken.label, lastValue.address, lastValue.bit, lastValue.bit +1);
      break;
      }
    case 10:{
      jj_consume_token(10);
      jj_consume_token(6);
      // Token 10 followed by 6 defines a byte name at the variable's address plus 0xe0.
      symbols.define(defineToken.label, lastValue.address + 0xe0);
      break;
      }
    case 37:{
      jj_consume_token(37);
      // Defining a name in terms of an unknown one is logged, and no definition is made.
      reportError("Must define " + token.label + " first");
      break;
      }
    default:
      expectedTokens[11] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
}

final static public void parseIf(Operand bit, boolean longCode) throws ParseException {
  int satisfied, unsatisfied, ifBranch, elseBranch, offset;
  boolean large;
      large = false;
    // Condition codes for the 0x10 branch: the bit number, plus 4 for the inverted test. For
    // example, accumulator 2 not negated gives satisfied 2 and unsatisfied 6; negation swaps them.
    satisfied = bit.negated ? 4 + bit.bit : bit.bit;
    unsatisfied = bit.negated ? bit.bit : 4 + bit.bit;
  int jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind;
  // The single-statement form needs no branch: the byte assignment is emitted as a conditional
  // instruction with the satisfied code in place of an accumulator number.
  if (jj_kind == 5 || jj_kind == 31) {
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 31:{
      jj_consume_token(31);
      break;
      }
    default:
      expectedTokens[16] = tokenCount;
    }
    jj_consume_token(5);
    target = parseIndexSuffix(lastValue);
    parseByteAssign(satisfied);
    jj_consume_token(42);
  } else if (jj_kind == 43) {
    jj_consume_token(43);
    // The branch on the unsatisfied condition skips the body. Its offset byte is code[ifBranch-1],
    // patched once the body end is known.
    emitWord(0x10 + unsatisfied, 0);
    // ifBranch is the pc just after the two-byte branch; the short form patches code[ifBranch-1],
    // and the long form fills the two bytes reserved next.
    ifBranch = pc;
    // In the long form the one-byte offset stays 0, and the absolute target goes into these
    // reserved bytes.
    if (longCode) {emitWord(0, 0);}
    label_9:
    while (true) {
      parseStatement();
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 5:
      case 6:
      case 29:
      case 33:
      case 35:
      case 36:
      case 37:
        break;
      default:
        break label_9;
      }
    }
        expectedTokens[12] = tokenCount;
    jj_consume_token(44);
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 32:{
      jj_consume_token(32);
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 30:{
        jj_consume_token(30);
    large = true;
        break;
        }
      default:
        expectedTokens[13] = tokenCount;
      }
      jj_consume_token(43);
    // An unconditional jump over the else body is emitted at the end of the if body, so the true
    // path does not fall into it.
    emitWord(0xb7, 0);
    elseBranch = pc;
    if (large) {emitWord(0, 0);}
    // Measured after that jump, so a false condition lands on the first byte of the else body. For
    // example, ifBranch 20 with a 10-byte body and the 2-byte jump gives pc 32 and offset 12.
    offset = pc - ifBranch;
    if (longCode)
    	{
System.out.println("Long ifelse: " + ifBranch + "->" + pc);
    	// The target is stored low byte first, then high byte, in the two reserved bytes.
    	code[ifBranch] = (byte) pc;
    	code[ifBranch+1] = (byte) (pc >> 8);
    	}
    else
    	{
    	if (offset > 127 || offset < -128)
    		{
        	reportError("Branch offset out of range: " + offset);
    		}
    	System.out.println("ifelse: " + ifBranch + "->" + pc);
    	// Short form offset is relative to ifBranch, the address just after the 2-byte branch.
    	code[ifBranch-1] = (byte) offset;
    	}
      label_10:
      while (true) {
        parseStatement();
        switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
        case 5:
        case 6:
        case 29:
        case 33:
        case 35:
        case 36:
        case 37:
          break;
        default:
          break label_10;
        }
      }
        expectedTokens[14] = tokenCount;
      jj_consume_token(44);
    // The else jump is patched the same way, relative to elseBranch, the pc right after that jump.
    offset = pc - elseBranch;
    if (large)
    	{
System.out.println("Long else: " + elseBranch + "->" + pc);
    	code[elseBranch] = (byte) pc;
    	code[elseBranch+1]= (byte) (pc >> 8);
    	}
    else
    	{
    	if (offset > 127 || offset < -127)
    		{
    		reportError("Branch offset out of range: " + offset);
    		}
System.out.println("else: " + elseBranch + "->" + pc);
    	code[elseBranch-1] = (byte) offset;
    	}
      break;
      }
    default:
      expectedTokens[15] = tokenCount;
    // With no else, the false branch goes straight to the first byte after the body.
    offset = pc - ifBranch;
    if (longCode)
    	{
System.out.println("Long if: " + ifBranch + "->" + pc);
    	code[ifBranch] = (byte) pc;
    	code[ifBranch+1]= (byte) (pc >> 8);
    	}
    else
    	{
    	if (offset > 127 || offset < -127)
    		{
        	reportError("Branch offset out of range: " + offset);
    		}
System.out.println("if: " + ifBranch + "->" + pc);
    	code[ifBranch-1] = (byte) offset;
    	}
    }
  } else {
    expectedTokens[17] = tokenCount;
    jj_consume_token(-1);
    throw new ParseException();
  }
}

final static public void parseByteAssign(int accumulator) throws ParseException {
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    // Operators 12, 22, 23 and 24 map to skipBits 0, 0x40, 0x80 and 0xc0. Shifted right by six
    // these are opcodes 0 to 3, so 0x80 matches opcode 2 of the second additive operator.
    case 12:{
      jj_consume_token(12);
      operand = parseAdditive();
      emitConditionalSkip(0, accumulator, target, operand);
      break;
      }
    case 22:{
      jj_consume_token(22);
      operand = parseAdditive();
      emitConditionalSkip(0x40, accumulator, target, operand);
      break;
      }
    case 23:{
      jj_consume_token(23);
      operand = parseAdditive();
      emitConditionalSkip(0x80, accumulator, target, operand);
      break;
      }
    case 24:{
      jj_consume_token(24);
      operand = parseAdditive();
      emitConditionalSkip(0xc0, accumulator, target, operand);
      break;
      }
    default:
      expectedTokens[18] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
}

final static public Operand parseAdditive() throws ParseException {
    Operand result;
    // Left-associative: each operator folds the next primary into the running result, which stays
    // in byteAccumulator after the first operation.
    result = parsePrimary();
    label_11:
    while (true) {
      int jj_kind;
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 13:
      case 14:
        ;
        break;
      default:
        expectedTokens[19] = tokenCount;
        break label_11;
      }
      result = parseAdditiveTail(result);
    }
    return result;
}

final static public Operand parseAdditiveTail(Operand op1) throws ParseException {
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 13:{
      jj_consume_token(13);
      Operand op2 = parsePrimary();
    {if (true) return emitOperation(1, op1, op2);}
      break;
      }
    case 14:{
      jj_consume_token(14);
      Operand op2 = parsePrimary();
    {if (true) return emitOperation(2, op1, op2);}
      break;
      }
    default:
      expectedTokens[20] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
}

final static public Operand parsePrimary() throws ParseException {
    Operand result;
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 5:
    case 38:{
      result = parseOperand();
      break;
      }
    case 7:{
      jj_consume_token(7);
      // The token before the brackets names a table; its label supplies the address for the
      // lookup.
      ForwardLabel table = (ForwardLabel) lastValue;
      jj_consume_token(49);
      Operand index = parseAdditive();
      jj_consume_token(50);
      result = emitTableLookup(table, index);
      break;
      }
    case 37:{
      jj_consume_token(37);
      // An unknown name is logged and byteAccumulator is used in its place, so the expression
      // still parses.
      reportError(token.label + " undefined");
      result = symbols.lookup("byteAccumulator");
      break;
      }
    case 18:{
      jj_consume_token(18);
      jj_consume_token(45);
      Operand op1 = parseAdditive();
      jj_consume_token(46);
      Operand op2 = parseAdditive();
      jj_consume_token(47);
      // The two-argument function uses opcode 3 in emitOperation.
      result = emitOperation(3, op1, op2);
      break;
      }
    case 19:{
      jj_consume_token(19);
      jj_consume_token(45);
      Operand op = parseAdditive();
      jj_consume_token(47);
      result = emitIncrement(op);
      break;
      }
    case 20:{
      jj_consume_token(20);
      jj_consume_token(45);
      Operand op = parseAdditive();
      jj_consume_token(47);
      result = emitDecrement(op);
      break;
      }
    case 21:{
      jj_consume_token(21);
      jj_consume_token(45);
      Operand op = parseAdditive();
      jj_consume_token(46);
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 38:{
        // bits(x, shift, width) takes two literals; the alternative, token 8, takes both values
        // from a table entry.
        Operand shift = parseLiteral();
        jj_consume_token(46);
        Operand width = parseLiteral();
      result = emitBitField(op, shift, width);
        break;
        }
      case 8:{
        jj_consume_token(8);
      TableEntry entry = (TableEntry) lastValue;
      result = emitBitRead(op, entry.bit, entry.getWidth());
        break;
        }
      default:
        expectedTokens[21] = tokenCount;
        jj_consume_token(-1);
        throw new ParseException();
      }
      jj_consume_token(47);
      break;
      }
    default:
      expectedTokens[22] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
      {if (true) return result;}
    throw new Error("Missing return statement in function");
}

final static public Operand parseLiteral() throws ParseException {
	jj_consume_token(38);
	// Only the low eight bits are kept: 300 becomes 44 and -1 becomes 255. Text that is not a
	// number throws NumberFormatException, which assemble reports.
	return new Operand(token.label, (byte) 3, Integer.parseInt(token.label) & 0xff);
}

final static public Operand parseOperand() throws ParseException {
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 5:{
      jj_consume_token(5);
      {if (true) return parseIndexSuffix(lastValue);}
      break;
      }
    case 38:{
      Operand literal = parseLiteral();
      {if (true) return literal;}
      break;
      }
    default:
      expectedTokens[23] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
}

final static public void parseBitAssign() throws ParseException {
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    // Operators 12, 25, 26 and 27 map to opcodes 0, 0x08, 0x10 and 0x18, the same values the three
    // bit operators use in parseBitOrTail.
    case 12:{
      jj_consume_token(12);
      operand = parseBitOr();
      emitBitWrite(0, target, operand);
      break;
      }
    case 25:{
      jj_consume_token(25);
      operand = parseBitOr();
      emitBitWrite(0x08, target, operand);
      break;
      }
    case 26:{
      jj_consume_token(26);
      operand = parseBitOr();
      emitBitWrite(0x10, target, operand);
      break;
      }
    case 27:{
      jj_consume_token(27);
      operand = parseBitOr();
      emitBitWrite(0x18, target, operand);
      break;
      }
    default:
      expectedTokens[24] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
}

/**
 * Parser for a bit expression.
 */
final static public Operand parseBitOr() throws ParseException {
    Operand result;
    // Left-associative: each operator merges the next unary term into the accumulator holding the
    // result so far.
    result = parseUnary();
    label_12:
    while (true) {
      int jj_kind;
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 15:
      case 16:
      case 17:
        ;
        break;
      default:
        expectedTokens[25] = tokenCount;
        break label_12;
      }
      result = parseBitOrTail(result);
    }
    return result;
}

final static public Operand parseBitOrTail(Operand op1) throws ParseException {
      int jj_kind;
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 15:{
        jj_consume_token(15);
        Operand op2 = parseUnary();
        {if (true) return emitBitUpdate(0x08, op1, op2);}
        break;
        }
      case 16:{
        jj_consume_token(16);
        Operand op2 = parseUnary();
        {if (true) return emitBitUpdate(0x10, op1, op2);}
        break;
        }
      case 17:{
        jj_consume_token(17);
        Operand op2 = parseUnary();
        {if (true) return emitBitUpdate(0x18, op1, op2);}
        break;
        }
      default:
        expectedTokens[26] = tokenCount;
        jj_consume_token(-1);
        throw new ParseException();
      }
    throw new Error("Missing return statement in function");
}

/**
 * Parser for an operand followed by optional index attributes.
 */
final static public Operand parseIndexSuffix(Operand t) throws ParseException {
    // Accepts any number of bracketed groups, each holding names joined by token 13. Each name is
    // added as an index in order, so x[i+j] adds i and then j.
    label_13:
    while (true) {
      int jj_kind;
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 49:
        ;
        break;
      default:
        expectedTokens[27] = tokenCount;
        break label_13;
      }
    jj_consume_token(49);
    jj_consume_token(5);
    t = t.addIndex(lastValue);
    label_14:
    while (true) {
      switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
      case 13:
        ;
        break;
      default:
        break label_14;
      }
    jj_consume_token(13);
    jj_consume_token(5);
     t = t.addIndex(lastValue);
    }
        expectedTokens[28] = tokenCount;
    jj_consume_token(50);
    }
    return t;
}

final static public Operand parseUnary() throws ParseException {
  Operand result;
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    case 28:{
      jj_consume_token(28);
      // Negation is applied to the operand itself; no code is emitted for it here.
      result = parseUnary();
    {if (true) return result.negate();}
      break;
      }
    case 6:{
      jj_consume_token(6);
      {if (true) return parseIndexSuffix(lastValue);}
      break;
      }
    case 5:case 7:case 18:case 19:case 20:case 21:case 37:case 38:{
      // Any byte expression followed by a compare operator and a literal becomes a bit in
      // Accumulator0; lastValue is overwritten with that literal.
      Operand op = parseAdditive();
      int conditionCode = parseCompareOperator();
      lastValue = parseLiteral();
      {if (true) return emitCompare(conditionCode, op, lastValue);}
      break;
      }
    case 45:{
      jj_consume_token(45);
      // Parentheses only group; the inner result is returned unchanged.
      Operand op = parseBitOr();
      jj_consume_token(47);
      {if (true) return op;}
      break;
      }
    default:
      expectedTokens[29] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
}

final static public int parseCompareOperator() throws ParseException {
    int jj_kind;
    switch ( (jj_kind = (tokenKind == -1) ? nextTokenKind() : tokenKind)) {
    // Maps tokens 51 to 56 to condition codes 1, 3, 4, 6, 2 and 5, which emitCompare adds to 0xa0
    // or 0xa8.
    case 51:{
      jj_consume_token(51);
      {if (true) return 1;}
      break;
      }
    case 52:{
      jj_consume_token(52);
      {if (true) return 3;}
      break;
      }
    case 53:{
      jj_consume_token(53);
      {if (true) return 4;}
      break;
      }
    case 54:{
      jj_consume_token(54);
      {if (true) return 6;}
      break;
      }
    case 55:{
      jj_consume_token(55);
      {if (true) return 2;}
      break;
      }
    case 56:{
      jj_consume_token(56);
      {if (true) return 5;}
      break;
      }
    default:
      expectedTokens[30] = tokenCount;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
}

  /**
   * Runs at most once per JVM because the parser state is static. It wraps the reader in the
   * shared char stream and token manager, starts from an empty current token with no lookahead,
   * and clears every expected-token slot.
   */
  public QtuParser(java.io.Reader stream) {
    if (jj_initialized_once) {
      System.out.println("ERROR: Second call to constructor of static parser.  You must");
      System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
      System.out.println("       during parser generation.");
      throw new Error();
    }
    jj_initialized_once = true;
    jj_token_stream = new StaticCharStream(stream, 1, 1);
    token_source = new ExprTokenManager(jj_token_stream);
    token = new NodeInfo();
    tokenKind = -1;
    tokenCount = 0;
    for (int i = 0; i < 31; i++) expectedTokens[i] = -1;
  }
  /**
   * Set by the first constructor call and never cleared, which is why assemble switches to ReInit.
   */
  private static boolean jj_initialized_once = false;
  public static ExprTokenManager token_source;
  public static StaticCharStream jj_token_stream;
  /**
   * Most recently consumed token; its next links hold any tokens already fetched by lookahead.
   */
  public static NodeInfo token;
  public static NodeInfo nextToken;

  /**
   * Points the static char stream and token manager at a new reader and resets the same fields the
   * constructor sets, so no lookahead from the previous program remains.
   */
  public static void ReInit(java.io.Reader stream) {
    StaticCharStream.reInit(stream, 1, 1);
    ExprTokenManager.ReInit(jj_token_stream);
    token = new NodeInfo();
    tokenKind = -1;
    tokenCount = 0;
    for (int i = 0; i < 31; i++) expectedTokens[i] = -1;
  }

  /**
   * Cached kind of the next token, or -1 when it has not been looked at yet; every consume resets
   * it.
   */
  private static int tokenKind;
  /**
   * Number of tokens consumed so far, used as the position stamp stored in expectedTokens.
   */
  private static int tokenCount;

  /**
   * 'expectedTokens[i]' records the token count at which choice point i last failed.
   */
  final private static int[] expectedTokens = new int[31];
  /**
   * For each choice point i, a mask of the token kinds 0 to 31 that could have appeared there;
   * expectedHigh holds kinds 32 and up in the same way.
   */
  final private static int[] expectedLow =
  {
    0x20000060,
    0x200,
    0x40000000,
    0x20000060,
    0x0,
    0x0,
    0x0,
    0x0,
    0x0,
    0x20000060,
    0x0,
    0x460,
    0x20000060,
    0x40000000,
    0x20000060,
    0x0,
    0x80000000,
    0x80000020,
    0x1c01000,
    0x6000,
    0x6000,
    0x100,
    0x3c00a0,
    0x20,
    0xe001000,
    0x38000,
    0x38000,
    0x0,
    0x2000,
    0x103c00e0,
    0x0,
  };
  final private static int[] expectedHigh =
  {
    0x3a,
    0x0,
    0x0,
    0x3a,
    0x4000,
    0x4000,
    0x10,
    0x4000,
    0x4000,
    0x3a,
    0x4000,
    0x20,
    0x3a,
    0x0,
    0x3a,
    0x1,
    0x0,
    0x800,
    0x0,
    0x0,
    0x0,
    0x40,
    0x60,
    0x40,
    0x0,
    0x0,
    0x0,
    0x20000,
    0x0,
    0x2060,
    0x1f80000,
  };

  /**
   * Advance to the next token, which must be of the given kind.
   */
  final private static NodeInfo jj_consume_token(int kind) throws ParseException {
    NodeInfo oldToken;
    // A token already fetched by nextTokenKind is reused; otherwise a new one is read and linked
    // in, so lookahead never skips input.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = ExprTokenManager.getNextToken();
    tokenKind = -1;
    if (token.kind == kind) {
      tokenCount++;
      return token;
    }
    // On a mismatch the current token is restored, so the position does not move, and the required
    // kind is recorded for the error message.
    token = oldToken;
    forcedKind = kind;
    throw generateParseException();
  }

  /**
   * Look ahead at the kind of the next token.
   */
  final private static int nextTokenKind() {
    // Fetches at most one token ahead, links it after the current one and caches its kind, without
    // consuming it.
    if ((nextToken = token.next) == null)
      return (tokenKind = (token.next = ExprTokenManager.getNextToken()).kind);
    else
      return (tokenKind = nextToken.kind);
  }

  private static Vector expansions = new Vector();
  private static int[] currentExpansion;
  private static int forcedKind = -1;

  /**
   * Build a ParseException listing the expected tokens.
   */
  final public static ParseException generateParseException() {
    // The expected set is the forced kind plus the kinds from every choice point whose stamp
    // equals tokenCount, which means it failed at the current token.
    expansions.removeAllElements();
    boolean[] parsedTokens = new boolean[57];
    for (int i = 0; i < 57; i++) {
      parsedTokens[i] = false;
    }
    if (forcedKind >= 0) {
       parsedTokens[forcedKind] = true;
        forcedKind = -1;
    }
    for (int i = 0; i < 31; i++) {
       if (expectedTokens[i] == tokenCount) {
        for (int j = 0; j < 32; j++) {
          if ((expectedLow[i] & 1<<j) != 0) {
            parsedTokens[j] = true;
          }
          if ((expectedHigh[i] & 1<<j) != 0) {
            parsedTokens[32 + j] = true;
          }
        }
      }
    }
    // Each expected kind becomes a one-element sequence, the shape the ParseException constructor
    // takes.
    for (int i = 0; i < 57; i++) {
      if (parsedTokens[i]) {
        currentExpansion = new int[1];
        currentExpansion[0] = i;
        expansions.addElement(currentExpansion);
      }
    }
    int[][] result = new int[expansions.size()][];
    for (int i = 0; i < expansions.size(); i++) {
      result[i] = (int[])expansions.elementAt(i);
    }
    // The exception carries the current token, the expected sequences and the token images from
    // ParserConstants.
    return new ParseException(token, result, ParserConstants.tokenImage);
  }

}
