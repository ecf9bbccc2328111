package com.zentatro.prefs;

//Marker interface
public interface EffectPrefsMarker {

}
