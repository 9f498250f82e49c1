// Stand-in for the component runtime's refused action, with a code and format values.
package org.jminim;

public class RuntimeActionException extends RuntimeErrorException {
    private final int code;
    private final String[] formatValues;

    public RuntimeActionException(int code, String message, String... formatValues) {
        super(message);
        this.code = code;
        this.formatValues = formatValues;
    }

    public int getCode() {
        return code;
    }

    public String getFormatValue(int index) {
        return formatValues[index];
    }
}
