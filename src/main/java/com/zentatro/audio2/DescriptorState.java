package com.zentatro.audio2;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Collects parse results for one device, while the static allDescriptors and selectorUnit are shared
 * by every instance.
 */
public class DescriptorState {
    public static UnitDescriptor selectorUnit = null;

    public static ArrayList allDescriptors = new ArrayList();
    protected SparseArray formatsByInterface;
    protected ArrayList outputUnits;
    protected ArrayList units;
    protected int outSampleRate;
    protected int outChannels;
    protected int sampleRate;
    protected int inChannels;
    protected SyncType inSyncType;
    protected SyncType outSyncType;
    protected StreamFormat outFormat;
    protected StreamFormat inFormat;
    public int selectorValue;
    private ArrayList hidInterfaces;
    private int controlInterface;
    private int configIndex;
    private int inMaxPacketSize;
    private int outMaxPacketSize;
    private int inInterface;
    private int inAlternateSetting;
    private int inEndpoint;
    private int inputUnitId;
    private int outInterface;
    private int outAlternateSetting;
    private int outEndpoint;
    private UnitDescriptor inputUnit;
    private int lastOutputUnitId;

    /**
     * Instantiates a new Descriptor state.
     */
    public DescriptorState() {
        // Until parsing overwrites them, the rate is 44100 and channels 1, both max packet sizes
        // are 100, most ids start at -1, and config index, selector value and alternates start at 1.
        this.hidInterfaces = new ArrayList();
        this.controlInterface = -1;
        this.configIndex = 1;
        this.formatsByInterface = new SparseArray();
        this.inInterface = -1;
        this.inAlternateSetting = 1;
        this.inEndpoint = -1;
        this.inputUnitId = -1;
        this.sampleRate = 44100;
        this.inChannels = 1;
        this.inFormat = null;
        this.inputUnit = null;
        this.units = new ArrayList();
        this.selectorValue = 1;
        this.outInterface = -1;
        this.outAlternateSetting = 1;
        this.outEndpoint = -1;
        this.lastOutputUnitId = -1;
        this.outSampleRate = 44100;
        this.outChannels = 1;
        this.outFormat = null;
        this.outputUnits = new ArrayList();
        this.inSyncType = SyncType.None;
        this.outSyncType = SyncType.None;
        this.inMaxPacketSize = 100;
        this.outMaxPacketSize = 100;

        // Building a new state empties the shared static list and drops selectorUnit, so records made
        // earlier through these statics are lost for every instance.
        allDescriptors.clear();
        selectorUnit = null;
    }

    /**
     * Gets control interface.
     *
     * @return the control interface
     */
    public final int getControlInterface() {
        return this.controlInterface;
    }

    /**
     * Sets control interface.
     *
     * @param id the id
     */
    public final void setControlInterface(int id) {
        this.controlInterface = id;
    }

    /**
     * Add format.
     *
     * @param interfaceNumber the interface number
     * @param format          the format
     */
    protected final void addFormat(int interfaceNumber, StreamFormat format) {
        // Formats are grouped per interface number in insertion order, and a format added twice
        // appears twice.
        ArrayList<StreamFormat> formats;

        // The first use of an interface creates its list, so every stored list holds at least one
        // format.
        if (this.formatsByInterface.get(interfaceNumber) != null) {
            //We already have formats for this interface, get them and add to it.
            formats = (ArrayList<StreamFormat>) this.formatsByInterface.get(interfaceNumber);
        } else {
            //No formats for this interface, create a new list.
            formats = new ArrayList<>();
            this.formatsByInterface.put(interfaceNumber, formats);
        }

        formats.add(format);
    }

    /**
     * Sets input sync type.
     *
     * @param inSyncType the input sync type
     */
    public final void setInSyncType(SyncType inSyncType) {
        this.inSyncType = inSyncType;
    }

    /**
     * Sets input unit.
     *
     * @param inputUnit the input unit
     */
    public final void setInputUnit(UnitDescriptor inputUnit) {
        // inputUnit is assigned before the index is read, so a null argument is stored and then
        // throws NullPointerException.
        this.inputUnit = inputUnit;
        // inputUnitId is the unit's own id, not its source id.
        this.inputUnitId = inputUnit.getUnitId();
    }

    /**
     * Gets HID interfaces.
     *
     * @return the HID interfaces
     */
    public final ArrayList getHidInterfaces() {
        // Returns the live list, so changes made by callers affect this state.
        return this.hidInterfaces;
    }

