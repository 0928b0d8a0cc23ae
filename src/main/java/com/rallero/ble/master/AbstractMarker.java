/*
 * Declares an empty abstract type that carries no state or behavior.
 */
package com.rallero.ble.master;

public abstract class AbstractMarker {
}
