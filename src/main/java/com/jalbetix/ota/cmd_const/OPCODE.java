package com.jalbetix.ota.cmd_const;

/**
 * File System Table Opcodes
 * <para>The EACH value must be unique</para>
 */
public enum OPCODE
{
    /**
     * App Firmware Version
     */
    Image_version(0),
    /**
     * App Firmware optional data
     */
    Customer_Defined_Version(1),
    /**
     * Data length
     */
    CRC16_Length(2);

    /**
     * The numeric opcode, fixed when each constant is declared.
     */
    private final int _value;

    OPCODE(int value)
    {
        _value = value;
    }

    /**
     * Returns the opcode number, not ordinal(); code that persists an opcode should use this.
     */
    public int getValue()
    {
        return _value;
    }
}
