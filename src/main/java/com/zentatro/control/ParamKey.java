/*
 * Effect parameter keys, each carrying a full display label and a shorter label, read through
 * getLabel and getShortLabel.
 */
package com.zentatro.control;

public enum ParamKey {
    DRIVE("Drive", "Drv"),
    LEVEL("Level", "Lvl"),
    TONE("Tone", "Tone"),
    RATE("Rate", "Rate"),
    DEPTH("Depth", "Dep"),
    DELAY_MILLIS("Delay(mS)", "Del"),
    LFO_FREQ("LFO", "Lfo"),
    FEEDBACK("Feedback", "Fdbk"),
    SIZE("Size", "Siz"),
    HFDAMP("HFDamp", "Damp"),
    ATTACK("Attack", "Atck"),
    SUSTAIN("Sustain", "Sustn"),
    THRESHOLD("Thresh", "Thres"),
    COMPRESSION("Comp", "Comp"),
    GATE("Gate", "Gate"),
    TRIM_SIZE("Trim Sz", "Trim Sz"),
    MET_VOL("Met lvl", "Met lvl"),
    MODE("Mode", "Mode"),
    MID("Mid", "Mid"),
    HIGH("High", "Hi");
    ;

    private final String label;
    private final String shortLabel;

    /**
     * Both labels are fixed per constant when the enum initializes; setParameter in
     * EffectController takes one of these keys to choose which value to set.
     */
    private ParamKey(String label, String shortLabel) {
        this.label = label;
        this.shortLabel = shortLabel;
    }

    public final String getLabel() {
        return label;
    }

    public final String getShortLabel() {
        return shortLabel;
    }
}
