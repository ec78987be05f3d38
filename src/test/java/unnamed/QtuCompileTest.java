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
        assertNull(assemble(new StringReader(program), pins, errors));
        return errors.toString();
    }

    @Test
    public void faultsAreReportedWithTheirLine()
    {
        String e = errors("define count = index7;\ncount += 2;\nfoo = 3;\nend\n");
        assertTrue(e.startsWith("Error at line 3, char 1\nUndefined symbol: foo\n"), e);
        assertTrue(e.endsWith("2 errors detected - QTU invalidated\n"), e);
        e = errors("define count = index7;\ncount += ;\nend\n");
        assertTrue(e.startsWith("Error at line 2, char 10\nEncountered \";\". Was expecting one of:"), e);
        e = errors("define count = index7;\ncount = 3 $ 4;\nend\n");
        assertTrue(e.startsWith("Error at line 2, char 11\nLexical error: illegal character \"$\"\n"), e);
    }
}
