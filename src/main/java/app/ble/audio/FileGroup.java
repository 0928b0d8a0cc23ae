/*
 * Holds one page of a paged file list. Equality and hash code use only the announced total and
 * page index, never the chunk list. A page resent with the same numbers therefore matches in a set
 * or map even if its files differ.
 */
package app.ble.audio;

import java.util.List;
import java.util.Objects;

/**
 * One page of a file list: the total the device announces, the page index and its files. Two
 * pages are equal when both numbers match, so a repeated page is recognised and dropped.
 */
public class FileGroup {
    public int chunkCount;
    public int index;
    public List<FileChunk> chunks;

    public List<FileChunk> getFiles() {
        return chunks;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileGroup)) {
            return false;
        }
        FileGroup other = (FileGroup) o;
        return chunkCount == other.chunkCount && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(chunkCount, index);
    }

    @Override
    public String toString() {
        return "FileGroup{chunkCount=" + chunkCount + ", index=" + index + ", chunks=" + chunks + '}';
    }
}
