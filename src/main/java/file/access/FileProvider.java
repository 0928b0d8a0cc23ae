/*
 * Declares a single accessor that supplies a java.io.File.
 */
package file.access;

import java.io.File;

public interface FileProvider {
    public File getFile();
}
