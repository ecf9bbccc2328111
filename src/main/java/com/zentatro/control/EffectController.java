/*
 * Interface the output writers call to apply effects to each block, together with channel
 * selection, per-effect parameters and slot assignment, sample rate and access to the effect
 * slots.
 */
package com.zentatro.control;

import com.zentatro.audio.AudioBlock;
import com.zentatro.effects.EffectSlot;

public interface EffectController {
    void nextChannel();
    void previousChannel();
    void selectDefaultChannel();

    void processBlock(AudioBlock block);
    boolean isStayZoomed();
    String getChannelName();

    int getSelectedChannel();
    void setParameter(EffectType effect, ParamKey paramKey, float value);

    void setSlotEffect(EffectType effect, int slot);

    void setSampleRate(int sampleRate);

    void setChannelName(String name);

    EffectSlot[] getSlots();

    void queueSlotSave(EffectSlot slot);
}
