/*
 * Stand-in for the patched ical4j ParserException the app was written against: ical4j 1.0.7's class
 * has no getMsg() or getLastLines(). It shadows the jar's class and keeps its constructors and
 * getLineNo(), which the jar's parser calls. CalendarBuilder in this folder fills the last lines.
 */
package net.fortuna.ical4j.data;

public class ParserException extends Exception {

    private static final long serialVersionUID = 6116644246112002214L;

    private final int lineNo;
    private final String msg;
    private String lastLines;

    public ParserException(int lineNo) {
        this.lineNo = lineNo;
        this.msg = null;
    }

    public ParserException(String message, int lineNo) {
        super("Error at line " + lineNo + ":" + message);
        this.lineNo = lineNo;
        this.msg = message;
    }

    public ParserException(String message, int lineNo, Throwable cause) {
        super("Error at line " + lineNo + ":" + message, cause);
        this.lineNo = lineNo;
        this.msg = message;
    }

    public final int getLineNo() {
        return lineNo;
    }

    /**
     * @return the message without the line number.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @return the last lines read before the error, HTML-escaped and joined by "<br>", or null.
     */
    public String getLastLines() {
        return lastLines;
    }

    void setLastLines(String lastLines) {
        this.lastLines = lastLines;
    }
}
