package com.ark;

/** Stand-in for the com.ark hearing-aid SDK (see README): volume, program and battery of a connected aid. */
public class WirelessControl {
    private CommunicationAdaptor adaptor;

    public void setCommunicationAdaptor(CommunicationAdaptor adaptor) {
        this.adaptor = adaptor;
    }

    public int getVolume() throws ArkException {
        return adaptor.aid.getVolume(adaptor);
    }

    public void setVolume(int volume) throws ArkException {
        adaptor.aid.setVolume(adaptor, volume);
    }

    public ParameterSpace getCurrentMemory() throws ArkException {
        return adaptor.aid.getCurrentMemory(adaptor);
    }

    public void setCurrentMemory(ParameterSpace space) throws ArkException {
        adaptor.aid.setCurrentMemory(adaptor, space);
    }

    public int getBatteryLevel() throws ArkException {
        return adaptor.aid.getBatteryLevel(adaptor);
    }
}
