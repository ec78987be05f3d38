/*
 * Compiles a script file into symbol tables and condition/action groups, using a recursive-descent
 * parser over integer token kinds with one token of lookahead. compileFile builds a fresh
 * SymbolTable, constructs the parser once on the file stream and calls parseProgram. parseProgram
 * reads declaration commands, then kind 12 and the options, whose groups are registered with
 * AppState.runState. Declarations fill SymbolTable groups and sections, and each group's actions
 * collect in pendingActions. Every choice point records tokensConsumed in expectedAtIndex, and
 * generateParseError turns these records into the list of expected kinds. Errors inside conditions
 * and actions are skipped and counted rather than stopping the compile.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import tcc.Engine.QkeyData;
import tcc.Engine.SymbolTable;
import tcc.GUI.TraceOutput;
import tcc.Parser.ParseException;

/**
 * Recursive-descent parser for the script files. All of its state is static. Fields such as
 * leftOperand, rightOperand, scratchValue, indexValue, cellRange, operatorToken, nameToken and
 * token act as hidden results of the last call that set them. A caller must read such a value
 * before any nested parse call can overwrite it.
 */
public class ScriptParser implements DataSource, ScriptParserConstants {
    /**
     * Read only by parseQkey, which wraps it as a plain operand for a kind-92 condition.
     */
    public static Variable currentSymbol;
    /**
     * Read by parseDefinition, parseDeclaration, parseStructMember and parseIoBlock. It keeps its
     * value across commands until parseCommand sets it again.
     */
    public static byte symbolType;
    /**
     * Holds the last operator or assignment token. parseAction clears it, and parseQtuConfig also
     * uses it to hold a file name token.
     */
    public static Token operatorToken;
    /**
     * Holds the last name-like token. parseNameList reads its label after parseArrayIndex may have
     * changed it, and parseAssignments leaves it set for parseSymbolValue.
     */
    public static Token nameToken;
    /**
     * Created fresh by compileFile and set to null at its end, so every parse method that uses it
     * must run inside compileFile.
     */
    public static SymbolTable symbolTable;
    /**
     * Holds the latest kind-48 option value, and 0 means new groups get no flags. It is kept
     * across groups and not reset by compileFile.
     */
    public static byte traceFlags = 0;
    /**
     * Id for the next WhenDo, incremented once per group starting at 1. No method here resets it.
     */
    public static int nextGroupId = 1;
    /**
     * The group being built. Wait and pulse actions receive it as their owner, and parseOptions
     * registers it after parseGroup returns.
     */
    public static WhenDo currentGroup;
    /**
     * Actions of the group being built, in order. IfOp positions and jump targets are indices into
     * this list, which parseOptions clears after each group, so indices restart at 0 for every
     * group.
     */
    public static java.util.ArrayList pendingActions = new java.util.ArrayList();
    /**
     * A single list reused by every parseValueList call. Callers copy it with toArray before
     * another value list is parsed.
     */
    public static java.util.ArrayList argList = new java.util.ArrayList();
    /**
     * Field names of the structure being declared. An element's position in this list is its
     * offset, and parseStructMember creates one symbol per entry.
     */
    public static java.util.ArrayList structFields = new java.util.ArrayList();
    /**
     * The kind of group being built: false after kind 54 and true after kind 55. It is passed to
     * the WhenDo constructor.
     */
    public static boolean whileLoop;
    /**
     * Left operand of a comparison or target of an assignment. parseRangeEnd also writes the start
     * value of a range end here.
     */
    public static Expression leftOperand;
    /**
     * Right operand, and also the end value of the latest range end after parseRangeEnd.
     */
    public static Expression rightOperand;
    /**
     * Scratch result that parseValue and most of the methods it calls overwrite, including nested
     * calls.
     */
    public static Expression scratchValue;
    /**
     * Index of the last indexed reference. parseValue clears it on entry, so it must be read right
     * after its closing kind 74.
     */
    public static Expression indexValue;
    /**
     * Range of the current action or condition. parseAction clears it so that an optional range
     * that is left out stays null.
     */
    public static CellTriple cellRange;
    /**
     * The symbol most recently declared or resolved. parseIoDeclaration applies its modifiers to
     * whatever this holds after parseDeclaration returns.
     */
    public static Variable currentSymbolRef;
    /**
     * Element index from a bracketed cab reference, or null. parseCabRef resets it on entry and
     * reads it when building the expression.
     */
    public static Variable indexSymbol;
    /**
     * Only read by compileFile, which prints the count when it is nonzero and then opens the trace
     * window.
     */
    public static int unparsedConditions = 0;
    /**
     * Read the same way as unparsedConditions, at the end of compileFile.
     */
    public static int unparsedActions = 0;
    /**
     * Incremented by reportError, and so also by recover. compileFile returns it and does not
     * reset it.
     */
    public static int errorCount = 0;
    /**
     * Bit pattern built for a cab set-value from the number, 0x80 for "=" and the flag bits from
     * parseCabFlag.
     */
    public static int cabValue;
    /**
     * Text built alongside cabValue and used as the variable name for that value.
     */
    public static StringBuffer cabValueText = new StringBuffer();
    /**
     * Reused builder for dotted names such as name.element. Each user resets its length before
     * building, and the error paths insert a prefix into it.
     */
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * The section that receives names. parseDefinition and parseCabs set it, and parseCabElement
     * appends cab names to its second list.
     */
    public static Section currentEntry;
    /**
     * Holds the list returned by parseValueList, which is the shared argList itself, not a copy.
     */
    public static java.util.ArrayList pendingLists;

    /**
     * Turns "h:m" or "h:m:s" into seconds, so 1:30 gives 1*3600 + 30*60 = 5400 and 1:02:03 gives
     * 3723. Minutes and seconds are not range-checked, so 0:90 also gives 5400.
     */
    public static int parseTime(String text) throws ParseException {
        // Character 58 is the colon. Text with no colon at all is rejected at once.
        int separator = text.indexOf(58);
        int seconds = 0;
        if (separator == -1) {
            throw new ParseException("Bad time format: " + text);
        } else {
            try {
                int hours = Integer.parseInt(text.substring(0, separator));
                // text is cut to the part after the first colon, so the catch below reports this
                // shortened text, for example "x" for "1:x".
                text = text.substring(separator + 1);
                separator = text.indexOf(58);
                int minutes;
                // A second colon means a seconds field follows. Without one, the rest of the text
                // is all minutes.
                if (separator != -1) {
                    minutes = Integer.parseInt(text.substring(0, separator));
                    seconds = Integer.parseInt(text.substring(separator + 1));
                } else {
                    minutes = Integer.parseInt(text);
                }
                return hours * 3600 + minutes * 60 + seconds;
            } catch (Exception e) {
                throw new ParseException("Bad time format: " + text);
            }
        }
    }

    /**
     * Runs one whole compile: a fresh symbol table, the parse, summary messages, then QkeyData
     * built from the first table. It returns the error count, and a structural parse error is
     * reported and counted rather than thrown. Because the constructor may run only once, a second
     * compile throws Error.
     */
    public static int compileFile(String filename) {
        symbolTable = new SymbolTable();
        // Predefines false as 0 and true as 1. The third argument, -1, is the all-bits mask, as
        // parseSymbolValue builds for width 32.
        symbolTable.addVariable("false", 0, -1);
        symbolTable.addVariable("true", 1, -1);
        InputStream stream = null;

        try {
            // A name with no dot gets ".tcl". lastIndexOf checks the whole path, so a dot in a
            // directory name also counts as an extension.
            if (filename.lastIndexOf('.') == -1) {
                filename = filename + ".tcl";
            }
            AppState.dataFile = new File(filename);
            // The constructor sets up the static character stream and token source. The stream is
            // kept in a local so finally can close it.
            new ScriptParser(stream = new FileInputStream(AppState.dataFile));
            // The token source is given the table before any token is read.
            tokenSource.setSymbolTable(symbolTable);
            // A ParseException escaping from here ends the parse. Errors inside conditions and
            // actions are recovered inside and only counted.
            parseProgram();
        } catch (ParseException err) {
            reportError("Error in program structure: " + err.getMessage());
        } catch (FileNotFoundException err) {
            reportError("File " + filename + " not found");
        } finally {
            // Close failures are ignored. The result depends only on the counts.
            try {
                if (stream != null) stream.close();
            } catch (java.io.IOException err) {
            }
        }

        if (errorCount > 0) {
            printMessage(errorCount + " errors detected - run aborted");
        }

        if (unparsedConditions > 0) {
            printMessage(unparsedConditions + " conditions not parsed");
        }

        if (unparsedActions > 0) {
            printMessage(unparsedActions + " actions not parsed");
        }

        // The trace window opens when any count is nonzero, so the messages written above are
        // seen.
        if (errorCount > 0 || unparsedConditions > 0 || unparsedActions > 0) {
            TraceOutput.showWindow();
        }

        // finish runs even after errors. The table reference is then dropped and a garbage
        // collection requested.
        symbolTable.finish();
        AppState.qkeyData = new QkeyData(SymbolTable.tables[0]);
        symbolTable = null;
        runtime.gc();
        return errorCount;
    }

    /**
     * Used only for the gc request at the end of compileFile. Static initialization sets it before
     * compileFile can run.
     */
    public static Runtime runtime = Runtime.getRuntime();

    /**
     * Writes one line to the trace output without counting it as an error.
     */
    public static void printMessage(String text) {
        TraceOutput.write(text);
    }

    /**
     * Prints the text and counts one error. compileFile's return value is this count.
     */
    public static void reportError(String text) {
        printMessage(text);
        errorCount++;
    }

    /**
     * Counts one error, then consumes tokens up to and including the first of kind endToken1 or
     * endToken2, or up to the end of the file. The skipped text is printed only when it is longer
     * than 3 characters. Skipping just an end token whose label has at most 2 characters stays
     * silent.
     */
    public static void recover(ParseException e, String prefix, int endToken1, int endToken2) throws ParseException {
        // With a null exception only the prefix is printed.
        reportError(prefix + (e != null ? e.getMessage() : ""));
        Token token;
        String skipped = "";
        // The skip also stops at kind 0, the end of input that parseProgram's final consume
        // expects.
        do {
            // nextToken ignores kinds, so the first token read is the one consume just rejected,
            // which is still linked after token.
            token = nextToken();
            skipped = skipped + token.label + " ";
        } while (token.kind != endToken1 && token.kind != endToken2 && token.kind != 0);

        if (skipped.length() > 3) {
            printMessage("Skipping input:" + skipped);
        }
    }

    /**
     * Reads the program: leading kind-68 tokens, one or more commands of kinds 4 to 11, kind 12,
     * the options, then end of input as kind 0.
     */
    public static final void parseProgram() throws ParseException {
        while (true) {
            // The lookahead idiom used throughout: lookahead is -1 until the next token is peeked,
            // and consume and nextToken reset it.
            int token = ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead);
            switch (token) {
                case 68:
                    ScriptParser.consume(68);
                    continue;
                default:
                    break;
            }

            break;
        }

