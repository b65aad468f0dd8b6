package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * readState is expected to read fields in the order writeState wrote them.
 */
public interface Streamable {

    /**
     * Zapis stanu biezacego elementu do podanego potoku danych.
     */
    void writeState(DataOutputStream target) throws IOException;

    /**
     * Odczyt stanu elementu ze zrodla danych.
     */
    void readState(DataInputStream source) throws IOException;
    
    byte getSaveId();

}
