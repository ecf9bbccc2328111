package com.zentatro.control;

import com.zentatro.audio.AudioBlock;
import com.zentatro.effects.EffectSlot;

/**
 * Contract the output writer threads call into. Each writer calls processBlock once for every
 * block it takes, on that writer's own thread.
 */
public interface EffectController {
    void start();
    void stop();
    void reset();

    void processBlock(AudioBlock block);
    boolean isEnabled();
    String getName();

    int getParameterCount();
    void setParameter(EffectType effect, ParamKey paramKey, float value);

    void setOutputLevel(EffectType effect, int value);

    void setLatency(int value);

    void setStatus(String value);

    EffectSlot[] getPresets();

    void applyPreset(EffectSlot slot);
}
