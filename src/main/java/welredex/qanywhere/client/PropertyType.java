/*
 * Short codes that name which of eight value types a message property was set as; getPropertyType
 * reports the set type even where the value converts to others.
 */
package welredex.qanywhere.client;

/**
 * Values returned by QAMessage.getPropertyType.
 */
public interface PropertyType {
    public final static short BOOLEAN = 0;
    public final static short BYTE = 1;
    public final static short SHORT = 2;
    public final static short INT = 3;
    public final static short LONG = 4;
    public final static short FLOAT = 5;
    public final static short DOUBLE = 6;
    public final static short STRING = 7;
};
