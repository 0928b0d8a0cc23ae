/*
 * Declares a lookup that returns a raw EnumSet for a name, given an Android context.
 */
package file.access;

import android.content.Context;

import java.util.EnumSet;

public interface AccessModeProvider {
    EnumSet getAccessModes(Context context, String name);
}
