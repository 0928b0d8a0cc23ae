/*
 * Three enum constants plus a Kotlin EnumEntries list built from values().
 */
package number.format;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum DecimalPosition {
    BEGINNING,
    MIDDLE,
    AFTER_DOT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());


}
