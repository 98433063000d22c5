/*
 * Describes a change set that takes a keychain from startVersionNo to endVersionNo as an ordered
 * array of add or delete operations, each carrying its encoded bytes. BASE is the empty revision
 * at version 0.
 */
package com.solmenia.cipherdocs.keychain;

import java.util.Arrays;

public class Revision
{

    public static final int OP_ADD = 1;
    public static final int OP_DELETE = 2;

    public static final Revision BASE = new Revision(0, 0, new Operation[0]);

    /**
     * toString prints the type number and the data bytes, so type 1 with data {5, 6} gives {t:1,
     * d:[5, 6]}.
     */
    public static class Operation
    {

        private int type;
        private byte[] data;

        public Operation(int type, byte[] data)
        {
            this.type = type;
            this.data = data;
        }

        public int getType()
        {
            return type;
        }

        public byte[] getEncoded()
        {
            return data;
        }

        @Override
        public String toString()
        {
            return new StringBuilder("{t:").append(type).append(", d:").append(Arrays.toString(data)).append("}").toString();
        }

    }


    private Operation[] operations;

    private long startVersionNo;
    private long endVersionNo;

    public Revision(long startVersion, long endVersion, Operation[] operations) {
        this.startVersionNo = startVersion;
        this.endVersionNo = endVersion;
        this.operations = operations;
    }

    public long getStartVersionNo()
    {
        return startVersionNo;
    }

    public long getEndVersionNo()
    {
        return endVersionNo;
    }

    public Operation[] getOperations()
    {
        // Returns the stored array itself, so any change a caller makes to it shows up in this
        // revision.
        return operations;
    }

    @Override
    public String toString()
    {
        // Prints only the operations, not the start and end version numbers.
        return Arrays.toString(operations);
    }

}
