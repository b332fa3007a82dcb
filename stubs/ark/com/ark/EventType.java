package com.ark;

/** Stand-in for the com.ark hearing-aid SDK (see README): the kinds of event a hearing aid sends. */
public enum EventType {
    kConnectionEvent, kBatteryEvent, kAuxAttenuationEvent, kMicAttenuationEvent, kVolumeEvent, kMemoryEvent
}
