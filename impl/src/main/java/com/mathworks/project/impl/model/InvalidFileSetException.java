/*
 * Carries, along with the message, the key of the file set whose configuration XML was rejected
 * and the reader over that XML, so a handler can report both.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;

/*
* An exception flagging bad configuration XML for a file set.
*/
public final class InvalidFileSetException extends Exception {
    private final String fSetKey;
    private final XmlReader fReader;
    
    public InvalidFileSetException(String setKey, String message, XmlReader reader) {
        super(message);
        fSetKey = setKey;
        fReader = reader;
    }
    
    public XmlReader getReader() {
        return fReader;
    }
    
    public String getSetKey() {
        return fSetKey;
    }
}
