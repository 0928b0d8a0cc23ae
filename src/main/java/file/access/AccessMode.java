/*
 * Lists two access kinds as enum constants, READ and WRITE.
 */
package file.access;

public enum AccessMode {
    READ, WRITE;

}
