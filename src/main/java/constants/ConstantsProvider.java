/*
 * Declares one method that returns a raw map of constants.
 */
package constants;

import java.util.Map;

public interface ConstantsProvider {
    Map getConstants();
}
