package com.zentatro.audio2;

import java.util.ArrayList;

/**
 * Control flags and source links parsed from one unit or terminal descriptor; id stays -1 until
 * setId.
 */
public final class UnitDescriptor {
    public boolean hasStatus = false;
    public boolean hasMute = false;
    public boolean hasVolume = false;
    public boolean hasAutoGain = false;
    public boolean hasBass = false;
    public boolean hasMid = false;
    public boolean hasTreble = false;
    public boolean hasGraphicEq = false;
    public boolean hasAgc = false;
    public boolean hasDelay = false;
    public TerminalType terminalType = null;
    public ArrayList sourceIds = null;
    private UnitType type;
    private int index;
    private int id = -1;
    private int sourceId = 0;

    public UnitDescriptor(UnitType type, int index) {
        this.type = type;
        this.index = index;
    }

    public final int getId() {
        return this.id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Only feature units, input and output terminals and selector units are parsed, and other
     * types keep their defaults.
     */
    public final void parse(Descriptor description) {
        int controls;
        if (this.type.getCode() == UnitType.FeatureUnit.getCode()) {
            // Each control byte sets flags from bits 0, 1 and 6; bytes 7 and 8 are read only when
            // length byte 0 reaches 8 or 9.
            controls = description.getByte(6);
            this.hasMute = 1 == (controls & 1);
            this.hasVolume = 2 == (controls & 2);
            this.hasAutoGain = 64 == (controls & 64);
            if (description.getByte(0) >= 8) {
                controls = description.getByte(7);
                this.hasBass = 1 == (controls & 1);
                this.hasMid = 2 == (controls & 2);
                this.hasTreble = 64 == (controls & 64);
                if (description.getByte(0) >= 9) {
                    controls = description.getByte(8);
                    this.hasGraphicEq = 1 == (controls & 1);
                    this.hasAgc = 2 == (controls & 2);
                    this.hasDelay = 64 == (controls & 64);
                }
            }
        } else {
            if (this.type.getCode() == UnitType.InputTerminal.getCode() || this.type.getCode() == UnitType.OutputTerminal.getCode()) {
                // Byte 6 is the associated terminal for both terminal kinds; the source id of an
                // output terminal is set through setId from its UnitType offset.
                this.sourceId = description.getByte(6);
                if (this.type.getCode() == UnitType.InputTerminal.getCode()) {
                    // The terminal type is the little-endian word at bytes 4 and 5, and unknown
                    // values become UNKNOWN.
                    this.terminalType = TerminalType.fromCode(description.getWordAt4());
                }
            }

            if (this.type.getCode() == UnitType.SelectorUnit.getCode()) {
                // sourceIds stays null for every other unit type.
                this.sourceIds = new ArrayList();

                // Byte 4 is the input count and the ids follow from byte 5, so a count of 2 reads
                // bytes 5 and 6.
                int count = description.getByte(4);
                for (int i = 0; i < count; i++) {
                    this.sourceIds.add(description.getByte(i + 5));
                }
            }

        }
    }

    public final UnitType getType() {
        return this.type;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getTerminalSourceId() {
        return this.sourceId;
    }
}
