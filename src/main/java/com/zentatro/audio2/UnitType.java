/*
 * Unit and terminal subtype codes, each paired with a size value returned by getSize.
 */
package com.zentatro.audio2;

import android.util.Log;

public enum UnitType {
    FeatureUnit(6, 4),
    MixerUnit(4, 5),
    OutputTerminal(3, 7),
    InputTerminal(2, 0),
    SelectorUnit(5, 5),
    ProcessingUnit(7, 7),
    ExtensionUnit(8, 7);

    private int code;
    private int size;

    UnitType(int code, int size) {
        this.code = code;
        this.size = size;
    }

    /**
     * Linear search that logs at error level on every lookup and returns null for an unlisted code
     * such as 1.
     */
    public static UnitType fromCode(int code) {
        for (UnitType unit : values()) {
            if (code == unit.code) {
                Log.e("UnitType", "Found Unit: " + code);
                return unit;
            }
        }

        Log.e("UnitType", "Unit type not found Unit: " + code);
        return null;
    }

    public final int getCode() {
        return this.code;
    }

    public final int getSize() {
        return this.size;
    }
}
