package com.tencent.tcmediax.tceffectplayer.assistor;

/**
 * A helper a player may hold while playing; released through PlayerAssistorUtil.destroy.
 */
public class PlayerAssistor {
}
