/*
 * The two unit choices CompassFragment toggles and saves through RouteManager.
 */
package com.quanolia.compass.units;

public enum UnitSystem {
    METRIC,
    IMPERIAL,
}
