// Stand-in for Brigadier (small working replacement): only what Allay Folks calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The reader's and dispatcher's own errors. */
public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }
    private static DynamicCommandExceptionType dynamic(String m) { return new DynamicCommandExceptionType(v -> new LiteralMessage(String.format(m, v))); }

    private final SimpleCommandExceptionType expectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType invalidInt = dynamic("Invalid integer '%s'");
    private final SimpleCommandExceptionType expectedLong = simple("Expected long");
    private final DynamicCommandExceptionType invalidLong = dynamic("Invalid long '%s'");
    private final SimpleCommandExceptionType expectedDouble = simple("Expected double");
    private final DynamicCommandExceptionType invalidDouble = dynamic("Invalid double '%s'");
    private final SimpleCommandExceptionType expectedBool = simple("Expected bool");
    private final DynamicCommandExceptionType invalidBool = dynamic("Invalid bool, expected true or false but found '%s'");
    private final SimpleCommandExceptionType expectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType expectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType invalidEscape = dynamic("Invalid escape sequence '%s' in quoted string");
    private final DynamicCommandExceptionType expectedSymbol = dynamic("Expected '%s'");
    /**
     * One shared one-argument type serves both integerTooLow and doubleTooLow, and likewise
     * tooHigh for both highs. Brigadier has a separate two-argument type for each, whose message
     * names both the limit and the value found.
     */
    private final DynamicCommandExceptionType tooLow = dynamic("Value must not be less than %s");
    private final DynamicCommandExceptionType tooHigh = dynamic("Value must not be more than %s");
    private final SimpleCommandExceptionType unknownCommand = simple("Unknown or incomplete command, see below for error");
    private final SimpleCommandExceptionType unknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType expectedSeparator = simple("Expected whitespace to end one argument, but found trailing data");

    public SimpleCommandExceptionType readerExpectedInt() { return expectedInt; }
    public DynamicCommandExceptionType readerInvalidInt() { return invalidInt; }
    public SimpleCommandExceptionType readerExpectedLong() { return expectedLong; }
    public DynamicCommandExceptionType readerInvalidLong() { return invalidLong; }
    public SimpleCommandExceptionType readerExpectedDouble() { return expectedDouble; }
    public DynamicCommandExceptionType readerInvalidDouble() { return invalidDouble; }
    public SimpleCommandExceptionType readerExpectedBool() { return expectedBool; }
    public DynamicCommandExceptionType readerInvalidBool() { return invalidBool; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return expectedStartOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return expectedEndOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return invalidEscape; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return expectedSymbol; }
    public DynamicCommandExceptionType integerTooLow() { return tooLow; }
    public DynamicCommandExceptionType integerTooHigh() { return tooHigh; }
    public DynamicCommandExceptionType doubleTooLow() { return tooLow; }
    public DynamicCommandExceptionType doubleTooHigh() { return tooHigh; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return unknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return unknownArgument; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return expectedSeparator; }
}
