package com.ark;

/** Stand-in for the com.ark hearing-aid SDK (see README): the tone generator of a connected aid. */
public class Manufacturing {
    private CommunicationAdaptor adaptor;

    public void initializeDevice(CommunicationAdaptor adaptor) throws ArkException {
        adaptor.aid.check(adaptor);
        this.adaptor = adaptor;
    }

    public void generateTone(int hz, int db) throws ArkException {
        adaptor.aid.tone(adaptor, true, hz, db);
    }

    public void stopTone() throws ArkException {
        adaptor.aid.tone(adaptor, false, 0, 0);
    }
}
