/*
 * Decodes one unit or terminal descriptor according to its UnitType. Feature units yield control
 * flags, input and output terminals an associated terminal, input terminals also a terminal type,
 * and selector units a list of source ids.
 */
package com.zentatro.audio2;

import java.util.ArrayList;

/**
 * Control flags and source links parsed from one unit or terminal descriptor; sourceId stays -1
 * until setSourceId.
 */
public final class UnitDescriptor {
    /**
     * The has* flags are set only by parse for feature units and otherwise stay false.
     */
    public boolean hasStatus = false;
    public boolean hasMute = false;
    public boolean hasVolume = false;
    public boolean hasAutoGain = false;
    public boolean hasMuteChannel1 = false;
    public boolean hasVolumeChannel1 = false;
    public boolean hasAutoGainChannel1 = false;
    public boolean hasMuteChannel2 = false;
    public boolean hasVolumeChannel2 = false;
    public boolean hasAutoGainChannel2 = false;
    /**
     * Set only for input terminals.
     */
    public TerminalType terminalType = null;
    /**
     * Non-null only after parse of a selector unit; holds Integer ids.
     */
    public ArrayList sourceIds = null;
    private UnitType type;
    private int unitId;
    private int sourceId = -1;
    /**
     * Stays 0 unless parse runs on a terminal.
     */
    private int associatedTerminal = 0;

    public UnitDescriptor(UnitType type, int unitId) {
        this.type = type;
        this.unitId = unitId;
    }

    public final int getSourceId() {
        return this.sourceId;
    }

    public final void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public final void parse(Descriptor description) {
        int controls;
        // A null type makes parse throw NullPointerException here.
        if (this.type.getCode() == UnitType.FeatureUnit.getCode()) {
            // Byte 6 is a control bitmap with bit 0 for mute, bit 1 for volume and bit 6 for auto
            // gain, so 0x43 sets all three.
            controls = description.getByte(6);
            this.hasMute = 1 == (controls & 1);
            this.hasVolume = 2 == (controls & 2);
            this.hasAutoGain = 64 == (controls & 64);
            // Byte 0 is the length: channel 1 flags need at least 8 bytes and channel 2 at least
            // 9, and shorter descriptors leave those flags unchanged.
            if (description.getByte(0) >= 8) {
                controls = description.getByte(7);
                this.hasMuteChannel1 = 1 == (controls & 1);
                this.hasVolumeChannel1 = 2 == (controls & 2);
                this.hasAutoGainChannel1 = 64 == (controls & 64);
                if (description.getByte(0) >= 9) {
                    controls = description.getByte(8);
                    this.hasMuteChannel2 = 1 == (controls & 1);
                    this.hasVolumeChannel2 = 2 == (controls & 2);
                    this.hasAutoGainChannel2 = 64 == (controls & 64);
                }
            }
        } else {
            if (this.type.getCode() == UnitType.InputTerminal.getCode() || this.type.getCode() == UnitType.OutputTerminal.getCode()) {
                // Byte 6 is the associated terminal for both terminal kinds; the source id of an
                // output terminal is set through setSourceId from its UnitType offset.
                this.associatedTerminal = description.getByte(6);
                if (this.type.getCode() == UnitType.InputTerminal.getCode()) {
                    // Bytes 4 and 5, low first, give the code; unknown codes become UNKNOWN.
                    this.terminalType = TerminalType.fromCode(description.getWordAt4());
                }
            }

            if (this.type.getCode() == UnitType.SelectorUnit.getCode()) {
                this.sourceIds = new ArrayList();

                // Byte 4 counts the sources, whose ids follow from byte 5, so a count of 2 reads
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

    public final int getUnitId() {
        return this.unitId;
    }

    public final int getAssociatedTerminal() {
        return this.associatedTerminal;
    }
}
