package com.ark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): the hearing aid behind a device id, one a
 * device id, that the SDK's adaptors connect to. It keeps the NVM memories of the programs, the
 * system memory, the active memories, the volume, the battery level and the tone.
 *
 * The active memory is the working copy of the current program: a connect or a switch of program
 * loads it from NVM, a write of the active memory changes only it, and a read of the current
 * program gives it, so the app reads what the wearer hears; only a write of an NVM memory keeps a
 * change over a reconnect. The system active memory works the same way for the system memory.
 * Connect and disconnect post connection events, setVolume and setCurrentMemory the volume and
 * memory events, to the handler of the adaptor that is connected.
 */
public class SimulatedHearingAid {
    static final int CONNECTED = 3, DISCONNECTED = 1;
    private static final Map<String, SimulatedHearingAid> aids = new HashMap<>();

    private final String id;
    private final List<Map<String, Integer>> nvm = new ArrayList<>();
    private Map<String, Integer> active;
    private Map<String, Integer> systemNvm = new LinkedHashMap<>();
    private Map<String, Integer> systemActive;
    private ParameterSpace current = ParameterSpace.kNvmMemory0;
    private int volume = 5;
    private final int battery = 90;
    private int toneHz, toneDb;
    private boolean tonePlaying;
    private CommunicationAdaptor link;

    private SimulatedHearingAid(String id) {
        this.id = id;
        for (int program = 0; program < Product.PROGRAMS; program++) {
            Map<String, Integer> memory = new LinkedHashMap<>();
            for (String name : Product.PROGRAM_PARAMETERS) {
                memory.put(name, name.startsWith("X_EQ_ChannelGain_dB") ? 10 + program
                        : name.startsWith("X_NR_MaxDepth") ? 6 : name.startsWith("X_WDRC_ChannelOutputLimit") ? 58 : 1);
            }
            nvm.add(memory);
        }
        systemNvm.put("X_EC_AutomaticMemory", 1);
    }

    /** The aid behind this device id. */
    public static synchronized SimulatedHearingAid of(String id) {
        return aids.computeIfAbsent(id, SimulatedHearingAid::new);
    }

    /** The value of a parameter as the aid keeps it in that memory. */
    public synchronized int value(ParameterSpace space, String name) {
        return read(space).get(name);
    }

    /** The tone it plays as {hz, db}, or null when it plays none. */
    public synchronized int[] tone() {
        return tonePlaying ? new int[] {toneHz, toneDb} : null;
    }

    synchronized void connect(CommunicationAdaptor adaptor) {
        link = adaptor;
        active = new LinkedHashMap<>(nvm.get(current.ordinal() - 4));
        systemActive = new LinkedHashMap<>(systemNvm);
        adaptor.post(EventType.kConnectionEvent, id, "ConnectionState", CONNECTED);
    }

    synchronized void disconnect(CommunicationAdaptor adaptor) throws ArkException {
        check(adaptor);
        link = null;
        tonePlaying = false;
        adaptor.post(EventType.kConnectionEvent, id, "ConnectionState", DISCONNECTED);
    }

    synchronized boolean isLinked(CommunicationAdaptor adaptor) {
        return adaptor != null && link == adaptor;
    }

    synchronized void check(CommunicationAdaptor adaptor) throws ArkException {
        if (!isLinked(adaptor)) {
            throw new ArkException("hearing aid " + id + " is not connected");
        }
    }

    synchronized int getVolume(CommunicationAdaptor adaptor) throws ArkException {
        check(adaptor);
        return volume;
    }

    synchronized void setVolume(CommunicationAdaptor adaptor, int volume) throws ArkException {
        check(adaptor);
        this.volume = volume;
        adaptor.post(EventType.kVolumeEvent, id, "VolumeLevel", volume);
    }

    synchronized int getBatteryLevel(CommunicationAdaptor adaptor) throws ArkException {
        check(adaptor);
        return battery;
    }

    synchronized ParameterSpace getCurrentMemory(CommunicationAdaptor adaptor) throws ArkException {
        check(adaptor);
        return current;
    }

    synchronized void setCurrentMemory(CommunicationAdaptor adaptor, ParameterSpace space) throws ArkException {
        check(adaptor);
        if (space.ordinal() < 4) {
            throw new ArkException(space + " is no program");
        }
        current = space;
        active = new LinkedHashMap<>(nvm.get(space.ordinal() - 4));
        adaptor.post(EventType.kMemoryEvent, id, "CurrentMemory", space.ordinal() - 4);
    }

    synchronized void tone(CommunicationAdaptor adaptor, boolean playing, int hz, int db) throws ArkException {
        check(adaptor);
        tonePlaying = playing;
        toneHz = hz;
        toneDb = db;
    }

    synchronized Map<String, Integer> read(ParameterSpace space) {
        switch (space) {
            case kActiveMemory:
                return active;
            case kSystemActiveMemory:
                return systemActive;
            case kSystemNvmMemory:
                return systemNvm;
            default:
                return space == current ? active : nvm.get(space.ordinal() - 4);
        }
    }

    synchronized void write(ParameterSpace space, Map<String, Integer> values) {
        switch (space) {
            case kActiveMemory:
                active = values;
                break;
            case kSystemActiveMemory:
                systemActive = values;
                break;
            case kSystemNvmMemory:
                systemNvm = values;
                systemActive = new LinkedHashMap<>(values);
                break;
            default:
                nvm.set(space.ordinal() - 4, values);
                if (space == current) {
                    active = new LinkedHashMap<>(values);
                }
        }
    }
}
