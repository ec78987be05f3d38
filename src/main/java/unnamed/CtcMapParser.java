/*
 * Parses a CTC map text in a single pass inside the constructor. Each "ctc" section builds a map
 * from CtcCellId to CtcCell, plus settings under the string keys "Title", "background",
 * "gridColour" and "allBlocks", and hands it to the handler for that section number. The variable
 * token holds one keyword of lookahead. Each branch either leaves in token the next keyword it has
 * already read, or sets it to null so the loop reads a fresh one. Named colours persist across
 * sections, while cells, blocks and the line colour are reset at each ctc. Errors are logged with
 * their line number and parsing carries on.
 */
package unnamed;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;

import tcc.GUI.CtcCell;
import tcc.GUI.CtcCellId;
import tcc.GUI.CtcString;
import tcc.GUI.PersistCtc;
import tcc.GUI.TraceOutput;

public class CtcMapParser
    {
    public StreamTokenizer tokenizer;
    /**
     * Cells of the open section. It is null when no section is open, so saveCtc saves each section
     * once.
     */
    public HashMap cells;
    public HashMap colours;
    public Handler currentCtc;
    /**
     * Maps each block's cell list to its name and each name back to its list.
     */
    public HashMap blocks;
    public Color lineColour;
    public int ctcNumber;
    public int cellCount;
	
    /**
     * Parses a CTC map configuration from the given reader, saving the
     * cells of each CTC as it is completed.
     */
    public CtcMapParser(java.io.Reader source)
            throws IOException
    	{
        tokenizer = null;
        cells = null;
    	// Only the colour table is created here, so colours defined in one section can be used in
    	// later ones.
    	colours = new HashMap();
    	currentCtc = null;
    	blocks = null;
    	lineColour = null;
    	ctcNumber = 0;
    	cellCount = 0;
        // Lookahead keyword; null means the next token must be read as a keyword.
        String token = null;
    	CtcCellId cellId = null;
    	Color colour = null;
    	ArrayList currentBlock = null;
    	
        BufferedReader reader = new BufferedReader(source);	
    	tokenizer = new StreamTokenizer(reader);
        tokenizer.resetSyntax();
        tokenizer.wordChars(0, 255);
        tokenizer.whitespaceChars(0, 32);
        tokenizer.quoteChar('\"');
        tokenizer.slashStarComments(true);
        tokenizer.slashSlashComments(true);
        // Bare words are lower-cased so keywords match in any case; quoted strings keep their
        // case.
        tokenizer.lowerCaseMode(true);
        while (true)
            {
            if (token == null)
                {
            	tokenizer.nextToken();
                token = tokenizer.sval;
                }
            // Tests the type of the last token read, which may be the lookahead a previous branch
            // consumed.
            if (tokenizer.ttype == StreamTokenizer.TT_EOF)
                break;
            // Every keyword takes at least one following token, read here before dispatch.
            tokenizer.nextToken();
            String value = tokenizer.sval;
            if ("ctc".equals(token))
                {
            	// The previous section is handed over before its state is reset.
            	saveCtc();
            	try
            		{
            		cells = new HashMap();
            		currentCtc = null;
            		currentBlock = null;
            		lineColour = null;
            		blocks = new HashMap();
            		// The section is reset before the number is read, so a bad number is reported
            		// and its section collected like any other.
            		ctcNumber = Integer.parseInt(value);
        			// Only numbers 1 to 4 have a handler; other numbers still collect cells but
        			// save nothing, and their font lines are skipped.
        			if (ctcNumber >= 1 && ctcNumber <= 4)
        				currentCtc = AppState.handlers[ctcNumber-1];
            		}
            	catch (NumberFormatException ex)
            		{
                    reportError("Invalid CTC number");
            		}
            	// Get title
    	        tokenizer.nextToken();
                value = tokenizer.sval;
                // Only a quoted title is kept. A bare word in this place is still consumed but
                // ignored.
                if (value != null && tokenizer.ttype != StreamTokenizer.TT_WORD)
                	{
                	System.out.println("CTC "+ctcNumber
                			+" title="+value);
                	cells.put("Title", value);
                	}
                
            	// Get settings
    	        tokenizer.nextToken();
                // The optional settings must come in the order background, gridcolour, font
                // (repeatable), size.
                token = tokenizer.sval;
                if ("background".equals(token))
                	{
                	tokenizer.nextToken();
                	value = tokenizer.sval;
                    cells.put("background", parseColour(value));
                	tokenizer.nextToken();
                	token = tokenizer.sval;
                	}
                if ("gridcolour".equals(token))
                	{
                	tokenizer.nextToken();
                	value = tokenizer.sval;
                    cells.put("gridColour", parseColour(value));
                	tokenizer.nextToken();
                	token = tokenizer.sval;
                	}
                while ("font".equals(token))
                	{
                	tokenizer.nextToken();
                	value = tokenizer.sval;
                	// Case folding is turned off so the style and font name are read as written;
                	// it is restored after the scale.
                	tokenizer.lowerCaseMode(false);
                	tokenizer.nextToken();
                	// Defaults when the number fails: style 0 and scale 0.2.
                	int sizeStyle = 0;
                	try
                		{
                		sizeStyle = Integer.parseInt(tokenizer.sval);
                		}
                	catch (NumberFormatException ex)
                		{
                        reportError("Bad style for FONT "
                        		+value+" "+token+" "+tokenizer.sval);
                		}
                	tokenizer.nextToken();
                	String fontName = tokenizer.sval;
                	tokenizer.nextToken();
                	double fontScale = 0.2;
                	try
                		{
                		fontScale = Double.parseDouble(tokenizer.sval);
                		}
                	catch (NumberFormatException ex)
                		{
                        reportError("Bad scale for FONT "
                        		+value+" "+fontName+" "+tokenizer.sval);
                		}
                	if (currentCtc == null)
                		;	// no handler takes the font
                	else if ("small".equals(value))
                		{
                		currentCtc.smallFontName = fontName;
                		currentCtc.smallFontStyle = sizeStyle;
                		currentCtc.smallFontScale = fontScale;
                		}
                	else if ("medium".equals(value))
                		{
                		currentCtc.mediumFontName = fontName;
                		currentCtc.mediumFontStyle = sizeStyle;
                		currentCtc.mediumFontScale = fontScale;
                		}
                	else if ("large".equals(value))
                		{
                		currentCtc.largeFontName = fontName;
                		currentCtc.largeFontStyle = sizeStyle;
                		currentCtc.largeFontScale = fontScale;
                		}
                	else
                		reportError("Bad font size: "+value);
                	tokenizer.lowerCaseMode(true);
                	tokenizer.nextToken();
                	token = tokenizer.sval;
                	}
            	
            	if ("size".equals(token))
            		{
            		tokenizer.nextToken();
            		value = tokenizer.sval;
            		try
            			{
            			// The key is formed as "CTC" plus the number, e.g. "CTC2". With no such
            			// entry, the size is read but not stored.
            			PersistCtc persist = (PersistCtc)AppState.persistentData.get("CTC"+ctcNumber);
            			if (persist != null)
            				{
            				// "40,20" gives 40 columns and 20 rows. Without a comma, indexOf
            				// returns -1 and substring throws, which is reported as a missing
            				// comma.
            				int comma = value.indexOf(',');
            				persist.numColumns = Integer.parseInt(
            						value.substring(0, comma));
            				persist.numRows = Integer.parseInt(
            						value.substring(comma+1));
            				}
            			}
            		catch (NullPointerException ex)
            			{
                        reportError("Missing CTC dimension: "+value);
                		}
            		catch (NumberFormatException ex)
            			{
                        reportError("Invalid CTC dimension: "+value);
                		}
            		catch (StringIndexOutOfBoundsException ex)
            			{
                        reportError("Missing comma in dimensions: "+value);
                		}
                	tokenizer.nextToken();
                	token = tokenizer.sval;
            		}
            	// token already holds the next keyword, so it is not cleared.
            	continue;
                }
            if ("block".equals(token))
            	{
            	// "block null" closes the current block, so later cells belong to no block.
            	if ("null".equals(value))
            		currentBlock = null;
            	else
            		{
            		currentBlock = new ArrayList();
            		// A list is keyed by its contents, so an earlier block left empty equals this one
            		// and would keep the entry; it is dropped first.
            		blocks.remove(currentBlock);
            		// The name is dropped for a bare word, so only a quoted name is kept and
            		// mapped back to its list.
            		if (tokenizer.ttype == StreamTokenizer.TT_WORD)
            			value = null;
            		blocks.put(currentBlock, value);
            		if (value != null)
            			blocks.put(value, currentBlock);
            		}
                // The block value was the last token of this statement.
                token = null;
                continue;
            	}
            if ("defcolour".equals(token))
            	{
            	tokenizer.nextToken();
            	// For example "defcolour red ff0000" stores the parsed colour under "red"; an
            	// invalid value stores null.
            	colour = parseColour(tokenizer.sval);
            	colours.put(value, colour);
                token = null;
                continue;
            	}
            if ("linecolour".equals(token))
                {
            	// A name that was never defined, or was stored as null, is reported as undefined.
            	lineColour = (Color)colours.get(value);
            	if (lineColour == null)
            		reportError("Undefined colour");
            	// Colour 0 means none; every Color has alpha 255, so only its low 24 bits are 0.
            	else if ((lineColour.getRGB() & 0xffffff) == 0)
            		lineColour = null;
            	token = null;
            	continue;
                }
            if ("cell".equals(token))
            	{
            	// These defaults mark an empty cell. A cell with no pattern, text or rotation is
            	// not stored.
            	int pattern = 0;
            	int direction = 0;
            	cellId = null;
            	CtcString text = null;
            	// Each cell starts with the current line colour, which a "colour" after "line" can
            	// override.
            	colour = lineColour;
            	try
            		{
            		// "3,5" means column 3 and row 5, giving CtcCellId(4, 2).
            		int comma = value.indexOf(',');
            		int col = Integer.parseInt(value.substring(0, comma));
            		int row = Integer.parseInt(value.substring(comma+1));
            		cellId = new CtcCellId(row-1, col-1);	// convert to zero-origin
            		}
            	catch (NullPointerException ex)
            		{
                    reportError("Missing cell co-ordinates");
            		}
            	catch (NumberFormatException ex)
            		{
                    reportError("Invalid cell co-ordinates");
            		}
            	catch (StringIndexOutOfBoundsException ex)
            		{
                    reportError("Missing comma in cell co-ordinates");
            		}
            	tokenizer.nextToken();
                token = tokenizer.sval;
            	if ("line".equals(token))
                	{
                	tokenizer.nextToken();
                	value = tokenizer.sval;
                	try
                		{
                		// The track pattern is hexadecimal, so "1f" gives 31.
                		pattern = Integer.parseInt(value,16);
                		}
                	catch (NumberFormatException ex)
                		{
                        reportError("Invalid track pattern value");
                		}
                	tokenizer.nextToken();
                    token = tokenizer.sval;
                	if ("colour".equals(token))
                		{
                    	tokenizer.nextToken();
                    	value = tokenizer.sval;
                    	colour = (Color)colours.get(value);
                    	if (colour == null)
                    		reportError("Undefined colour");
                    	else if ((colour.getRGB() & 0xffffff) == 0)
                    		colour = null;
                    	tokenizer.nextToken();
                        token = tokenizer.sval;
                		}
                	}
            	
            	// Get rotation angle
            	if ("rotate".equals(token))
            		{
                	tokenizer.nextToken();
                	value = tokenizer.sval;
                	try
                		{
                		direction = Integer.parseInt(value);
                		}
                	catch (NumberFormatException ex)
                		{
                        reportError("Invalid rotation value");
                		}
                	tokenizer.nextToken();
                    token = tokenizer.sval;
            		}
            	
            	// Get text
            	if ("text".equals(token))
                	{
                	tokenizer.nextToken();
                	value = tokenizer.sval;
                	// Words in the text are lower-cased; quoted text keeps its case.
                	text = new CtcString(value);
                	tokenizer.nextToken();
                    token = tokenizer.sval;
                	if ("colour".equals(token))
                		{
                    	tokenizer.nextToken();
                    	value = tokenizer.sval;
                    	Color textColour = (Color)colours.get(value);
                    	if (textColour == null)
                    		reportError("Undefined colour");
                    	else if ((textColour.getRGB() & 0xffffff) != 0)
                    		text.setTextColor(textColour);
                    	tokenizer.nextToken();
                        token = tokenizer.sval;
                		}
                	if ("font".equals(token))
                		{
                    	tokenizer.nextToken();
                    	value = tokenizer.sval;
                    	// small sets size 0x40 and large 0x100, while medium keeps the CtcString
                    	// default.
                    	if ("small".equals(value))
                    		text.setSize((short)0x40);
                    	else if ("medium".equals(value))
                    		;
                    	else if ("large".equals(value))
                    		text.setSize((short)0x100);
                    	else
                    		reportError("Invalid font size");
                    	tokenizer.nextToken();
                        token = tokenizer.sval;
                		}
                	if ("position".equals(token))
                		{
                        // A vertical bit (1, 2 or 4) is ORed with a horizontal bit (8, 0x10 or
                        // 0x20), so "bottom right" gives 0x24.
                        short position = 0;
                        tokenizer.nextToken();
                        value = tokenizer.sval;
                		if ("top".equals(value))
                			position = 1;
                		else if ("middle".equals(value))
                			position = 2;
                		else if ("bottom".equals(value))
                			position = 4;
                		else
                            reportError("Invalid text position");
                        tokenizer.nextToken();
                        value = tokenizer.sval;
                		if ("left".equals(value))
                			position |= 8;
                		else if ("center".equals(value))
                			position |= 0x10;
                		else if ("right".equals(value))
                			position |= 0x20;
                		else
                            reportError("Invalid text position");
                		text.setPos(position);
                        // Position ends the cell, so no lookahead is held.
                        token = null;
                		}
                	}
            	
            	// Create and store the cell
            	if (cellId != null && (pattern != 0 || text != null || direction != 0))
            		{
                    // A later cell with the same id replaces the earlier one. Each cell refers to
                    // its block, and the block's list holds the cell.
                    CtcCell cell = new CtcCell(cellId, pattern, text);
                    cell.block = currentBlock;
                    if (currentBlock != null)
                    	currentBlock.add(cell);
                    // colour is null here when the chosen colour was undefined or zero.
                    cell.setDefaultLineColor(colour, null);
                    cell.setHighlightColor(colour, null);
                	cell.setRotateImage(direction);
                    cells.put(cellId, cell);
                    ++cellCount;
            		}
            	continue;
            	}
            // sval is set to the keyword so the error shows the keyword rather than its value.
            tokenizer.sval = token;
            reportError("Unknown keyword");
            token = null;
            }
        // The last section has no following ctc, so it is saved at end of input.
        saveCtc();
     	}
	
    /**
     * Value is hexadecimal RRGGBB, optionally prefixed "$rgb_"; the red and blue bytes are
     * swapped, so "ff0000" becomes 0x0000ff. Any other value is reported and gives no colour.
     */
    private Color parseColour(String value)
    	{
    	if (value.startsWith("$rgb_"))
        	value = value.substring(5);
    	int rgb;
    	try
    		{
    		rgb = Integer.parseInt(value, 16);
    		}
    	catch (NumberFormatException ex)
    		{
            reportError("Invalid colour");
            return null;
    		}
    	// Red and blue are swapped: 0x123456 becomes 0x563412.
    	return new Color((rgb & 0xff0000) >> 16 | (rgb & 0xff00) | (rgb & 0xff) << 16);
    	}
    
    public void saveCtc()
    	{
    	if (cells != null)
    		{
	        TraceOutput.log("Saving CTC map "+ctcNumber
					+" with "+cellCount+" cells");
    		// A four-slot array is allocated on the first save.
    		if (AppState.ctcMaps == null)
    			AppState.ctcMaps = new HashMap[4];
    		// allBlocks is added only when at least one block was declared.
    		if (blocks != null && blocks.size() > 0)
    			cells.put("allBlocks", blocks);
			// With no handler (a number outside 1 to 4 or an invalid one), the collected cells are
			// dropped.
			if (currentCtc != null)
				currentCtc.setCells(cells);
		    cells = null;
		    cellCount = 0;
    		}
    	}
	
	public void reportError(String message)
        {
		// Reports the tokenizer's current line and the text of the last token.
		TraceOutput.log(message+" at line "+tokenizer.lineno()+
				": "+tokenizer.sval);
        }
	}
