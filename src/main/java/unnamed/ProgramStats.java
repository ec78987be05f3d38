/*
 * Gathers usage statistics that a device reports as three-byte messages and shows them as a text
 * report. countMessage tallies each message by type and clears pending values. handleMessage
 * builds 16-bit address and page values from two bytes and, on a type 2 message, files them into
 * one of 256 PageStats slots chosen by a message byte. Type 3 messages add timer differences to a
 * running instruction count. toString lists each used slot with its min, average, max and count,
 * labelled with the flag names decoded from the slot index's bits.
 */
package unnamed;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tcc.Serial.Qtu;

public class ProgramStats {
    public String title;
    public Qtu qtu;
    public int address;
    public int pendingAddress = 0;
    public int pendingPage = 0;
    public int lastPage = 0;
    public long instructionCount = 0L;
    public int errorFlags = 0, cycleDelta = 0, lastTimer = 0;
    public int messageCount = 0, badMessages = 0, eepromReads = 0, dataMessages = 0,
            eepromWrites = 0, unknownMessages = 0;
    public PageStats[] pageStats;
    public StringBuffer report;

    public ProgramStats(String title, Qtu qtu, int address) {
        this.title = title;
        this.qtu = qtu;
        this.address = address;
        pageStats = new PageStats[256];
        report = new StringBuffer();
    }

    public void countMessage(int messageType, boolean corrupt) {
        messageCount++;
        if (corrupt) badMessages++;
        // Type 0 counts as data, 32 as eeprom read and 16 as eeprom write. Every other type, and
        // every corrupt message, is also counted here.
        switch (messageType) {
            case 0:
                dataMessages++;
                break;
            case 32:
                eepromReads++;
                break;
            case 16:
                eepromWrites++;
                break;
            default:
                unknownMessages++;
        }
        // Values held from earlier messages but never filed by a type 2 message are dropped here.
        pendingAddress = 0;
        pendingPage = 0;
    }

    public void handleMessage(int byte0, int byte1, int byte2) {
        switch (byte0) {
            case 0:
                // byte1 is the low byte, so byte1 0x34 and byte2 0x12 give 0x1234.
                pendingAddress = (byte2 << 8) | byte1;
                break;
            case 1:
                pendingPage = (byte2 << 8) | byte1;
                break;
            case 2:
                PageStats stats;
                // Zero means no pending value, so an address or page of 0 is never recorded.
                if (pendingAddress != 0) {
                    // byte2 and byte1 index a 256-slot array, so they must lie in 0..255.
                    stats = pageStats[byte2];
                    if (stats == null) stats = pageStats[byte2] = new PageStats();
                    stats.add(pendingAddress);
                    pendingAddress = 0;
                }
                // A page equal to the last recorded one is skipped and stays pending until
                // countMessage clears it.
                if (pendingPage != 0 && pendingPage != lastPage) {
                    stats = pageStats[byte1];
                    if (stats == null) stats = pageStats[byte1] = new PageStats();
                    stats.add(pendingPage);
                    lastPage = pendingPage;
                    pendingPage = 0;
                }
                break;
            case 3:
                errorFlags = byte1;
                // Masking keeps the difference in 0..255 across an 8-bit wraparound, e.g.
                // lastTimer 5 and byte2 250 gives 11.
                cycleDelta = (lastTimer - byte2) & 0xFF;
                lastTimer = byte2;
                // Deltas accumulate in a long, so the count does not wrap the way the 8-bit timer
                // does.
                instructionCount += cycleDelta;
        }
    }

    public void appendFlagNames(int flags, StringBuffer stringbuffer) {
        // Each of the eight bits gives one 8-character column, left blank when the bit is clear,
        // so rows line up. For example, flags 0x21 show ClkInt and Millis.
        if ((flags & 0x1) != 0)
            stringbuffer.append(" ClkInt ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x2) != 0)
            stringbuffer.append(" SamInt ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x4) != 0)
            stringbuffer.append(" SpiInt ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x8) != 0)
            stringbuffer.append(" Shift  ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x10) != 0)
            stringbuffer.append("  Load  ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x20) != 0)
            stringbuffer.append(" Millis ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x40) != 0)
            stringbuffer.append("  Adc   ");
        else
            stringbuffer.append("        ");
        if ((flags & 0x80) != 0)
            stringbuffer.append("  Zero  ");
        else
            stringbuffer.append("        ");
    }

    public String toString() {
        // The shared buffer is reset on every call, so earlier report text is not kept.
        report.setLength(0);
        if (errorFlags != 0) {
            report.append("WARNING: errorFlags=");
            report.append(errorFlags);
            report.append("\n");
        }
        report.append("Message count = ");
        report.append(messageCount);
        if (badMessages != 0) {
            report.append("\nbad messages = ");
            report.append(badMessages);
        }
        report.append("\neeprom read = ");
        report.append(eepromReads);
        report.append(",  write = ");
        report.append(eepromWrites);
        report.append("\nData message count = ");
        report.append(dataMessages);
        if (unknownMessages != 0) {
            report.append("\nUnknown message count = ");
            report.append(unknownMessages);
        }
        report.append("\nInstructions interpreted = ");
        report.append(instructionCount);
        report.append("\n");
        // Slots that were never filled are skipped, and the slot index itself is decoded as the
        // flag set.
        for (int i = 0; i < 256; i++) {
            PageStats stats = pageStats[i];
            if (stats == null) continue;
            stats.appendTo(report);
            report.append(" to do: ");
            appendFlagNames(i, report);
            report.append("\n");
        }
        return report.toString();
    }

    public void showReport() {
        JTextArea textarea = new JTextArea(toString());
        // A monospaced font keeps the padded columns aligned.
        textarea.setFont(new Font("Courier", Font.PLAIN, 12));
        JScrollPane scrollpane = new JScrollPane(textarea);
        ToolWindow window = new TextPrinter(title + " cpu usage", title, textarea);
        window.getContentPane().add(scrollpane);
        window.addCloseListener();
        window.pack();
        window.show();
    }

    class PageStats {
        public int count = 0;
        /**
         * min starts at 65535, so the first 16-bit value added replaces it.
         */
        public int min = 65535;
        public int max = 0;
        public long sum;

        PageStats() {
        }

        public void add(int value) {
            count++;
            if (value < min) min = value;
            if (value > max) max = value;
            sum += value;
        }

        public void appendPadded(long value, int n, StringBuffer stringbuffer) {
            String s = Long.toString(value);
            // Pads on the left with spaces to width n, so value 42 with n 5 gives "   42". n must
            // be at most 8 and at least the digit count, or substring throws.
            String s1 = "        ".substring(0, n - s.length());
            stringbuffer.append(s1);
            stringbuffer.append(s);
        }

        public void appendTo(StringBuffer stringbuffer) {
            appendPadded(min, 5, stringbuffer);
            stringbuffer.append(" Min, ");
            // The average uses integer division. count is at least 1, because each slot gets a
            // value as soon as it is created.
            appendPadded(sum / count, 5, stringbuffer);
            stringbuffer.append(" Avg, ");
            appendPadded(max, 5, stringbuffer);
            stringbuffer.append(" Max, ");
            stringbuffer.append("Count=");
            appendPadded(count, 8, stringbuffer);
        }
    }

}