    /**
     * Sets config index.
     *
     * @param index the index
     */
    public final void setConfigIndex(int index) {
        this.configIndex = index;
    }

    /**
     * Sets output sync type.
     *
     * @param outSyncType the output sync type
     */
    public final void setOutSyncType(SyncType outSyncType) {
        this.outSyncType = outSyncType;
    }

    /**
     * Add output unit.
     *
     * @param unit the unit
     */
    public final void addOutputUnit(UnitDescriptor unit) {
        // Duplicates are kept, and lastOutputUnitId follows the id of the most recently added unit.
        this.outputUnits.add(unit);
        this.lastOutputUnitId = unit.getUnitId();
    }

    /**
     * Gets input max packet size.
     *
     * @return the input max packet size
     */
    public final int getInMaxPacketSize() {
        return this.inMaxPacketSize;
    }

    /**
     * Sets input max packet size.
     *
     * @param size the size
     */
    public final void setInMaxPacketSize(int size) {
        this.inMaxPacketSize = size;
    }

    /**
     * Gets output max packet size.
     *
     * @return the output max packet size
     */
    public final int getOutMaxPacketSize() {
        return this.outMaxPacketSize;
    }

    /**
     * Sets output max packet size.
     *
     * @param size the size
     */
    public final void setOutMaxPacketSize(int size) {
        this.outMaxPacketSize = size;
    }

    /**
     * Gets input interface.
     *
     * @return the input interface
     */
    public final int getInInterface() {
        return this.inInterface;
    }

    /**
     * Sets input interface.
     *
     * @param inInterface the input interface
     */
    public final void setInInterface(int inInterface) {
        this.inInterface = inInterface;
    }

    /**
     * Gets input alternate setting.
     *
     * @return the input alternate setting
     */
    public final int getInAlternateSetting() {
        return this.inAlternateSetting;
    }

    /**
     * Sets input endpoint.
     *
     * @param address the address
     */
    public final void setInEndpoint(int address) {
        this.inEndpoint = address;
    }

    /**
     * Gets input endpoint.
     *
     * @return the input endpoint
     */
    public final int getInEndpoint() {
        return this.inEndpoint;
    }

    /**
     * Sets input alternate setting.
     *
     * @param alternate the alternate
     */
    public final void setInAlternateSetting(int alternate) {
        this.inAlternateSetting = alternate;
    }

    /**
     * Gets input unit id.
     *
     * @return the input unit id
     */
    public final int getInputUnitId() {
        return this.inputUnitId;
    }

    /**
     * Sets output interface.
     *
     * @param id the id
     */
    public final void setOutInterface(int id) {
        this.outInterface = id;
    }

    /**
     * Gets input unit.
     *
     * @return the input unit
     */
    public final UnitDescriptor getInputUnit() {
        return this.inputUnit;
    }

    /**
     * Sets output alternate setting.
     *
     * @param outAlternateSetting the output alternate setting
     */
    public final void setOutAlternateSetting(int outAlternateSetting) {
        this.outAlternateSetting = outAlternateSetting;
    }

    /**
     * Gets output interface.
     *
     * @return the output interface
     */
    public final int getOutInterface() {
        return this.outInterface;
    }

    /**
     * Sets output endpoint.
     *
     * @param outEndpoint the output endpoint
     */
    public final void setOutEndpoint(int outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    /**
     * Gets output alternate setting.
     *
     * @return the output alternate setting
     */
    public final int getOutAlternateSetting() {
        return this.outAlternateSetting;
    }

    /**
     * Gets output endpoint.
     *
     * @return the output endpoint
     */
    public final int getOutEndpoint() {
        return this.outEndpoint;
    }

    /**
     * Gets output units.
     *
     * @return the output units
     */
    public final ArrayList getOutputUnits() {
        // Returns the live list of units in the order addOutputUnit received them.
        return this.outputUnits;
    }

    /**
     * Gets sample rate.
     *
     * @return the sample rate
     */
    public final int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Gets input channels.
     *
     * @return the input channels
     */
    public final int getInChannels() {
        return this.inChannels;
    }

    /**
     * Gets output channels.
     *
     * @return the output channels
     */
    public final int getOutChannels() {
        return this.outChannels;
    }

    /**
     * Gets input format.
     *
     * @return the input format
     */
    public final StreamFormat getInFormat() {
        // Null as constructed, so callers must handle null until a format has been set.
        return this.inFormat;
    }

    /**
     * Gets output format.
     *
     * @return the output format
     */
    public final StreamFormat getOutFormat() {
        // Also null as constructed.
        return this.outFormat;
    }
}
