package com.torrazo.systemconsole.dwarf;

/**
 * Receives the rows of a line number program as it runs.
 */
public interface ILineNumberFactory {

    public void addRow(IRegisters columns);

    /**
     * The line number state machine registers when a row is emitted.
     */
    public interface IRegisters {

        public long getAddress();

        public int getLine();

        public int getColumn();

        public String getFilename();

        public String getDirectoryPath();

        public boolean isEndSequence();
    }
}