        // Each expectedAtIndex slot records tokensConsumed when its choice point is reached. If an
        // error later happens with no token matched since, generateParseError lists that slot's
        // expected kinds.
        ScriptParser.expectedAtIndex[0] = ScriptParser.tokensConsumed;
        while (true) {
            // At least one command is parsed before the loop checks for another.
            ScriptParser.parseCommand();
            int token = ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead);
            switch (token) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    break;
                default:
                    // Any token other than kinds 4 to 11 must be kind 12. Otherwise consume throws
                    // with the kinds recorded at this position.
                    ScriptParser.expectedAtIndex[1] = ScriptParser.tokensConsumed;
                    ScriptParser.consume(12);
                    ScriptParser.parseOptions();
                    // Kind 0 is required after the options, so any text after them is an error.
                    ScriptParser.consume(0);
                    return;
            }
        }

    }

    /**
     * Each command kind selects which SymbolTable.typeGroups slot its definitions go to. The
     * mapping is not in order: kind 4 gives 4, 5 gives 5, 6 gives 7, 7 gives 6, 9 gives 3 and 11
     * gives 0. Kinds 8 and 10 leave symbolType as the previous command set it. Kinds 4 and 5 end
     * with parseIoBlock, 7 with parseCabs, and the rest with parseBlock.
     */
    public static final void parseCommand() throws ParseException {
        // label_1 lets case 4 leave the outer switch from inside its nested loops once
        // parseIoBlock returns.
        label_1:
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 4:
                ScriptParser.consume(4);
                ScriptParser.symbolType = 4;
                while (true) {
                    // Skips kind-68 tokens after the command keyword, as every case here does.
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            ScriptParser.expectedAtIndex[2] = ScriptParser.tokensConsumed;

                            while (true) {
                                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                                    // Kind 14 starts a definition. Zero or more definitions may
                                    // come before the block.
                                    case 14:
                                        ScriptParser.parseDefinition();
                                        continue;
                                    default:
                                        ScriptParser.expectedAtIndex[3] = ScriptParser.tokensConsumed;
                                        ScriptParser.parseIoBlock();
                                        break label_1;
                                }
                            }
                    }
                }
            case 5:
                ScriptParser.consume(5);
                ScriptParser.symbolType = 5;
                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[4] = ScriptParser.tokensConsumed;

                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 14:
                            ScriptParser.parseDefinition();
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[5] = ScriptParser.tokensConsumed;
                ScriptParser.parseIoBlock();
                break;
            case 6:
                ScriptParser.consume(6);
                ScriptParser.symbolType = 7;
                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[6] = ScriptParser.tokensConsumed;

                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 14:
                            ScriptParser.parseDefinition();
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[7] = ScriptParser.tokensConsumed;
                ScriptParser.parseBlock();
                break;
            case 7:
                ScriptParser.consume(7);
                ScriptParser.symbolType = 6;
                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[10] = ScriptParser.tokensConsumed;

                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 14:
                            ScriptParser.parseDefinition();
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[11] = ScriptParser.tokensConsumed;
                ScriptParser.parseCabs();
                break;
            case 9:
                ScriptParser.consume(9);
                ScriptParser.symbolType = 3;
                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[8] = ScriptParser.tokensConsumed;

                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 14:
                            ScriptParser.parseDefinition();
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[9] = ScriptParser.tokensConsumed;
                ScriptParser.parseBlock();
                break;
            // Kind 8 parses assignments directly, with no definitions and no change to symbolType.
            case 8:
                ScriptParser.consume(8);
                ScriptParser.parseAssignments();
                break;
            case 10:
                ScriptParser.consume(10);
                ScriptParser.parseQtuConfigs();
                break;
            case 11:
                ScriptParser.consume(11);
                ScriptParser.symbolType = 0;
                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[12] = ScriptParser.tokensConsumed;
                ScriptParser.parseBlock();
                break;
            // Unless the next token has kind -1, consume throws the error built by
            // generateParseError. The bare throw after it runs only if consume returns.
            default:
                ScriptParser.expectedAtIndex[13] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Accepts one kind 67 followed by any number of kind-68 tokens, or one or more kind 68. So 67
     * 68 68 and 68 68 both pass, while 67 67 leaves the second 67 for the caller.
     */
    public static final void requireSeparator() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 67:
                ScriptParser.consume(67);

                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[14] = ScriptParser.tokensConsumed;
                return;
            case 68:
                // At least one 68 is consumed here, because the outer switch has already seen it.
                while (true) {
                    ScriptParser.consume(68);

                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            continue;
                        default:
                            break;
                    }

                    break;
                }

                ScriptParser.expectedAtIndex[15] = ScriptParser.tokensConsumed;
                return;
            default:
                ScriptParser.expectedAtIndex[16] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Reads a definition: kind 14, a name, kind 100, a name list, kinds 105, 103 and 100, a second
     * name list, kind 106, then optional kind-68 tokens. The section is added to the group chosen
     * by symbolType before its lists are filled.
     */
    public static final void parseDefinition() throws ParseException {
        ScriptParser.consume(14);
        ScriptParser.parseName();
        // A group's section list is created on its first definition.
        if (SymbolTable.typeGroups[ScriptParser.symbolType].sections == null) {
            SymbolTable.typeGroups[ScriptParser.symbolType].sections = new java.util.ArrayList();
        }

        ScriptParser.currentEntry = new Section();
        SymbolTable.typeGroups[ScriptParser.symbolType].sections.add(ScriptParser.currentEntry);
        // token is the kind-99 token that parseName just matched, the same token as nameToken.
        ScriptParser.currentEntry.name = ScriptParser.token.label;
        ScriptParser.currentEntry.second = new java.util.ArrayList();
        ScriptParser.consume(100);
        ScriptParser.currentEntry.first = new java.util.ArrayList();
        ScriptParser.parseNameList(ScriptParser.currentEntry.first);
        ScriptParser.consume(105);
        ScriptParser.consume(103);
        ScriptParser.consume(100);
        ScriptParser.parseNameList(ScriptParser.currentEntry.second);
        ScriptParser.consume(106);
        // An empty second list gets one empty string, so it always has at least one entry.
        if (ScriptParser.currentEntry.second.size() == 0) {
            ScriptParser.currentEntry.second.add("");
        }

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 68:
                    ScriptParser.consume(68);
                    continue;
                default:
                    break;
            }

            break;
        }

        ScriptParser.expectedAtIndex[17] = ScriptParser.tokensConsumed;
    }

    /**
     * Collects zero or more kind-99 names into list and stops at the first other kind. Kind 102
     * between names is optional, so "a b" and "a 102 b" give the same list.
     */
    public static final void parseNameList(java.util.ArrayList list) throws ParseException {
        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 99:
                    ScriptParser.parseName();
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 101:
                            // A following kind 101 changes the label to name[1] before it is
                            // added.
                            ScriptParser.parseArrayIndex();
                            break;
                        default:
                            ScriptParser.expectedAtIndex[19] = ScriptParser.tokensConsumed;
                            break;
                    }

                    // The label is read after parseArrayIndex, so it includes any "[1]" suffix.
                    list.add(ScriptParser.nameToken.label);
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 102:
                            ScriptParser.consume(102);
                            continue;
                        default:
                            ScriptParser.expectedAtIndex[20] = ScriptParser.tokensConsumed;
                            continue;
                    }
                default:
                    ScriptParser.expectedAtIndex[18] = ScriptParser.tokensConsumed;
                    return;
            }
        }
    }

    /**
     * Stores the name in nameToken. consume also leaves the same token in token.
     */
    public static final void parseName() throws ParseException {
        ScriptParser.nameToken = ScriptParser.consume(99);
    }

    /**
     * Appends "[1]" to the label of the token object itself, so every holder of that token sees
     * the changed label.
     */
    public static final void parseArrayIndex() throws ParseException {
        ScriptParser.consume(101);
        ScriptParser.nameToken.label = ScriptParser.nameToken.label + "[1]";
    }

    /**
     * Reads one or more declarations, each followed by a separator. It continues while the next
     * kind can start a declaration: 15, 23 or 107.
     */
    public static final void parseBlock() throws ParseException {
        while (true) {
            ScriptParser.parseDeclaration();
            ScriptParser.requireSeparator();
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 15:
                case 23:
                case 107:
                    continue;
            }
            break;
        }

        ScriptParser.expectedAtIndex[21] = ScriptParser.tokensConsumed;
    }

    /**
     * Creates the Cabs section in typeGroups[6] only when that group has no sections yet, with the
     * four field names in its first list. Otherwise currentEntry stays as it was last set, for
     * example by a kind-14 definition in the same command, and cab names go to that entry's second
     * list.
     */
    public static final void parseCabs() throws ParseException {
        if (SymbolTable.typeGroups[6].sections == null) {
            SymbolTable.typeGroups[6].sections = new java.util.ArrayList();
            ScriptParser.currentEntry = new Section();
            SymbolTable.typeGroups[6].sections.add(ScriptParser.currentEntry);
            ScriptParser.currentEntry.name = "Cabs";
            ScriptParser.currentEntry.second = new java.util.ArrayList();
            ScriptParser.currentEntry.first = new java.util.ArrayList();
            ScriptParser.currentEntry.first.add("speed");
            ScriptParser.currentEntry.first.add("dir");
            ScriptParser.currentEntry.first.add("brake");
            ScriptParser.currentEntry.first.add("mom");
        }

        while (true) {
            // Each cab element must be followed by a separator. The loop continues while the next
            // token is kind 107.
            ScriptParser.parseCabElement();
            ScriptParser.requireSeparator();
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 107:
                    continue;
                default:
                    ScriptParser.expectedAtIndex[22] = ScriptParser.tokensConsumed;
                    return;
            }
        }
    }

    /**
     * Kind 107 names a cab. The name goes to the current section's second list and into the table
     * as a composite symbol. An optional count between kinds 73 and 74 adds name[2] up to name[n],
     * so a count of 3 adds two more symbols and a count of 1 or less adds none.
     */
    public static final void parseCabElement() throws ParseException {
        ScriptParser.consume(107);
        if (ScriptParser.currentEntry.second != null) {
            ScriptParser.currentEntry.second.add(ScriptParser.token.label);
        }

        try {
            // addCompositeSymbol signals a duplicate with ArrayStoreException. The error is
            // counted and currentSymbolRef keeps its previous value.
            ScriptParser.currentSymbolRef = ScriptParser.symbolTable.addCompositeSymbol(ScriptParser.token.label);
        } catch (ArrayStoreException fault) {
            ScriptParser.reportError("Duplicate symbol: " + ScriptParser.token.label);
        }

        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 73:
                ScriptParser.consume(73);
                ScriptParser.consume(110);
                int arrayLength = Integer.parseInt(ScriptParser.token.label);

                // The suffixes here start at 2, whereas parseDeclaration's start at 1.
                for (int j = 2; j <= arrayLength; ++j) {
                    ScriptParser.symbolTable.addCompositeSymbol(ScriptParser.currentSymbolRef.name + "[" + j + "]");
                }

                ScriptParser.consume(74);
                break;
            default:
                ScriptParser.expectedAtIndex[23] = ScriptParser.tokensConsumed;
        }
    }

    /**
     * Reads declarations with optional kind-60, 69, 70 or 71 modifiers, each followed by a
     * separator. Then comes an optional kind 24 with a number, followed by optional kind-68
     * tokens.
     */
    public static final void parseIoBlock() throws ParseException {
        while (true) {
            ScriptParser.parseIoDeclaration();
            ScriptParser.requireSeparator();
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 15:
                case 23:
                case 107:
                    continue;
                default:
                    break;
            }

            break;
        }

        ScriptParser.expectedAtIndex[24] = ScriptParser.tokensConsumed;
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 24:
                ScriptParser.consume(24);
                ScriptParser.consume(110);
                // The number after kind 24 goes to verifyCount together with the current
                // symbolType.
                ScriptParser.symbolTable.verifyCount(Integer.parseInt(ScriptParser.token.label), ScriptParser.symbolType);

                while (true) {
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 68:
                            ScriptParser.consume(68);
                            continue;
                        default:
                            ScriptParser.expectedAtIndex[25] = ScriptParser.tokensConsumed;
                            return;
                    }
                }
            default:
                ScriptParser.expectedAtIndex[26] = ScriptParser.tokensConsumed;
                return;
        }
    }

    /**
     * After a declaration, any run of kinds 60, 69, 70 and 71 applies to currentSymbolRef. Kind 70
     * sets assigned value 1, 60 sets 2 and 71 sets 3, while 69 marks the symbol inverted.
     * They take effect in written order.
     */
    public static final void parseIoDeclaration() throws ParseException {
        // After kind 23, currentSymbolRef is not updated, so any modifiers apply to the symbol an
        // earlier declaration left. After kind 15 it is the last structure member.
        ScriptParser.parseDeclaration();

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 60:
                case 69:
                case 70:
                case 71:
                    // The inner switch reads the same peeked kind as the outer one.
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 60:
                            ScriptParser.consume(60);
                            ScriptParser.symbolTable.setAssignedValue(ScriptParser.currentSymbolRef, 2);
                            continue;
                        case 69:
                            ScriptParser.consume(69);
                            ScriptParser.symbolTable.markInverted(ScriptParser.currentSymbolRef);
                            continue;
                        case 70:
                            ScriptParser.consume(70);
                            ScriptParser.symbolTable.setAssignedValue(ScriptParser.currentSymbolRef, 1);
                            continue;
                        case 71:
                            ScriptParser.consume(71);
                            ScriptParser.symbolTable.setAssignedValue(ScriptParser.currentSymbolRef, 3);
                            continue;
                        default:
                            ScriptParser.expectedAtIndex[28] = ScriptParser.tokensConsumed;
                            ScriptParser.consume(-1);
                            throw new ParseException();
                    }
                default:
                    ScriptParser.expectedAtIndex[27] = ScriptParser.tokensConsumed;
                    return;
            }
        }
    }

    /**
     * Accepts three forms: kind 15 for a structure, whose fields and members each sit between
     * kinds 116 and 117 with kind 61 between them; kind 23 for one "spare" symbol; and kind 107
     * for a named symbol with an optional array count.
     */
    public static final void parseDeclaration() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 15:
                ScriptParser.consume(15);
                ScriptParser.consume(116);
                ScriptParser.parseStructFields();
                ScriptParser.consume(117);
                ScriptParser.consume(61);
                ScriptParser.consume(116);
                ScriptParser.parseStructBody();
                ScriptParser.consume(117);
                break;
            case 23:
                ScriptParser.consume(23);
                // Each kind 23 adds a symbol named "spare" of the current type. currentSymbolRef
                // is left unchanged.
                ScriptParser.symbolTable.addSymbol("spare", ScriptParser.symbolType);
                break;
            case 107:
                ScriptParser.consume(107);

                try {
                    // readLookahead peeks at the token after the name. A following kind 73 marks
                    // an array, which uses addSpecialSymbol unless symbolType is 6.
                    if (ScriptParser.readLookahead() == 73 && ScriptParser.symbolType != 6) {
                        ScriptParser.currentSymbolRef = ScriptParser.symbolTable.addSpecialSymbol(ScriptParser.token.label, ScriptParser.symbolType);
                    } else {
                        ScriptParser.currentSymbolRef = ScriptParser.symbolTable.addSymbol(ScriptParser.token.label, ScriptParser.symbolType);
                    }
                } catch (ArrayStoreException excess) {
                    // A duplicate is reported and counted, and currentSymbolRef keeps the previous
                    // symbol.
                    ScriptParser.reportError("Duplicate symbol: " + ScriptParser.token.label);
                }

                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 73:
                        ScriptParser.consume(73);
                        ScriptParser.consume(110);
                        int arrayLength = Integer.parseInt(ScriptParser.token.label);

                        // Elements are numbered from 1, so name x with count 3 adds x[1], x[2] and
                        // x[3] after x itself.
                        for (int j = 1; j <= arrayLength; ++j) {
                            ScriptParser.symbolTable.addSymbol(ScriptParser.currentSymbolRef.name + "[" + j + "]", ScriptParser.symbolType);
                        }

                        ScriptParser.consume(74);
                        return;
                    default:
                        ScriptParser.expectedAtIndex[29] = ScriptParser.tokensConsumed;
                        return;
                }
            default:
                ScriptParser.expectedAtIndex[30] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Reads one or more field elements separated by requireSeparator. structFields is cleared
     * first, so offsets start at 0 for each structure.
     */
    public static final void parseStructFields() throws ParseException {
        ScriptParser.structFields.clear();
        ScriptParser.parseStructElement();

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 67:
                case 68:
                    ScriptParser.requireSeparator();
                    ScriptParser.parseStructElement();
                    continue;
                default:
                    break;
            }

            break;
        }

        ScriptParser.expectedAtIndex[31] = ScriptParser.tokensConsumed;
    }

    /**
     * Kind 86 or 107 names the field. Its offset is the number of fields read so far in this
     * structure, so fields a, b and c get 0, 1 and 2.
     */
    public static final void parseStructElement() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 86:
                ScriptParser.nameToken = ScriptParser.consume(86);
                break;
            case 107:
                ScriptParser.nameToken = ScriptParser.consume(107);
                break;
            default:
                ScriptParser.expectedAtIndex[32] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

        ScriptParser.currentSymbolRef = ScriptParser.symbolTable.addStructElement(ScriptParser.nameToken.label, ScriptParser.structFields.size());
        // Compares the offset stored for the returned symbol with this position. The error covers
        // an element placed at different offsets in different structures, such as b at 1 in one
        // and 0 in another.
        if (ScriptParser.currentSymbolRef.owner.offsetOf(ScriptParser.currentSymbolRef.index) != ScriptParser.structFields.size()) {
            ScriptParser.reportError("Structure element " + ScriptParser.nameToken.label + " used in different offsets in different structures");
        }

        // The name is added after the check, so size() was the offset used above.
        ScriptParser.structFields.add(ScriptParser.nameToken.label);
    }

    /**
     * Reads one or more members, separated the same way as the fields. Each member expands into
     * one symbol per field.
     */
    public static final void parseStructBody() throws ParseException {
        ScriptParser.parseStructMember();

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 67:
                case 68:
                    ScriptParser.requireSeparator();
                    ScriptParser.parseStructMember();
                    continue;
                default:
                    break;
            }

            break;
        }

        ScriptParser.expectedAtIndex[33] = ScriptParser.tokensConsumed;
    }

    /**
     * Declares the member, then one symbol per field named member + "." + field. For example,
     * member m with fields a and b gives m.a and m.b. It relies on structFields as filled by
     * parseStructFields for the same declaration.
     */
    public static final void parseStructMember() throws ParseException {
        ScriptParser.nameToken = ScriptParser.consume(107);
        // addStruct's result stays in currentSymbolRef, so a following I/O modifier applies to the
        // member itself and not to its fields.
        ScriptParser.currentSymbolRef = ScriptParser.symbolTable.addStruct(ScriptParser.nameToken.label);

        for (int j = 0; j < ScriptParser.structFields.size(); ++j) {
            ScriptParser.symbolTable.addSymbol(ScriptParser.nameToken.label + "." + ScriptParser.structFields.get(j), ScriptParser.symbolType);
        }

    }

    /**
     * Reads optional kind-68 tokens, then one or more config items, each followed by a separator.
     * It continues while the next kind is 23 or 72.
     */
    public static final void parseQtuConfigs() throws ParseException {
        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 68:
                    ScriptParser.consume(68);
                    continue;
                default:
                    break;
            }

            break;
        }

        ScriptParser.expectedAtIndex[34] = ScriptParser.tokensConsumed;

        while (true) {
            ScriptParser.parseQtuConfig();
            ScriptParser.requireSeparator();

            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 23:
                case 72:
                    continue;
                default:
                    ScriptParser.expectedAtIndex[35] = ScriptParser.tokensConsumed;
                    return;
            }
        }
    }

    /**
     * Each item adds one entry to qtuConfigFiles in order. Kind 23 adds null so that later entries keep
     * their positions.
     */
    public static final void parseQtuConfig() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 23:
                ScriptParser.consume(23);
                SymbolTable.qtuConfigFiles.add(null);
                break;
            case 72:
                ScriptParser.consume(72);
                // operatorToken is reused to hold the kind-81 token. Only its label is stored.
                ScriptParser.operatorToken = ScriptParser.consume(81);
                ScriptParser.consume(80);
                SymbolTable.qtuConfigFiles.add(ScriptParser.operatorToken.label);
                break;
            default:
                ScriptParser.expectedAtIndex[36] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Reads optional kind-68 tokens, then one or more entries of kind 107, kind 61 and a value,
     * each followed by a separator. The loop continues while the next token is kind 107.
     */
    public static final void parseAssignments() throws ParseException {
        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 68:
                    ScriptParser.consume(68);
                    continue;
                default:
                    ScriptParser.expectedAtIndex[37] = ScriptParser.tokensConsumed;

                    while (true) {
                        // nameToken carries the name into parseSymbolValue.
                        ScriptParser.nameToken = ScriptParser.consume(107);
                        ScriptParser.consume(61);
                        ScriptParser.parseSymbolValue();
                        ScriptParser.requireSeparator();

                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 107:
                                continue;
                            default:
                                ScriptParser.expectedAtIndex[38] = ScriptParser.tokensConsumed;
                                return;
                        }
                    }
            }
        }
    }

    /**
     * bitShift defaults to 0 and the width to 32. The local bitWidth is not the static traceFlags set
     * in parseOptions, so the static one is not touched here.
     */
    public static final void parseSymbolValue() throws ParseException {
        int bitShift = 0;
        int bitWidth = 32;
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 110:
                ScriptParser.consume(110);
                // In the number form, the value comes first, then an optional kind-77 shift, and
                // only after a shift an optional kind-77 width.
                int value = Integer.parseInt(ScriptParser.token.label);
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 77:
                        ScriptParser.consume(77);
                        ScriptParser.consume(110);
                        bitShift = Integer.parseInt(ScriptParser.token.label);
                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 77:
                                ScriptParser.consume(77);
                                ScriptParser.consume(110);
                                bitWidth = Integer.parseInt(ScriptParser.token.label);
                                break;
                            default:
                                ScriptParser.expectedAtIndex[39] = ScriptParser.tokensConsumed;
                        }
                        break;
                    default:
                        ScriptParser.expectedAtIndex[40] = ScriptParser.tokensConsumed;
                }

                // mask keeps the low bitWidth bits. Width 32 gives -1, and width 4 gives -1 >>> 28
                // = 0xF, so with shift 8 the stored mask is 0xF00. Java uses only the low 5 bits
                // of a shift count, so width 0 also gives -1.
                int mask = -1 >>> 32 - bitWidth;

                try {
                    ScriptParser.symbolTable.addVariable(ScriptParser.nameToken.label, value, mask << bitShift);
                } catch (ArrayStoreException failure) {
                    // A duplicate is reported and counted, and parsing goes on.
                    ScriptParser.reportError("Duplicate symbol: " + ScriptParser.nameToken.label);
                }
                break;
            case 112:
                // Kind 112 stores the name with the token's text through addColorHex, with no mask
                // or shift.
                ScriptParser.consume(112);
                ScriptParser.symbolTable.addColorHex(ScriptParser.nameToken.label, ScriptParser.token.label);
                break;
            default:
                ScriptParser.expectedAtIndex[41] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Kind 48 sets the static traceFlags; a separator after it is optional. Kinds 54, 55 and 56 each
     * parse and register one group. The loop continues while the next token is one of these four
     * kinds.
     */
    public static final void parseOptions() throws ParseException {
        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 68:
                    ScriptParser.consume(68);
                    continue;
                default:
                    ScriptParser.expectedAtIndex[42] = ScriptParser.tokensConsumed;

                    while (true) {
                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 48:
                                ScriptParser.consume(48);
                                ScriptParser.consume(110);
                                // The byte cast keeps the low 8 bits, so 300 becomes 44 and 200
                                // becomes -56.
                                ScriptParser.traceFlags = (byte) Integer.parseInt(ScriptParser.token.label);
                                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                                    case 67:
                                    case 68:
                                        ScriptParser.requireSeparator();
                                        break;
                                    default:
                                        ScriptParser.expectedAtIndex[43] = ScriptParser.tokensConsumed;
                                }
                                break;
                            case 54:
                            case 55:
                            case 56:
                                ScriptParser.parseGroup();
                                // The group is registered after it is fully parsed, including a
                                // group whose condition list failed.
                                AppState.runState.addGroup(ScriptParser.currentGroup);
                                // Clearing the list gives the next group an empty action list, so
                                // its IfOp indices start at 0.
                                ScriptParser.pendingActions.clear();
                                break;
                            default:
                                ScriptParser.expectedAtIndex[44] = ScriptParser.tokensConsumed;
                                ScriptParser.consume(-1);
                                throw new ParseException();
                        }

                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 48:
                            case 54:
                            case 55:
                            case 56:
                                continue;
                            default:
                                ScriptParser.expectedAtIndex[45] = ScriptParser.tokensConsumed;
                                return;
                        }
                    }
            }
        }
    }

    /**
     * Kind 54 sets whileLoop to false and kind 55 to true; both take a condition list and then an
     * action body. Kind 56 makes a group with true and an empty condition list, requires kind 57,
     * and never applies traceFlags. Group ids start at 1 and are taken before the body is parsed, so
     * a group whose body fails still uses up an id.
     */
    public static final void parseGroup() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 54:
            case 55:
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 54:
                        ScriptParser.consume(54);
                        ScriptParser.whileLoop = false;
                        break;
                    case 55:
                        ScriptParser.consume(55);
                        ScriptParser.whileLoop = true;
                        break;
                    default:
                        ScriptParser.expectedAtIndex[46] = ScriptParser.tokensConsumed;
                        ScriptParser.consume(-1);
                        throw new ParseException();
                }

                ScriptParser.currentGroup = new WhenDo(ScriptParser.whileLoop, ScriptParser.nextGroupId++);
                // The traceFlags from the latest kind-48 option applies to every group created after
                // it. A value of 0 means setFlags is not called.
                if (ScriptParser.traceFlags != 0) {
                    ScriptParser.currentGroup.setFlags(ScriptParser.traceFlags);
                }

                // parseConditionList returns null after a recovered error, and that null is passed
                // on to setActions.
                ConditionGroups conditions = ScriptParser.parseConditionList();
                ScriptParser.parseActionBody();
                // The group receives the actions that parseActionBody collected in pendingActions.
                ScriptParser.currentGroup.setActions(conditions, ScriptParser.pendingActions);
                break;
            case 56:
                ScriptParser.consume(56);
                ScriptParser.currentGroup = new WhenDo(true, ScriptParser.nextGroupId++);
                // Kind 57 follows kind 56 directly, with no conditions in between.
                ScriptParser.consume(57);
                ScriptParser.parseActionBody();
                ScriptParser.currentGroup.setActions(new ConditionGroups(new java.util.ArrayList()), ScriptParser.pendingActions);
                break;
            default:
                ScriptParser.expectedAtIndex[47] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Builds a list of conjunctions. Conditions joined by kind 59 or by separators share one list,
     * and kind 58 starts a new one, so A 59 B 58 C 57 gives [[A, B], [C]]. The list must end with
     * kind 19 or 57.
     */
    public static final ConditionGroups parseConditionList() throws ParseException {
        java.util.ArrayList conditionGroups = new java.util.ArrayList();
        java.util.ArrayList conjunction = new java.util.ArrayList();

        try {
            while (true) {
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 68:
                        ScriptParser.consume(68);
                        continue;
                    default:
                        break;
                }

                break;
            }

            ScriptParser.expectedAtIndex[48] = ScriptParser.tokensConsumed;
            ScriptParser.parseConjunction(conjunction);

            while (true) {
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 58:
                        ScriptParser.consume(58);
                        // The finished conjunction is kept and a new one is started, so each kind
                        // 58 adds one entry.
                        conditionGroups.add(conjunction);
                        conjunction = new java.util.ArrayList();
                        ScriptParser.parseConjunction(conjunction);
                        continue;
                    default:
                        ScriptParser.expectedAtIndex[49] = ScriptParser.tokensConsumed;
                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 19:
                                ScriptParser.consume(19);
                                break;
                            case 57:
                                ScriptParser.consume(57);
                                break;
                            default:
                                ScriptParser.expectedAtIndex[50] = ScriptParser.tokensConsumed;
                                ScriptParser.consume(-1);
                                throw new ParseException();
                        }

                        // The last conjunction is added only after the closing kind.
                        conditionGroups.add(conjunction);
                        return new ConditionGroups(conditionGroups);
                }
            }
        } catch (ParseException e) {
            // recover skips through kind 57 or the end of input. The caller receives null instead
            // of a partial list.
            ScriptParser.recover(e, "Error in condition list: ", 57, 0);
            return null;
        }
    }

    /**
     * Appends one comparison to the same list, then one more for each kind 59 or separator that
     * parseDisjunct handles.
     */
    public static final void parseConjunction(java.util.ArrayList conditions) throws ParseException {
        ScriptParser.parseComparison(conditions);

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 59:
                case 67:
                case 68:
                    ScriptParser.parseDisjunct(conditions);
                    continue;
                default:
                    break;
            }

            break;
        }

        ScriptParser.expectedAtIndex[51] = ScriptParser.tokensConsumed;
    }

    /**
     * Kind 59 must be followed by a comparison. A separator may be followed by one, and if the
     * next kind cannot start a comparison only the separator is consumed, so extra separators are
     * allowed between comparisons.
     */
    public static final void parseDisjunct(java.util.ArrayList outList) throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 59:
                ScriptParser.consume(59);
                ScriptParser.parseComparison(outList);
                break;
            case 67:
            case 68:
                ScriptParser.requireSeparator();
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    // These are exactly the kinds that parseComparison accepts as a first token.
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 60:
                    case 62:
                    case 83:
                    case 84:
                    case 85:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 107:
                    case 110:
                    case 112:
                    case 113:
                        ScriptParser.parseComparison(outList);
                        return;
                    default:
                        ScriptParser.expectedAtIndex[52] = ScriptParser.tokensConsumed;
                        return;
                }
            default:
                ScriptParser.expectedAtIndex[53] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Accepts three forms, each adding one condition: a value, kind 61 or 64, and a value; kind 42
     * or 43, kind 61 and a range, as a flag condition; and kind 92, kind 61 and a target, compared
     * with "=". On an error nothing is added and recover skips through kind 67 or 57.
     */
    public static final void parseComparison(java.util.ArrayList outList) throws ParseException {
        try {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 60:
                case 62:
                case 83:
                case 84:
                case 85:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 107:
                case 110:
                case 112:
                case 113:
                    // leftOperand survives the parse of the right operand, because parseValue and
                    // the methods it calls do not write it.
                    ScriptParser.leftOperand = ScriptParser.parseValue();
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 61:
                            ScriptParser.operatorToken = ScriptParser.consume(61);
                            break;
                        case 64:
                            ScriptParser.operatorToken = ScriptParser.consume(64);
                            break;
                        default:
                            ScriptParser.expectedAtIndex[54] = ScriptParser.tokensConsumed;
                            ScriptParser.consume(-1);
                            throw new ParseException();
                    }

                    ScriptParser.rightOperand = ScriptParser.parseValue();
                    // The operator is passed as its label text, so Condition.create sees the token
                    // text and not its kind.
                    outList.add(Condition.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, ScriptParser.rightOperand));
                    break;
                case 42:
                    ScriptParser.consume(42);
                    ScriptParser.consume(61);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    // Kind 42 gives a flag condition with false and kind 43 with true.
                    outList.add(Condition.createFlag(false, ScriptParser.cellRange));
                    break;
                case 43:
                    ScriptParser.consume(43);
                    ScriptParser.consume(61);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    outList.add(Condition.createFlag(true, ScriptParser.cellRange));
                    break;
                case 92:
                    ScriptParser.leftOperand = ScriptParser.parseQkey();
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseTarget();
                    outList.add(Condition.create(ScriptParser.leftOperand, "=", ScriptParser.rightOperand));
                    break;
                default:
                    ScriptParser.expectedAtIndex[55] = ScriptParser.tokensConsumed;
                    ScriptParser.consume(-1);
                    throw new ParseException();
            }
        } catch (ParseException e) {
            ScriptParser.recover(e, "Error in condition: ", 67, 57);
        }
    }

    /**
     * Consumes kind 92 and wraps currentSymbol with no deref and no index.
     */
    public static final Expression parseQkey() throws ParseException {
        ScriptParser.consume(92);
        return Expression.create(currentSymbol, false, null);
    }

    /**
     * Reads optional kind-68 tokens, then one or more actions, each followed by a separator. It
     * continues while the next kind is one that parseAction accepts, and stops at any other kind,
     * such as 20, 21 or 22, which end an if.
     */
    public static final void parseActionBody() throws ParseException {
        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 68:
                    ScriptParser.consume(68);
                    continue;
                default:
                    ScriptParser.expectedAtIndex[56] = ScriptParser.tokensConsumed;

                    while (true) {
                        ScriptParser.parseAction();
                        ScriptParser.requireSeparator();

                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 16:
                            case 18:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 30:
                            case 31:
                            case 32:
                            case 33:
                            case 37:
                            case 39:
                            case 44:
                            case 60:
                            case 83:
                            case 84:
                            case 85:
                            case 88:
                            case 90:
                            case 91:
                            case 107:
                                continue;
                        }

                        ScriptParser.expectedAtIndex[57] = ScriptParser.tokensConsumed;
                        return;
                    }
            }
        }
    }

    /**
     * A value for which isConstant holds is scaled by 1000 into a new constant. A kind-111
     * decimal is scaled by 1000 and truncated toward zero; for example, 1.5 gives 1500 and 0.0015
     * gives 1. Any other value passes through unchanged.
     */
    public static final Expression parseTimeValue() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 60:
            case 62:
            case 83:
            case 84:
            case 85:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 107:
            case 110:
            case 112:
            case 113:
                ScriptParser.scratchValue = ScriptParser.parseValue();
                if (ScriptParser.scratchValue.isConstant()) {
                    // The cast applies before the multiply, so getValue is truncated first. A
                    // constant with value 2 gives 2000.
                    return Expression.create(ScriptParser.symbolTable.getOrAddVariable(null, (int) ScriptParser.scratchValue.getValue() * 1000), false, null);
                }

                // A value that is not constant is kept as written, with no scaling.
                return ScriptParser.scratchValue;
            case 111:
                ScriptParser.consume(111);
                return Expression.create(ScriptParser.symbolTable.getOrAddVariable(null, (int) (Float.parseFloat(ScriptParser.token.label) * 1000.0)), false, null);
            default:
                ScriptParser.expectedAtIndex[58] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * operatorToken, indexValue and cellRange are cleared first so that nothing from the
     * previous action carries into this one.
     */
    public static final void parseAction() throws ParseException {
        int index = 0;
        Expression blockIndex = null;
        Object subject = null;
        ScriptParser.operatorToken = null;
        ScriptParser.indexValue = null;
        ScriptParser.cellRange = null;

        try {
            label_17:
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 16:
                    ScriptParser.consume(16);
                    ScriptParser.scratchValue = ScriptParser.parseTimeValue();
                    // The wait gets the current group as its owner.
                    ScriptParser.pendingActions.add(Action.createWait(ScriptParser.scratchValue, ScriptParser.currentGroup));
                    break;
                case 18:
                    // Example: "if A, a1, else, b1, end" starting from an empty list places
                    // IfOp(A) at 0, a1 at 1, a null-condition IfOp at 2 and b1 at 3. IfOp(A) then
                    // jumps to 3, and the op at 2 jumps to 4, the end.
                    ScriptParser.consume(18);
                    ConditionGroups ifConditions = ScriptParser.parseConditionList();
                    java.util.ArrayList jumpOps = new java.util.ArrayList();
                    // An IfOp records its own index in pendingActions. The jumps set later are
                    // also indices into this list.
                    IfOp ifOp = new IfOp(ifConditions, ScriptParser.pendingActions.size());
                    ScriptParser.pendingActions.add(ifOp);
                    ScriptParser.parseActionBody();

                    while (true) {
                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 21:
                                ScriptParser.consume(21);
                                ConditionGroups elseConditions = ScriptParser.parseConditionList();
                                // The previous test jumps past the null-condition op added next,
                                // to the start of this else-if test.
                                ifOp.setJump(ScriptParser.pendingActions.size() + 1);
                                // The null-condition op closes the previous branch. Its target is
                                // filled in when kind 22 is reached.
                                IfOp jump = new IfOp(null, ScriptParser.pendingActions.size());
                                ScriptParser.pendingActions.add(jump);
                                jumpOps.add(jump);
                                // ifOp now refers to the else-if test, so a later else or the end
                                // patches this one.
                                ifOp = new IfOp(elseConditions, ScriptParser.pendingActions.size());
                                ScriptParser.pendingActions.add(ifOp);
                                ScriptParser.parseActionBody();
                                continue;
                            default:
                                ScriptParser.expectedAtIndex[62] = ScriptParser.tokensConsumed;
                        }

                        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                            case 20:
                                ScriptParser.consume(20);
                                // The else follows the same pattern: the last test jumps past the
                                // new null-condition op to the else body, and that op later jumps
                                // to the end.
                                ifOp.setJump(ScriptParser.pendingActions.size() + 1);
                                ifOp = new IfOp(null, ScriptParser.pendingActions.size());
                                ScriptParser.pendingActions.add(ifOp);
                                ScriptParser.parseActionBody();
                                break;
                            default:
                                ScriptParser.expectedAtIndex[63] = ScriptParser.tokensConsumed;
                        }

                        // Kind 22 is required to close every if.
                        ScriptParser.consume(22);
                        int elemCount = ScriptParser.pendingActions.size();

                        // Every branch-closing op jumps to elemCount, the index after the last
                        // action of the if.
                        for (int k = 0; k < jumpOps.size(); ++k) {
                            ((IfOp) jumpOps.get(k)).setJump(elemCount);
                        }

                        // Without an else, the last test also jumps to the end. With an else, this
                        // patches the op placed before the else body.
                        ifOp.setJump(elemCount);
                        break label_17;
                    }
                case 25:
                    ScriptParser.consume(25);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    ScriptParser.pendingActions.add(new EraseMessage(ScriptParser.cellRange));
                    break;
                case 26:
                    ScriptParser.consume(26);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    ScriptParser.consume(61);
                    // parseValueList returns the shared argList. toArray copies it into the Paint
                    // before anything can clear it.
                    ScriptParser.pendingLists = ScriptParser.parseValueList();
                    ScriptParser.pendingActions.add(new DrawMessageStatement(ScriptParser.cellRange, new Paint(ScriptParser.pendingLists.toArray())));
                    break;
                case 27:
                    ScriptParser.parseDrawImage(null);
                    break;
                case 28:
                    ScriptParser.consume(28);
                    // The subject is a reference or a range. Kind 29 separates it from the
                    // optional destination.
                    subject = ScriptParser.parseAssignTarget();
                    ScriptParser.consume(29);
                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 116:
                            // The destination range is optional, and cellRange stays null without
                            // it.
                            ScriptParser.cellRange = ScriptParser.parseRange();
                            break;
                        default:
                            ScriptParser.expectedAtIndex[59] = ScriptParser.tokensConsumed;
                    }

                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 73:
                            ScriptParser.consume(73);
                            // The block index between kinds 73 and 74 is optional, and blockIndex
                            // stays null without it.
                            blockIndex = ScriptParser.parseDerefable();
                            ScriptParser.consume(74);
                            break;
                        default:
                            ScriptParser.expectedAtIndex[60] = ScriptParser.tokensConsumed;
                    }

                    switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                        case 36:
                            ScriptParser.consume(36);
                            ScriptParser.rightOperand = ScriptParser.parseValue();
                            break;
                        default:
                            ScriptParser.expectedAtIndex[61] = ScriptParser.tokensConsumed;
                            // No rotate: the range parsed above left its end in rightOperand.
                            ScriptParser.rightOperand = null;
                    }

                    ScriptParser.pendingActions.add(new MoveImageAction(subject, ScriptParser.cellRange, blockIndex, ScriptParser.rightOperand));
                    break;
                case 30:
                    ScriptParser.consume(30);
                    subject = ScriptParser.parseAssignTarget();
                    ScriptParser.pendingActions.add(new EraseImageStatement(subject));
                    break;
                case 31:
                    // Kinds 31, 32, 33 and 44 share one shape: the keyword, a range, kind 61 and a
                    // value. Each builds a different action.
                    ScriptParser.consume(31);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseValue();
                    ScriptParser.pendingActions.add(new ColourMessage(ScriptParser.cellRange, ScriptParser.rightOperand));
                    break;
                case 32:
                    ScriptParser.consume(32);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseValue();
                    ScriptParser.pendingActions.add(new ColourTrack(ScriptParser.cellRange, ScriptParser.rightOperand));
                    break;
                case 33:
                    ScriptParser.consume(33);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseValue();
                    ScriptParser.pendingActions.add(new ColourBlock(ScriptParser.cellRange, ScriptParser.rightOperand));
                    break;
                case 37:
                    ScriptParser.consume(37);
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseTimeLiteral();
                    // Kind 37 sets the time value from a time literal, and kind 39 below sets the
                    // session value the same way.
                    ScriptParser.pendingActions.add(Action.create(Expression.getTimeValue(), "=", ScriptParser.rightOperand));
                    break;
                case 39:
                    ScriptParser.consume(39);
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseTimeLiteral();
                    ScriptParser.pendingActions.add(Action.create(Expression.getSessionValue(), "=", ScriptParser.rightOperand));
                    break;
                case 44:
                    ScriptParser.consume(44);
                    ScriptParser.cellRange = ScriptParser.parseRange();
                    ScriptParser.consume(61);
                    ScriptParser.rightOperand = ScriptParser.parseValue();
                    ScriptParser.pendingActions.add(new SwitchStatement(ScriptParser.cellRange, ScriptParser.rightOperand));
                    break;
                case 60:
                case 83:
                case 84:
                case 85:
                case 107:
                    // A reference starts an assignment. parseAssignmentRhs reads leftOperand as
                    // its target.
                    ScriptParser.leftOperand = ScriptParser.parseDerefable();
                    ScriptParser.parseAssignmentRhs();
                    break;
                case 88:
                case 90:
                    // Kinds 88 and 90 are accepted as targets here. Kind 89 appears only as a
                    // value.
                    ScriptParser.leftOperand = ScriptParser.parseOutputRef();
                    ScriptParser.parseAssignmentRhs();
                    break;
                case 91:
                    // A cab reference goes to parseSetValue, which allows the flag and speed
                    // forms.
                    ScriptParser.leftOperand = ScriptParser.parseCabRef();
                    ScriptParser.parseSetValue();
                    break;
                default:
                    ScriptParser.expectedAtIndex[64] = ScriptParser.tokensConsumed;
                    ScriptParser.consume(-1);
                    throw new ParseException();
            }
        } catch (ParseException e) {
            // recover skips through the next kind 67 or the end of input. An action that failed
            // before it was added is dropped.
            ScriptParser.recover(e, "Error in action: ", 67, 0);
        }

    }

    /**
     * Returns an Expression for a reference, or a CellTriple for a range starting with kind 116.
     * The caller stores either one as an Object.
     */
    public static final Object parseAssignTarget() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
            case 83:
            case 84:
            case 85:
            case 107:
                return ScriptParser.parseDerefable();
            case 116:
                return ScriptParser.parseRange();
            default:
                ScriptParser.expectedAtIndex[65] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * subject arrives as an argument rather than through leftOperand because parseRange below
     * overwrites both leftOperand and rightOperand. colSpan and rowSpan default to 1; a single value
     * sets both, and a kind-60 second value sets rowSpan alone. For example, 4 gives 4 and 4, while
     * 4 followed by kind 60 and 2 gives 4 and 2.
     */
    public static final void parseDrawImage(Expression subject) throws ParseException {
        Expression rotation = null;
        int colSpan = 1;
        int rowSpan = 1;
        boolean fill = false;
        Expression blockIndex = null;
        ScriptParser.consume(27);
        // The range and value list come first, as with kind 26. The optional parts then follow in
        // a fixed order: block index, spans, rotation.
        ScriptParser.cellRange = ScriptParser.parseRange();
        ScriptParser.consume(61);
        ScriptParser.pendingLists = ScriptParser.parseValueList();
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 73:
                ScriptParser.consume(73);
                blockIndex = ScriptParser.parseValue();
                ScriptParser.consume(74);
                break;
            default:
                ScriptParser.expectedAtIndex[66] = ScriptParser.tokensConsumed;
        }

        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 34:
            case 35:
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 34:
                        ScriptParser.consume(34);
                        break;
                    case 35:
                        ScriptParser.consume(35);
                        // Kind 35 sets fill, while kind 34 only introduces the spans.
                        fill = true;
                        break;
                    default:
                        ScriptParser.expectedAtIndex[67] = ScriptParser.tokensConsumed;
                        ScriptParser.consume(-1);
                        throw new ParseException();
                }

                ScriptParser.rightOperand = ScriptParser.parseValue();
                // The spans are fixed now, from getValue cast to int.
                colSpan = rowSpan = (int) ScriptParser.rightOperand.getValue();
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 60:
                        ScriptParser.consume(60);
                        ScriptParser.rightOperand = ScriptParser.parseValue();
                        rowSpan = (int) ScriptParser.rightOperand.getValue();
                        break;
                    default:
                        ScriptParser.expectedAtIndex[68] = ScriptParser.tokensConsumed;
                }
                break;
            default:
                ScriptParser.expectedAtIndex[69] = ScriptParser.tokensConsumed;
        }

        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 36:
                ScriptParser.consume(36);
                rotation = ScriptParser.parseValue();
                break;
            default:
                ScriptParser.expectedAtIndex[70] = ScriptParser.tokensConsumed;
        }

        // Any optional part that is left out keeps its default: null block index and rotation,
        // fill false, spans 1.
        DrawImageOp draw = new DrawImageOp(ScriptParser.cellRange, subject, blockIndex, new Paint(ScriptParser.pendingLists.toArray()), fill, colSpan, rowSpan, rotation);
        ScriptParser.pendingActions.add(draw);
    }

    /**
     * Resolves kind 91 by name, optionally followed by an element index between kinds 73 and 74
     * and by a dotted element after kinds 79 and 86. The dotted name, such as name.element,
     * replaces the plain lookup and must exist.
     */
    public static final Expression parseCabRef() throws ParseException {
        // Cleared first, so a reference without an index passes null to createCab.
        ScriptParser.indexSymbol = null;
        ScriptParser.consume(91);
        // nameBuffer keeps the cab name so that the element label can be appended to it.
        ScriptParser.nameBuffer.setLength(0);
        ScriptParser.nameBuffer.append(ScriptParser.token.label);
        Variable target = ScriptParser.symbolTable.find(ScriptParser.nameBuffer.toString());
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 73:
                ScriptParser.consume(73);
                ScriptParser.indexSymbol = ScriptParser.parseElementRef();
                ScriptParser.consume(74);
                break;
            default:
                ScriptParser.expectedAtIndex[71] = ScriptParser.tokensConsumed;
        }

        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 79:
                ScriptParser.consume(79);
                ScriptParser.consume(86);
                ScriptParser.nameBuffer.append(".");
                ScriptParser.nameBuffer.append(ScriptParser.token.label);
                target = ScriptParser.symbolTable.find(ScriptParser.nameBuffer.toString());
                if (target == null) {
                    // The message goes to the trace output and is also carried by the exception.
                    ScriptParser.nameBuffer.insert(0, "Cab element not found: ");
                    TraceOutput.write(ScriptParser.nameBuffer.toString());
                    throw new ParseException(ScriptParser.nameBuffer.toString());
                }
                break;
            default:
                ScriptParser.expectedAtIndex[72] = ScriptParser.tokensConsumed;
        }

        return Expression.createCab(target, indexSymbol);
    }

    /**
     * Follows a cab reference. Kind 61 leads to the flag and speed forms in parseFlagBits, and
     * kind 65 takes a value and uses that operator.
     */
    public static final void parseSetValue() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 61:
                ScriptParser.operatorToken = ScriptParser.consume(61);
                ScriptParser.parseFlagBits();
                break;
            case 65:
                ScriptParser.operatorToken = ScriptParser.consume(65);
                ScriptParser.rightOperand = ScriptParser.parseValue();
                pendingActions.add(Action.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, ScriptParser.rightOperand));
                break;
            default:
                ScriptParser.expectedAtIndex[73] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Accepts five forms after kind 61: a reference with an optional operator and optional flags,
     * stored as an offset; an increment; another cab reference, copied with "="; a number with an
     * optional operator and flags; or flags alone, assigned with "=".
     */
    public static final void parseFlagBits() throws ParseException {
        // cabValue and cabValueText accumulate across parseFlagBits, parseCabFlags and
        // parseCabFlag, and they are reset only here. Together they form the name and value
        // passed to getOrAddVariable.
        cabValue = 0;
        cabValueText.replace(0, 99, "");
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
            case 83:
            case 84:
            case 85:
            case 107:
                // scratchValue is read at the end of this case. The operator and flag parsers
                // below do not change it.
                ScriptParser.scratchValue = ScriptParser.parseDerefable();
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 60:
                    case 62:
                    case 63:
                    case 66:
                    case 69:
                    case 70:
                        ScriptParser.parseActionOperator();
                        break;
                    default:
                        ScriptParser.expectedAtIndex[74] = ScriptParser.tokensConsumed;
                }

                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 116:
                        ScriptParser.parseCabFlags();
                        break;
                    default:
                        ScriptParser.expectedAtIndex[75] = ScriptParser.tokensConsumed;
                }

                // The text holds only what parseCabFlags appended. operatorToken is the kind-61
                // token unless parseActionOperator replaced it.
                pendingActions.add(Action.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, Expression.createOffset(ScriptParser.scratchValue, ScriptParser.symbolTable.getOrAddVariable(ScriptParser.cabValueText.toString(), cabValue))));
                break;
            case 63:
            case 66:
            case 69:
            case 70:
                // The increment forms use leftOperand, which still holds the cab reference.
                ScriptParser.parseIncrement();
                break;
            case 91:
                ScriptParser.scratchValue = ScriptParser.parseCabRef();
                pendingActions.add(Action.create(ScriptParser.leftOperand, "=", ScriptParser.scratchValue));
                break;
            case 110:
                ScriptParser.nameToken = ScriptParser.consume(110);
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 60:
                    case 62:
                    case 63:
                    case 66:
                    case 69:
                    case 70:
                        ScriptParser.parseActionOperator();
                        break;
                    default:
                        ScriptParser.expectedAtIndex[76] = ScriptParser.tokensConsumed;
                }

                // operatorToken is the kind-61 token from parseSetValue unless a comparison
                // operator followed the number. For example, the number 5 under an operator
                // labelled "=" gives the text "speed 5" and the value 5 | 0x80 = 133. Under any
                // other operator it gives the text "5" and the value 5.
                if ("=".equals(ScriptParser.operatorToken.label)) {
                    ScriptParser.cabValueText.append("speed ");
                }

                ScriptParser.cabValueText.append(ScriptParser.nameToken.label);
                // Flags that follow add to the value. For example, 5 under "=" followed by flag
                // kind 52 gives 133 | 0x8100 = 0x8185 and the text "speed 5 (X)", where X is the
                // flag's label.
                ScriptParser.cabValue = Integer.parseInt(ScriptParser.nameToken.label);
                if ("=".equals(ScriptParser.operatorToken.label)) {
                    ScriptParser.cabValue |= 0x080;
                }

                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 116:
                        ScriptParser.parseCabFlags();
                        break;
                    default:
                        ScriptParser.expectedAtIndex[77] = ScriptParser.tokensConsumed;
                }

                pendingActions.add(Action.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, Expression.create(ScriptParser.symbolTable.getOrAddVariable(ScriptParser.cabValueText.toString(), cabValue), false, null)));
                break;
            case 116:
                ScriptParser.parseCabFlags();
                // With flags alone the value is just the flag bits. Kinds 51 and 53 give 0x800000
                // | 0x8000 = 0x808000, with the text " (X, Y)".
                pendingActions.add(Action.create(ScriptParser.leftOperand, "=", Expression.create(ScriptParser.symbolTable.getOrAddVariable(ScriptParser.cabValueText.toString(), cabValue), false, null)));
                break;
            default:
                ScriptParser.expectedAtIndex[78] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * After kind 61, the next kind selects a pulse, an image draw, a value or an increment. Kind
     * 65 takes a value and stores an action with that operator.
     */
    public static final void parseAssignmentRhs() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 61:
                ScriptParser.operatorToken = ScriptParser.consume(61);
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 17:
                        ScriptParser.parsePulse();
                        return;
                    case 27:
                        // leftOperand is handed over here, before the range parsing inside
                        // parseDrawImage overwrites the static field.
                        ScriptParser.parseDrawImage(ScriptParser.leftOperand);
                        return;
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 60:
                    case 62:
                    case 83:
                    case 84:
                    case 85:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 107:
                    case 110:
                    case 112:
                    case 113:
                        // parseAssignedValue uses operatorToken, which holds the kind-61 token set
                        // above.
                        ScriptParser.parseAssignedValue();
                        return;
                    case 63:
                    case 66:
                    case 69:
                    case 70:
                        ScriptParser.parseIncrement();
                        return;
                    default:
                        ScriptParser.expectedAtIndex[79] = ScriptParser.tokensConsumed;
                        ScriptParser.consume(-1);
                        throw new ParseException();
                }
            case 65:
                ScriptParser.operatorToken = ScriptParser.consume(65);
                ScriptParser.rightOperand = ScriptParser.parseValue();
                pendingActions.add(Action.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, ScriptParser.rightOperand));
                break;
            default:
                ScriptParser.expectedAtIndex[80] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Kinds 63, 66 and 70 give an action of leftOperand, that operator's label and the constant 1.
     * Kind 69 gives "~" with leftOperand on both sides.
     */
    public static final void parseIncrement() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 63:
            case 66:
            case 70:
                ScriptParser.operatorToken = ScriptParser.parseOperatorToken();
                // getOrAddVariable(null, 1) supplies the constant 1 as a variable.
                pendingActions.add(Action.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, Expression.create(ScriptParser.symbolTable.getOrAddVariable(null, 1), false, null)));
                break;
            case 69:
                ScriptParser.consume(69);
                pendingActions.add(Action.create(ScriptParser.leftOperand, "~", ScriptParser.leftOperand));
                break;
            default:
                ScriptParser.expectedAtIndex[81] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

    }

    /**
     * Returns the token for kind 63, 66 or 70 and also stores it in operatorToken.
     */
    public static final Token parseOperatorToken() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 63:
                ScriptParser.operatorToken = ScriptParser.consume(63);
                return ScriptParser.operatorToken;
            case 66:
                ScriptParser.operatorToken = ScriptParser.consume(66);
                return ScriptParser.operatorToken;
            case 70:
                ScriptParser.operatorToken = ScriptParser.consume(70);
                return ScriptParser.operatorToken;
            default:
                ScriptParser.expectedAtIndex[82] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Reads kind 17, then a time value scaled as in parseTimeValue, so a constant 2 gives 2000.
     * The pulse gets leftOperand, that time and the current group.
     */
    public static final void parsePulse() throws ParseException {
        ScriptParser.consume(17);
        ScriptParser.rightOperand = ScriptParser.parseTimeValue();
        pendingActions.add(new PulseInstruction(ScriptParser.leftOperand, ScriptParser.rightOperand, ScriptParser.currentGroup));
    }

    /**
     * Assigns a value, and an optional trailing operator token replaces the kind-61 operator. For
     * example, x, kind 61, y and a kind-63 token store x, the kind-63 label and y.
     */
    public static final void parseAssignedValue() throws ParseException {
        ScriptParser.rightOperand = ScriptParser.parseValue();
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
            case 62:
            case 63:
            case 66:
            case 69:
            case 70:
                ScriptParser.parseActionOperator();
                break;
            default:
                ScriptParser.expectedAtIndex[83] = ScriptParser.tokensConsumed;
        }

        if (ScriptParser.operatorToken != null) {
            pendingActions.add(Action.create(ScriptParser.leftOperand, ScriptParser.operatorToken.label, ScriptParser.rightOperand));
        }

    }

    /**
     * Appends " (", then the label of each flag token separated by ", ", then ")". For example,
     * two flags labelled P and Q give " (P, Q)". Each flag also ORs its bits into cabValue.
     */
    public static final void parseCabFlags() throws ParseException {
        ScriptParser.consume(116);
        cabValueText.append(" (");
        ScriptParser.parseCabFlag();
        // token is the flag token that parseCabFlag consumed, so its label is the text appended.
        ScriptParser.cabValueText.append(ScriptParser.token.label);

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 67:
                    ScriptParser.consume(67);
                    ScriptParser.parseCabFlag();
                    ScriptParser.cabValueText.append(", " + ScriptParser.token.label);
                    continue;
                default:
                    ScriptParser.expectedAtIndex[84] = ScriptParser.tokensConsumed;
                    // Kind 117 closes the flag list. Any other kind here is an error.
                    ScriptParser.consume(117);
                    ScriptParser.cabValueText.append(")");
                    return;
            }
        }
    }

    /**
     * Stores in operatorToken the token of kind 60, 62, 63, 66, 69 or 70.
     */
    public static final void parseActionOperator() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
                ScriptParser.operatorToken = ScriptParser.consume(60);
                return;
            case 62:
                ScriptParser.operatorToken = ScriptParser.consume(62);
                return;
            case 63:
                ScriptParser.operatorToken = ScriptParser.consume(63);
                return;
            case 66:
                ScriptParser.operatorToken = ScriptParser.consume(66);
                return;
            case 69:
                ScriptParser.operatorToken = ScriptParser.consume(69);
                return;
            case 70:
                ScriptParser.operatorToken = ScriptParser.consume(70);
                return;
            default:
                ScriptParser.expectedAtIndex[85] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * ORs fixed bits into cabValue for each flag kind, and flags combine. For example, kinds 50 and
     * 52 give 0x810000 | 0x8100 = 0x818100.
     */
    public static final void parseCabFlag() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            // For a label whose tenth character is 5, kind 49 adds 0x80000000 | 5 << 24 =
            // 0x85000000.
            case 49:
                ScriptParser.consume(49);
                // the octal digit at position 9 of the token text selects bits 24-26
                ScriptParser.cabValue |= 0x80000000 | Character.digit(ScriptParser.token.label.charAt(9), 8) << 24;
                return;
            case 50:
                ScriptParser.consume(50);
                // Kind 50's bits include kind 51's, and kind 52's include kind 53's, so 0x810000 |
                // 0x800000 stays 0x810000 and kinds 50 and 51 together equal 50 alone.
                ScriptParser.cabValue |= 0x810000;
                return;
            case 51:
                ScriptParser.consume(51);
                ScriptParser.cabValue |= 0x800000;
                return;
            case 52:
                ScriptParser.consume(52);
                ScriptParser.cabValue |= 0x8100;
                return;
            case 53:
                ScriptParser.consume(53);
                ScriptParser.cabValue |= 0x8000;
                return;
            default:
                ScriptParser.expectedAtIndex[86] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Reads kind 116, two range ends separated by kind 67, a third value after another kind 67,
     * then kind 117. It returns a CellTriple when neither end used the kind-63 form, and otherwise
     * a DualRangeCondition with both pairs.
     */
    public static final CellTriple parseRange() throws ParseException {
        ScriptParser.consume(116);
        Expression leftStart = ScriptParser.parseRangeEnd();
        // parseRangeEnd leaves the end value in rightOperand. It is read now because the next call
        // overwrites it.
        Expression leftEnd = ScriptParser.rightOperand;
        ScriptParser.consume(67);
        Expression rightStart = ScriptParser.parseRangeEnd();
        Expression rightEnd = ScriptParser.rightOperand;
        ScriptParser.consume(67);
        Expression panel = ScriptParser.parseValue();
        ScriptParser.consume(117);
        // When parseRangeEnd took no kind 63, start and end are the same object. So 3, 5, 1 gives
        // CellTriple(3, 5, 1), while 3 63 7, 5, 1 gives DualRangeCondition(3, 7, 5, 5, 1).
        return leftStart == leftEnd && rightStart == rightEnd ? new CellTriple(leftStart, rightStart, panel) : new DualRangeCondition(leftStart, leftEnd, rightStart, rightEnd, panel);
    }

    /**
     * Returns the start value and leaves the end value in rightOperand. The end is the start
     * unless kind 63 and a second value follow.
     */
    public static final Expression parseRangeEnd() throws ParseException {
        ScriptParser.leftOperand = ScriptParser.parseValue();
        ScriptParser.rightOperand = ScriptParser.leftOperand;
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 63:
                ScriptParser.consume(63);
                ScriptParser.rightOperand = ScriptParser.parseValue();
                break;
            default:
                ScriptParser.expectedAtIndex[87] = ScriptParser.tokensConsumed;
        }
        return ScriptParser.leftOperand;
    }

    /**
     * Reads kind 72, then any number of references or kind-81 strings, then kind 80. The returned
     * list is argList itself, cleared on each call, so a result must be copied before the next
     * value list is parsed.
     */
    public static final java.util.ArrayList parseValueList() throws ParseException {
        ScriptParser.argList.clear();
        ScriptParser.consume(72);

        while (true) {
            switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                case 60:
                case 81:
                case 83:
                case 84:
                case 85:
                case 107:
                    // Strings are stored as their label text and references as Expressions, so the
                    // list mixes both types.
                    Object item = ScriptParser.parseListItem();
                    argList.add(item);
                    continue;
                default:
                    ScriptParser.expectedAtIndex[88] = ScriptParser.tokensConsumed;
                    ScriptParser.consume(80);
                    return ScriptParser.argList;
            }
        }
    }

    /**
     * Returns an Expression for a reference, or the label String for kind 81.
     */
    public static final Object parseListItem() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
            case 83:
            case 84:
            case 85:
            case 107:
                ScriptParser.scratchValue = ScriptParser.parseDerefable();
                return ScriptParser.scratchValue;
            case 81:
                ScriptParser.consume(81);
                return ScriptParser.token.label;
            default:
                ScriptParser.expectedAtIndex[89] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * scratchValue and indexValue are cleared first. Kind 41 with no following operand passes a
     * null scratchValue to createRandom.
     */
    public static final Expression parseValue() throws ParseException {
        ScriptParser.scratchValue = null;
        ScriptParser.indexValue = null;
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            // Kinds 37 to 40 return built-in values and consume nothing more.
            case 37:
                ScriptParser.consume(37);
                return Expression.getTimeValue();
            case 38:
                ScriptParser.consume(38);
                return Expression.getRealTimeValue();
            case 39:
                ScriptParser.consume(39);
                return Expression.getSessionValue();
            case 40:
                ScriptParser.consume(40);
                return Expression.getLoopsValue();
            case 41:
                ScriptParser.consume(41);
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 87:
                    case 110:
                        // Kind 41 may take a number or a kind-87 name as its argument.
                        ScriptParser.scratchValue = ScriptParser.parseNumberOrName();
                        break;
                    default:
                        ScriptParser.expectedAtIndex[90] = ScriptParser.tokensConsumed;
                }

                return Expression.createRandom(ScriptParser.scratchValue);
            case 60:
            case 83:
            case 84:
            case 85:
            case 87:
            case 107:
            case 110:
                ScriptParser.scratchValue = ScriptParser.parseTarget();
                return ScriptParser.scratchValue;
            case 62:
                ScriptParser.consume(62);
                // Kind 62 yields an address-of expression instead of the referenced value.
                ScriptParser.scratchValue = ScriptParser.parseSymbolRef();
                return ScriptParser.scratchValue;
            case 88:
            case 89:
            case 90:
                ScriptParser.scratchValue = ScriptParser.parseDeviceRef();
                return ScriptParser.scratchValue;
            case 91:
                ScriptParser.scratchValue = ScriptParser.parseCabRef();
                return ScriptParser.scratchValue;
            case 112:
                ScriptParser.consume(112);
                // Kind 112 is a colour given by name. addColorByName returns the variable that is
                // wrapped.
                return Expression.create(ScriptParser.symbolTable.addColorByName(ScriptParser.token.label), false, null);
            case 113:
                ScriptParser.scratchValue = ScriptParser.parseTimeLiteral();
                return ScriptParser.scratchValue;
            default:
                ScriptParser.expectedAtIndex[91] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * The time text names the variable and parseTime gives its value in seconds, so a literal 1:30
     * becomes a variable named "1:30" with value 5400. A malformed literal throws from parseTime.
     */
    public static final Expression parseTimeLiteral() throws ParseException {
        ScriptParser.consume(113);
        return Expression.create(ScriptParser.symbolTable.getOrAddVariable(ScriptParser.token.label, ScriptParser.parseTime(ScriptParser.token.label)), false, null);
    }

    /**
     * Follows kind 62 and builds createAddressOf from one of four forms: kinds 83, 87, 88, 89 and
     * 90 with no index; kind 84 with a required index; kind 85 with an optional dotted element; or
     * kind 91 through parseBracketRef.
     */
    public static final Expression parseSymbolRef() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 83:
            case 87:
            case 88:
            case 89:
            case 90:
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 83:
                        ScriptParser.consume(83);
                        break;
                    case 87:
                        ScriptParser.consume(87);
                        break;
                    case 88:
                        ScriptParser.consume(88);
                        break;
                    case 89:
                        ScriptParser.consume(89);
                        break;
                    case 90:
                        ScriptParser.consume(90);
                        break;
                    default:
                        ScriptParser.expectedAtIndex[92] = ScriptParser.tokensConsumed;
                        ScriptParser.consume(-1);
                        throw new ParseException();
                }

                return Expression.createAddressOf(ScriptParser.symbolTable.find(ScriptParser.token.label), null);
            case 84:
                ScriptParser.consume(84);
                // A local, as the index parse below may set currentSymbolRef to the index symbol.
                Variable target = ScriptParser.symbolTable.find(ScriptParser.token.label);
                ScriptParser.consume(73);
                ScriptParser.indexValue = ScriptParser.parseIndex();
                ScriptParser.consume(74);
                return Expression.createAddressOf(target, ScriptParser.indexValue);
            case 85:
                ScriptParser.nameToken = ScriptParser.consume(85);
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 79:
                        ScriptParser.consume(79);
                        ScriptParser.consume(86);
                        ScriptParser.nameBuffer.setLength(0);
                        ScriptParser.nameBuffer.append(ScriptParser.nameToken.label);
                        ScriptParser.nameBuffer.append(".");
                        ScriptParser.nameBuffer.append(ScriptParser.token.label);
                        ScriptParser.currentSymbolRef = ScriptParser.symbolTable.find(ScriptParser.nameBuffer.toString());
                        if (ScriptParser.currentSymbolRef == null) {
                            ScriptParser.nameBuffer.insert(0, "Element not found: ");
                            TraceOutput.write(ScriptParser.nameBuffer.toString());
                            throw new ParseException(ScriptParser.nameBuffer.toString());
                        }

                        return Expression.createAddressOf(ScriptParser.currentSymbolRef, null);
                    default:
                        ScriptParser.expectedAtIndex[93] = ScriptParser.tokensConsumed;
                        ScriptParser.currentSymbolRef = ScriptParser.symbolTable.find(ScriptParser.nameToken.label);
                        return Expression.createAddressOf(ScriptParser.currentSymbolRef, null);
                }
            case 91:
                ScriptParser.scratchValue = ScriptParser.parseBracketRef();
                return ScriptParser.scratchValue;
            default:
                ScriptParser.expectedAtIndex[94] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Reads kind 91 with an optional index between kinds 73 and 74. indexValue is cleared first,
     * so a reference with no index passes null.
     */
    public static final Expression parseBracketRef() throws ParseException {
        ScriptParser.indexValue = null;
        ScriptParser.consume(91);
        // The symbol is looked up before the index is parsed, because parsing the index moves
        // token on.
        Variable target = ScriptParser.symbolTable.find(ScriptParser.token.label);
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 73:
                ScriptParser.consume(73);
                ScriptParser.indexValue = ScriptParser.parseIndex();
                ScriptParser.consume(74);
                break;
            default:
                ScriptParser.expectedAtIndex[95] = ScriptParser.tokensConsumed;
        }
        return Expression.createAddressOf(target, ScriptParser.indexValue);
    }

    /**
     * Passes references to parseDerefable, and numbers or kind-87 names to parseNumberOrName.
     */
    public static final Expression parseTarget() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
            case 83:
            case 84:
            case 85:
            case 107:
                ScriptParser.scratchValue = ScriptParser.parseDerefable();
                return ScriptParser.scratchValue;
            case 87:
            case 110:
                ScriptParser.scratchValue = ScriptParser.parseNumberOrName();
                return ScriptParser.scratchValue;
            default:
                ScriptParser.expectedAtIndex[96] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Kind 87 looks up a named symbol. Kind 110 wraps a constant with that int value, so 12 gives
     * getOrAddVariable(null, 12).
     */
    public static final Expression parseNumberOrName() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 87:
                ScriptParser.consume(87);
                return Expression.create(ScriptParser.symbolTable.find(ScriptParser.token.label), false, null);
            case 110:
                ScriptParser.consume(110);
                return Expression.create(ScriptParser.symbolTable.getOrAddVariable(null, Integer.parseInt(ScriptParser.token.label)), false, null);
            default:
                ScriptParser.expectedAtIndex[97] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * A leading kind 60 sets deref for parseRef.
     */
    public static final Expression parseDerefable() throws ParseException {
        boolean deref = false;
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 60:
                ScriptParser.consume(60);
                deref = true;
                break;
            default:
                ScriptParser.expectedAtIndex[98] = ScriptParser.tokensConsumed;
        }
        ScriptParser.scratchValue = ScriptParser.parseRef(deref);
        return ScriptParser.scratchValue;
    }

    /**
     * Kinds 83 and 107, when followed by kinds 79 and 86, give a binary expression of symbol and
     * element. Kind 84 requires an index between kinds 73 and 74. Kind 85 requires kinds 79 and
     * 86, and the dotted element must exist. deref is used only by the non-binary forms.
     */
    public static final Expression parseRef(boolean deref) throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 83:
            case 107:
                ScriptParser.currentSymbolRef = ScriptParser.parseSymbolOrDeclare();
                switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
                    case 79:
                        ScriptParser.consume(79);
                        ScriptParser.consume(86);
                        // The element is found by its own label, not by a dotted name as with kind
                        // 85.
                        return Expression.createPointerElement(ScriptParser.currentSymbolRef, ScriptParser.symbolTable.find(ScriptParser.token.label));
                    default:
                        ScriptParser.expectedAtIndex[99] = ScriptParser.tokensConsumed;
                        return Expression.create(ScriptParser.currentSymbolRef, deref, null);
                }
            case 84:
                ScriptParser.consume(84);
                // target is a local because parsing the index overwrites the shared fields.
                Variable target = ScriptParser.symbolTable.find(ScriptParser.token.label);
                ScriptParser.consume(73);
                ScriptParser.indexValue = ScriptParser.parseIndex();
                ScriptParser.consume(74);
                return Expression.create(target, deref, ScriptParser.indexValue);
            case 85:
                ScriptParser.nameToken = ScriptParser.consume(85);
                ScriptParser.consume(79);
                ScriptParser.consume(86);
                ScriptParser.nameBuffer.setLength(0);
                ScriptParser.nameBuffer.append(ScriptParser.nameToken.label);
                ScriptParser.nameBuffer.append(".");
                ScriptParser.nameBuffer.append(ScriptParser.token.label);
                // Builds the dotted lookup name, so s and f give "s.f".
                Variable element = ScriptParser.symbolTable.find(ScriptParser.nameBuffer.toString());
                if (element == null) {
                    ScriptParser.nameBuffer.insert(0, "Element not found: ");
                    TraceOutput.write(ScriptParser.nameBuffer.toString());
                    throw new ParseException(ScriptParser.nameBuffer.toString());
                }

                return Expression.create(element, deref, null);
            default:
                ScriptParser.expectedAtIndex[100] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Reads kind 88, 89 or 90 with an optional index. It is used where a value is read.
     */
    public static final Expression parseDeviceRef() throws ParseException {
        ScriptParser.indexValue = null;
        // target is a local because parsing the index may change the shared fields.
        Variable target = ScriptParser.parseDeviceSymbol();
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 73:
                ScriptParser.consume(73);
                ScriptParser.indexValue = ScriptParser.parseIndex();
                ScriptParser.consume(74);
                break;
            default:
                ScriptParser.expectedAtIndex[101] = ScriptParser.tokensConsumed;
        }
        return Expression.create(target, false, ScriptParser.indexValue);
    }

    public static final Variable parseDeviceSymbol() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 88:
                ScriptParser.consume(88);
                break;
            case 89:
                ScriptParser.consume(89);
                break;
            case 90:
                ScriptParser.consume(90);
                break;
            default:
                ScriptParser.expectedAtIndex[102] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

        return ScriptParser.symbolTable.find(ScriptParser.token.label);
    }

    /**
     * Works like parseDeviceRef but rejects kind 89. parseAction uses it for assignment targets.
     */
    public static final Expression parseOutputRef() throws ParseException {
        ScriptParser.indexValue = null;
        Variable target = ScriptParser.parseOutputSymbol();
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 73:
                ScriptParser.consume(73);
                ScriptParser.indexValue = ScriptParser.parseIndex();
                ScriptParser.consume(74);
                break;
            default:
                ScriptParser.expectedAtIndex[103] = ScriptParser.tokensConsumed;
        }
        return Expression.create(target, false, ScriptParser.indexValue);
    }

    public static final Variable parseOutputSymbol() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 88:
                ScriptParser.consume(88);
                break;
            case 90:
                ScriptParser.consume(90);
                break;
            default:
                ScriptParser.expectedAtIndex[104] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }

        return ScriptParser.symbolTable.find(ScriptParser.token.label);
    }

    /**
     * Kind 83 resolves a known symbol. Kind 107 is an undeclared name: it counts an error that
     * gives the line where the current token begins, adds the name with type 3 and returns the new
     * symbol so parsing continues.
     */
    public static final Variable parseSymbolOrDeclare() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 83:
                ScriptParser.consume(83);
                return ScriptParser.symbolTable.find(ScriptParser.token.label);
            case 107:
                ScriptParser.consume(107);
                ScriptParser.reportError("Symbol " + ScriptParser.token.label + " undefined on line " + AsciiCharStream.getBeginLine());
                ScriptParser.symbolTable.addSymbol(ScriptParser.token.label, (byte) 3);
                return ScriptParser.symbolTable.find(ScriptParser.token.label);
            default:
                ScriptParser.expectedAtIndex[105] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * parseValue clears indexValue on entry, so it is set again here to the index just parsed.
     * Callers read it right after kind 74.
     */
    public static final Expression parseIndex() throws ParseException {
        ScriptParser.indexValue = ScriptParser.parseValue();
        return ScriptParser.indexValue;
    }

    /**
     * Reads the index for a cab reference: a kind-83 symbol, a dotted kind-85 element, or a
     * kind-110 constant.
     */
    public static final Variable parseElementRef() throws ParseException {
        switch ((ScriptParser.lookahead == -1) ? ScriptParser.readLookahead() : ScriptParser.lookahead) {
            case 83:
                ScriptParser.consume(83);
                return ScriptParser.symbolTable.find(ScriptParser.token.label);
            case 85:
                ScriptParser.nameToken = ScriptParser.consume(85);
                ScriptParser.consume(79);
                ScriptParser.consume(86);
                // The dotted name is built directly from the two labels, as in s.f.
                return ScriptParser.symbolTable.find(ScriptParser.nameToken.label + "." + ScriptParser.token.label);
            case 110:
                ScriptParser.consume(110);
                return ScriptParser.symbolTable.getOrAddVariable(null, Integer.parseInt(ScriptParser.token.label));
            default:
                ScriptParser.expectedAtIndex[106] = ScriptParser.tokensConsumed;
                ScriptParser.consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Set by the constructor, so the parser can be constructed only once per run.
     */
    private static boolean initialized = false;
    /**
     * Token manager over charStream. compileFile gives it the symbol table.
     */
    public static TokenManager tokenSource;
    public static AsciiCharStream charStream;
    /**
     * The last consumed token. Tokens form a chain through next, which also holds a token that has
     * been peeked but not yet consumed.
     */
    public static Token token;
    /**
     * Holds token.next during readLookahead.
     */
    public static Token tempToken;
    /**
     * Kind of token.next once it has been peeked, or -1 when it must be read again.
     */
    private static int lookahead;
    /**
     * Number of tokens matched so far. Choice points and generateParseError compare against it.
     */
    private static int tokensConsumed;
    /**
     * One slot per choice point, holding tokensConsumed when that point was last reached, or -1
     * before then.
     */
    private static final int[] expectedAtIndex = new int[107];
    /**
     * For each choice point, bit j of expectedMasks1 marks kind j. expectedMasks2, 3 and 4 cover
     * kinds 32 + j, 64 + j and 96 + j in the same way.
     */
    private static final int[] expectedMasks1 = {0, 4080, 0, 16384, 0, 16384, 0, 16384, 0, 16384, 0, 16384, 0, 4080, 0, 0, 0, 0, 0,
            0, 0, 8421376, 0, 0, 8421376, 0, 16777216, 0, 0, 0, 8421376, 0, 0, 0, 0, 8388608, 8388608, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 524288, 0, 0, 0, 0, 0, 0, -570097664, 0, 0, 0, 0, 2097152, 1048576, -570097664, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 134348800, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};
    private static final int[] expectedMasks2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            268435456, 268435456, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 29425664, 29425664, 12582912, 29360128,
            0, 67108864, 33554432, 134217728, 1342181344, 134217728, 536870912, 1342181344, 0, 268439715, 1342178272, 0,
            0, 16, 0, 0, 268439715, 268435456, 0, 12, 268435456, 12, 16, 0, 0, 536870912, -805306368, 0, -805306368, 0,
            -1879048192, -805305376, 536870912, Integer.MIN_VALUE, Integer.MIN_VALUE, -805306368, 0, -805306368,
            4063232, Integer.MIN_VALUE, 268435456, 268435456, 0, 1342178272, 0, 0, 0, 0, 268435456, 0, 268435456, 0, 0,
            0, 0, 0, 0, 0, 0};
    private static final int[] expectedMasks3 = {16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 16, 24, 16, 0, 0, 0, 0, 0,
            512, 0, 16, 0, 224, 224, 512, 0, 24, 4194304, 24, 16, 256, 256, 16, 0, 8192, 8192, 0, 16, 24, 0, 0, 0, 0,
            16, 0, 0, 24, 532152320, 24, 1, 532152320, 16, 221773824, 263716864, 0, 512, 0, 0, 0, 221773824, 3670016,
            512, 0, 0, 0, 0, 512, 32768, 2, 100, 0, 100, 0, 137887844, 263716964, 2, 100, 68, 100, 8, 100, 0, 0,
            3801088, 3801088, 8388608, 263716864, 126353408, 32768, 263716864, 512, 12058624, 8388608, 0, 32768,
            3670016, 512, 117440512, 512, 83886080, 524288, 2621440};
    private static final int[] expectedMasks4 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 32, 64, 2048, 2048, 0,
            2048, 0, 0, 0, 0, 0, 2048, 0, 2048, 0, 0, 0, 0, 0, 2048, 0, 0, 81920, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 215040,
            0, 0, 215040, 0, 2048, 247808, 1048576, 0, 0, 0, 0, 2048, 1050624, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1048576, 0,
            1048576, 1067008, 215040, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 2048, 16384, 215040, 0, 0, 0, 0, 18432, 16384, 0, 0,
            2048, 0, 0, 0, 0, 2048, 16384};

    public ScriptParser(InputStream stream) {
        if (initialized) {
            System.out.println("ERROR: Second call to constructor of static parser.  You must");
            System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
            System.out.println("       during parser generation.");
            throw new Error();
        } else {
            initialized = true;
            charStream = new AsciiCharStream(stream, 1, 1);
            tokenSource = new TokenManager(charStream);
            token = new Token();
            lookahead = -1;
            tokensConsumed = 0;

            int i;
            // Every slot starts at -1, which tokensConsumed never equals, so no choice point
            // counts until it is reached.
            for (i = 0; i < 107; ++i) {
                expectedAtIndex[i] = -1;
            }

        }
    }

    /**
     * Moves to the next token, fetching it if it was not already peeked, and returns it if its
     * kind matches. On a mismatch, token is set back to the previous token, so the rejected token
     * stays linked as the next one and is peeked again; the wanted kind goes into the error.
     */
    private static final Token consume(int kind) throws ParseException {
        Token token;
        if ((token = ScriptParser.token).next != null) {
            ScriptParser.token = ScriptParser.token.next;
        } else {
            ScriptParser.token = ScriptParser.token.next = TokenManager.getNextToken();
        }

        // Any move invalidates the cached lookahead.
        ScriptParser.lookahead = -1;
        if (ScriptParser.token.kind == kind) {
            // Only matched tokens are counted, so choice points recorded before a failed consume
            // still equal tokensConsumed.
            ++tokensConsumed;
            return ScriptParser.token;
        } else {
            ScriptParser.token = token;
            ScriptParser.expectedKind = kind;
            throw generateParseError();
        }
    }

    /**
     * Moves one token forward whatever its kind and counts it. recover uses it to skip input.
     */
    public static final Token nextToken() {
        if (token.next != null) {
            token = token.next;
        } else {
            token = token.next = TokenManager.getNextToken();
        }

        lookahead = -1;
        ++tokensConsumed;
        return token;
    }

    /**
     * Peeks at token.next without consuming it, fetching and linking the token on first use, and
     * caches its kind in lookahead.
     */
    private static final int readLookahead() {
        if ((tempToken = token.next) == null) {
            lookahead = (token.next = TokenManager.getNextToken()).kind;
        } else {
            lookahead = tempToken.kind;
        }

        return lookahead;
    }

    /**
     * Reused list of expected kinds for the latest error, holding one single-element array per
     * kind.
     */
    private static Vector expansions = new Vector();
    private static int[] singleExpansion;
    /**
     * The kind a failed consume wanted, or -1. generateParseError uses it and then resets it.
     */
    private static int expectedKind = -1;

    /**
     * Builds the set of expected kinds from the kind consume wanted plus the kinds of every choice
     * point recorded at the current tokensConsumed. For example, bit 3 set in expectedMasks2 for
     * such a slot adds kind 35. Each kind becomes a one-element array passed to ParseException.
     */
    public static final ParseException generateParseError() {
        expansions.removeAllElements();
        boolean[] tokenSet = new boolean[118];

        int i;
        for (i = 0; i < 118; ++i) {
            tokenSet[i] = false;
        }

        if (ScriptParser.expectedKind >= 0) {
            tokenSet[ScriptParser.expectedKind] = true;
            ScriptParser.expectedKind = -1;
        }

        for (i = 0; i < 107; ++i) {
            // An equal count means this choice point was passed at the position where the error
            // happened, with no token matched since.
            if (ScriptParser.expectedAtIndex[i] == tokensConsumed) {
                for (int j = 0; j < 32; ++j) {
                    // Bit j of the four masks maps to kinds j, 32 + j, 64 + j and 96 + j.
                    if ((ScriptParser.expectedMasks1[i] & 1 << j) != 0) {
                        tokenSet[j] = true;
                    }

                    if ((ScriptParser.expectedMasks2[i] & 1 << j) != 0) {
                        tokenSet[32 + j] = true;
                    }

                    if ((ScriptParser.expectedMasks3[i] & 1 << j) != 0) {
                        tokenSet[64 + j] = true;
                    }

                    if ((expectedMasks4[i] & 1 << j) != 0) {
                        tokenSet[96 + j] = true;
                    }
                }
            }
        }

        for (i = 0; i < 118; ++i) {
            if (tokenSet[i]) {
                singleExpansion = new int[1];
                singleExpansion[0] = i;
                expansions.addElement(singleExpansion);
            }
        }

        int[][] ragged = new int[expansions.size()][];

        for (i = 0; i < expansions.size(); ++i) {
            ragged[i] = (int[]) expansions.elementAt(i);
        }

        // token is the last matched token, because consume restored it. ParseException receives it
        // together with the expected kinds and tokenImage.
        return new ParseException(ScriptParser.token, ragged, tokenImage);
    }
}
