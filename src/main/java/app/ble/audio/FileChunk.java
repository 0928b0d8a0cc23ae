/*
 * Mutable record of one device recording. The getters expose id as the session id and size as the
 * file size, and toString prints all four fields.
 */
package app.ble.audio;

/**
 * One recording on the device as a file list reports it: its id (the recording session), size in
 * bytes, scene and CRC.
 */
public class FileChunk {
    public int id;
    public int size;
    public int scene;
    public short crc;

    public int getSessionId() {
        return id;
    }

    public int getFileSize() {
        return size;
    }

    @Override
    public String toString() {
        return "FileChunk{id=" + id + ", size=" + size + ", scene=" + scene + ", crc=" + crc + '}';
    }
}
