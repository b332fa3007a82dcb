package com.ark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): the parameters of a hearing-aid product,
 * one memory a program and a system memory, which it reads from and writes to the aid it was
 * initialized with.
 */
public class Product {
    static final int PROGRAMS = 5;
    static final List<String> PROGRAM_PARAMETERS = new ArrayList<>();
    static final List<String> SYSTEM_PARAMETERS = Collections.singletonList("X_EC_AutomaticMemory");

    static {
        for (int i = 0; i <= 32; i++) {
            PROGRAM_PARAMETERS.add("X_EQ_ChannelGain_dB[" + i + "]");
        }
        for (int i = 0; i <= 48; i++) {
            PROGRAM_PARAMETERS.add("X_NR_MaxDepth[" + i + "]");
        }
        for (int i = 0; i <= 15; i++) {
            PROGRAM_PARAMETERS.add("X_WDRC_ChannelOutputLimit[" + i + "]");
        }
        Collections.addAll(PROGRAM_PARAMETERS, "X_EQ_Enable", "X_NR_Enable", "X_WDRC_Enable", "X_FBC_Enable");
    }

    private final List<ParameterMemory> programs = new ArrayList<>();
    private final ParameterMemory systemMemory = new ParameterMemory(SYSTEM_PARAMETERS);
    private int currentMemory;
    private CommunicationAdaptor adaptor;

    Product() {
        for (int i = 0; i < PROGRAMS; i++) {
            programs.add(new ParameterMemory(PROGRAM_PARAMETERS));
        }
    }

    public ParameterMemoryList getMemories() {
        return new ParameterMemoryList(programs);
    }

    public ParameterMemory getSystemMemory() {
        return systemMemory;
    }

    /** The program whose memory goes to and comes from the aid's active memory. */
    public void setCurrentMemory(int program) {
        currentMemory = program;
    }

    public AsyncResult beginInitializeDevice(CommunicationAdaptor adaptor) throws ArkException {
        adaptor.aid.check(adaptor);
        return new AsyncResult(adaptor.aid, adaptor, () -> this.adaptor = adaptor);
    }

    public AsyncResult beginReadParameters(ParameterSpace space) throws ArkException {
        ParameterList list = memory(space);
        return new AsyncResult(adaptor.aid, adaptor, () -> list.load(adaptor.aid.read(space)));
    }

    public AsyncResult beginWriteParameters(ParameterSpace space) throws ArkException {
        ParameterList list = memory(space);
        return new AsyncResult(adaptor.aid, adaptor, () -> adaptor.aid.write(space, new LinkedHashMap<>(list.values())));
    }

    private ParameterList memory(ParameterSpace space) throws ArkException {
        if (adaptor == null) {
            throw new ArkException("the product is not initialized with a device");
        }
        switch (space) {
            case kUnspecifiedMemory:
                throw new ArkException("no memory given");
            case kSystemActiveMemory:
            case kSystemNvmMemory:
                return systemMemory.getParameters();
            case kActiveMemory:
                return programs.get(currentMemory).getParameters();
            default:
                return programs.get(space.ordinal() - 4).getParameters();
        }
    }
}
