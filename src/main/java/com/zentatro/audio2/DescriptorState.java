package com.zentatro.audio2;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Collects parse results for one device, while the static allDescriptors and lastUnit are shared
 * by every instance.
 */
public class DescriptorState {
    public static UnitDescriptor lastUnit = null;

    public static ArrayList allDescriptors = new ArrayList();
    protected SparseArray endpointsByAddress;
    protected ArrayList unitList;
    protected ArrayList units;
    protected int fallbackRate;
    protected int fallbackChannels;
    protected int sampleRate;
    protected int channelCount;
    protected SyncType syncType;
    protected SyncType feedbackType;
    protected StreamFormat fallbackFormat;
    protected StreamFormat formatDescriptor;
    public int clockId;
    private ArrayList links;
    private int entityId;
    private int selectorId;
    private int volumeMin;
    private int volumeMax;
    private int sourceId;
    private int controlCount;
    private int bitResolution;
    private int unitId;
    private int terminalId;
    private int controlType;
    private int outputId;
    private UnitDescriptor currentUnit;
    private int lastUnitId;

    /**
     * Instantiates a new Descriptor state.
     */
    public DescriptorState() {
        // Until parsing overwrites them, the rate is 44100 and channels 1, both volume bounds are
        // 100, most ids start at -1, and selector, clock and control fields start at 1.
        this.links = new ArrayList();
        this.entityId = -1;
        this.selectorId = 1;
        this.endpointsByAddress = new SparseArray();
        this.sourceId = -1;
        this.controlCount = 1;
        this.bitResolution = -1;
        this.unitId = -1;
        this.sampleRate = 44100;
        this.channelCount = 1;
        this.formatDescriptor = null;
        this.currentUnit = null;
        this.units = new ArrayList();
        this.clockId = 1;
        this.terminalId = -1;
        this.controlType = 1;
        this.outputId = -1;
        this.lastUnitId = -1;
        this.fallbackRate = 44100;
        this.fallbackChannels = 1;
        this.fallbackFormat = null;
        this.unitList = new ArrayList();
        this.syncType = SyncType.None;
        this.feedbackType = SyncType.None;
        this.volumeMin = 100;
        this.volumeMax = 100;

        // Building a new state empties the shared static list and drops lastUnit, so records made
        // earlier through these statics are lost for every instance.
        allDescriptors.clear();
        lastUnit = null;
    }

    /**
     * Gets entity id.
     *
     * @return the entity id
     */
    public final int getEntityId() {
        return this.entityId;
    }

    /**
     * Sets entity id.
     *
     * @param id the id
     */
    public final void setEntityId(int id) {
        this.entityId = id;
    }

    /**
     * Add endpoint.
     *
     * @param address the address
     * @param format  the format
     */
    protected final void addEndpoint(int address, StreamFormat format) {
        // Formats are grouped per endpoint address in insertion order, and a format added twice
        // appears twice.
        ArrayList<StreamFormat> formats;

        // The first use of an address creates its list, so every stored list holds at least one
        // format.
        if (this.endpointsByAddress.get(address) != null) {
            //We already have formats for this endpoint, get them and add to it.
            formats = (ArrayList<StreamFormat>) this.endpointsByAddress.get(address);
        } else {
            //No formats for this endpoint, create a new list.
            formats = new ArrayList<>();
            this.endpointsByAddress.put(address, formats);
        }

        formats.add(format);
    }

    /**
     * Sets sync type.
     *
     * @param syncType the sync type
     */
    public final void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    /**
     * Sets current unit.
     *
     * @param currentUnit the current unit
     */
    public final void setCurrentUnit(UnitDescriptor currentUnit) {
        // currentUnit is assigned before the index is read, so a null argument is stored and then
        // throws NullPointerException.
        this.currentUnit = currentUnit;
        // unitId follows the unit's index, not its id.
        this.unitId = currentUnit.getIndex();
    }

    /**
     * Gets links.
     *
     * @return the links
     */
    public final ArrayList getLinks() {
        // Returns the live list, so changes made by callers affect this state.
        return this.links;
    }

