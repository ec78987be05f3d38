package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The QTU compiler as CompileThread calls it: QtuParser.assemble with the QTU's signal names and
 * input pins, into a 512-byte EEPROM image, or null and the errors.
 */
public class QtuCompileTest
{
    static byte[] assemble(Reader program, short[] pins, StringBuffer errors)
    {
        // 60 null names and a 512-byte image, as CompileThread passes them.
        return QtuParser.assemble(program, new String[60], pins, 512, errors);
    }

    static String hex(byte[] b, int from, int to)
    {
        StringBuffer s = new StringBuffer();
        for (int i = from; i < to; i++)
            s.append(Integer.toHexString(0x100 | (b[i] & 255)).substring(1)).append(i < to - 1 ? " " : "");
        return s.toString();
    }

    @Test
    public void exampleAssemblesToExpectedBytes() throws Exception
    {
        // sensors 0 and 1, of the input kinds 2 and 3, are on the QTU's inputs 1 and 27
        AppState.setInput(new byte[] {2, 3});
        short[] pins = new short[28];
        // -1 marks a QTU input with no sensor; otherwise the entry is the sensor number.
        Arrays.fill(pins, (short) -1);
        pins[1] = 0;
        pins[27] = 1;
        StringBuffer errors = new StringBuffer();
        byte[] code = assemble(new FileReader("examples/example.cnf"), pins, errors);
        assertEquals("", errors.toString());
        // after the tag: the four QTU filter levels, the inputs' kinds two bits each, 0
        assertEquals("01 01 01 01 08 00 00 00 00 00 c0 00", hex(code, 1, 13));
        assertEquals("b7 03 00 0b 07 f7 0f f8 07 fa 02 47 d8 07 aa 05 61 00 15 07 d8 07 fb f8 07 "
            + "b7 05 d8 07 fc f8 07 e9 09 46 fa 01 87 d8 07 a2 14 f8 d8 07 fd cb f8 07 d8 07 dd 03 "
            + "ff 64 65 6d 6f 00", hex(code, 13, 72));
        // the rest of the EEPROM is left blank
        for (int i = 72; i < 512; i++)
            assertEquals((byte) 0xff, code[i]);
    }

    @Test
    public void outputBitsTakeTheOneByteWriteAndThrottlesBytes12To15()
    {
        // throttle 0, output bits 16 and 27, input bit 3
        String[] names = new String[60];
        names[0] = "Cab0";
        names[4 + 16] = "Lamp16";
        names[4 + 27] = "Lamp27";
        names[32 + 3] = "Sw3";
        short[] pins = new short[28];
        Arrays.fill(pins, (short) -1);
        StringBuffer errors = new StringBuffer();
        byte[] code = QtuParser.assemble(new StringReader("define count = index7;\n"
            + "table speeds (step : 3) = { {0}, {3}, {7} }\ncount = speeds[count];\n"
            + "Lamp16 = Sw3;\nLamp27 = Accumulator1;\nCab0 = count;\nend\n"), names, pins, 512, errors);
        assertEquals("", errors.toString());
        // Sw3 is byte 1 bit 3 (one-byte read 23); Lamp16, byte 7 bit 0 beside index7, takes the
        // one-byte write from Accumulator0 (50); Lamp27 from Accumulator1 is byte 8 bit 3 (19 43);
        // Cab0 is byte 12, not byte 8 of the output bits
        assertTrue(hex(code, 13, 40).contains(" f8 07 23 50 19 43 f9 07 0c ff"), hex(code, 13, 40));
    }

    static String errors(String program)
    {
        short[] pins = new short[28];
        Arrays.fill(pins, (short) -1);
        StringBuffer errors = new StringBuffer();
        // A failed compile gives null and puts its errors in the buffer.
        assertNull(assemble(new StringReader(program), pins, errors));
        return errors.toString();
    }

    @Test
    public void faultsAreReportedWithTheirLine()
    {
        String e = errors("define count = index7;\ncount += 2;\nfoo = 3;\nend\n");
        assertTrue(e.startsWith("Error at line 3, char 1\nUndefined symbol: foo\n"), e);
        // The report ends with the count of errors.
        assertTrue(e.endsWith("2 errors detected - QTU invalidated\n"), e);
        e = errors("define count = index7;\ncount += ;\nend\n");
        // Columns count from 1: ';' is the 10th character of "count += ;", and '$' the 11th of
        // "count = 3 $ 4;".
        assertTrue(e.startsWith("Error at line 2, char 10\nEncountered \";\". Was expecting one of:"), e);
        e = errors("define count = index7;\ncount = 3 $ 4;\nend\n");
        assertTrue(e.startsWith("Error at line 2, char 11\nLexical error: illegal character \"$\"\n"), e);
    }

    @Test
    public void ifFreesItsBitAccumulatorAndACompileStartsWithNoneInUse()
    {
        String[] names = new String[60];
        names[32] = "InA";
        names[33] = "InB";
        short[] pins = new short[28];
        Arrays.fill(pins, (short) -1);
        String program = "define count = index7;\nif InA & InB {\n  count = 1;\n}\n"
            + "if count == 5 {\n  count = 2;\n}\nend\n";
        StringBuffer errors = new StringBuffer();
        byte[] first = QtuParser.assemble(new StringReader(program), names, pins, 512, errors);
        assertEquals("", errors.toString());
        // the compare needs no save of Accumulator0, which the first if took (20 68 09) and freed
        assertEquals("20 68 09 14 03 fa 01 07 d8 07 aa 05 14 03 fa 02 07 ff", hex(first, 13, 31));
        // a compile stopped inside a condition leaves the next one as the first
        assertNull(QtuParser.assemble(new StringReader("if InA & InB & {\nend\n"), names, pins, 512, errors));
        byte[] again = QtuParser.assemble(new StringReader(program), names, pins, 512, new StringBuffer());
        // Equal bytes 1 to 39 show the failed compile left no accumulator marked in use.
        assertEquals(hex(first, 1, 40), hex(again, 1, 40));
    }

    @Test
    public void conditionalAssignmentsKeepTheirOperation()
    {
        String[] names = new String[60];
        names[0] = "Cab0";
        short[] pins = new short[28];
        Arrays.fill(pins, (short) -1);
        StringBuffer errors = new StringBuffer();
        byte[] code = QtuParser.assemble(new StringReader("define count = index7;\nCab0 += 105;\nCab0 = 104;\n"
            + "byteAccumulator += count;\nend\n"), names, pins, 512, errors);
        assertEquals("", errors.toString());
        // literals 104 and 105 into throttle byte 12, the first with the += bits (40); then count
        // added to byteAccumulator (d8 + 1)
        assertEquals("fa 69 4c fa 68 0c d9 07 ff", hex(code, 13, 22));
    }

    @Test
    public void listingLineShowsTheAddressInFourDigits()
    {
        StringBuffer line = new StringBuffer();
        new ListingEntry(0x1a, "Cab1").appendLine(line);
        new ListingEntry(0x1234, "Cab2").appendLine(line);
        // 0x1a is padded to "001a"; 0x1234 fills the four digits.
        assertTrue(line.toString().startsWith("001a  Cab1 "), line.toString());
        assertTrue(line.toString().contains(" 1234  Cab2 "), line.toString());
    }
}