    /**
     * Sets selector id.
     *
     * @param index the index
     */
    public final void setSelectorId(int index) {
        this.selectorId = index;
    }

    /**
     * Sets feedback type.
     *
     * @param feedbackType the feedback type
     */
    public final void setFeedbackType(SyncType feedbackType) {
        this.feedbackType = feedbackType;
    }

    /**
     * Add unit.
     *
     * @param unit the unit
     */
    public final void addUnit(UnitDescriptor unit) {
        // Duplicates are kept, and lastUnitId follows the index of the most recently added unit.
        this.unitList.add(unit);
        this.lastUnitId = unit.getIndex();
    }

    /**
     * Gets volume min.
     *
     * @return the volume min
     */
    public final int getVolumeMin() {
        return this.volumeMin;
    }

    /**
     * Sets volume min.
     *
     * @param min the min
     */
    public final void setVolumeMin(int min) {
        this.volumeMin = min;
    }

    /**
     * Gets volume max.
     *
     * @return the volume max
     */
    public final int getVolumeMax() {
        return this.volumeMax;
    }

    /**
     * Sets volume max.
     *
     * @param max the max
     */
    public final void setVolumeMax(int max) {
        this.volumeMax = max;
    }

    /**
     * Gets source id.
     *
     * @return the source id
     */
    public final int getSourceId() {
        return this.sourceId;
    }

    /**
     * Sets source id.
     *
     * @param sourceId the source id
     */
    public final void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Gets control count.
     *
     * @return the control count
     */
    public final int getControlCount() {
        return this.controlCount;
    }

    /**
     * Sets bit resolution.
     *
     * @param resolution the resolution
     */
    public final void setBitResolution(int resolution) {
        this.bitResolution = resolution;
    }

    /**
     * Gets bit resolution.
     *
     * @return the bit resolution
     */
    public final int getBitResolution() {
        return this.bitResolution;
    }

    /**
     * Sets control count.
     *
     * @param count the count
     */
    public final void setControlCount(int count) {
        this.controlCount = count;
    }

    /**
     * Gets unit id.
     *
     * @return the unit id
     */
    public final int getUnitId() {
        return this.unitId;
    }

    /**
     * Sets terminal id.
     *
     * @param id the id
     */
    public final void setTerminalId(int id) {
        this.terminalId = id;
    }

    /**
     * Gets current unit.
     *
     * @return the current unit
     */
    public final UnitDescriptor getCurrentUnit() {
        return this.currentUnit;
    }

    /**
     * Sets control type.
     *
     * @param controlType the control type
     */
    public final void setControlType(int controlType) {
        this.controlType = controlType;
    }

    /**
     * Gets terminal id.
     *
     * @return the terminal id
     */
    public final int getTerminalId() {
        return this.terminalId;
    }

    /**
     * Sets output id.
     *
     * @param outputId the output id
     */
    public final void setOutputId(int outputId) {
        this.outputId = outputId;
    }

    /**
     * Gets control type.
     *
     * @return the control type
     */
    public final int getControlType() {
        return this.controlType;
    }

    /**
     * Gets output id.
     *
     * @return the output id
     */
    public final int getOutputId() {
        return this.outputId;
    }

    /**
     * Gets unit list.
     *
     * @return the unit list
     */
    public final ArrayList getUnitList() {
        // Returns the live list of units in the order addUnit received them.
        return this.unitList;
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
     * Gets channel count.
     *
     * @return the channel count
     */
    public final int getChannelCount() {
        return this.channelCount;
    }

    /**
     * Gets fallback channels.
     *
     * @return the fallback channels
     */
    public final int getFallbackChannels() {
        return this.fallbackChannels;
    }

    /**
     * Gets format.
     *
     * @return the format
     */
    public final StreamFormat getFormat() {
        // Null as constructed, so callers must handle null until a format has been set.
        return this.formatDescriptor;
    }

    /**
     * Gets fallback format.
     *
     * @return the fallback format
     */
    public final StreamFormat getFallbackFormat() {
        // Also null as constructed.
        return this.fallbackFormat;
    }
}
