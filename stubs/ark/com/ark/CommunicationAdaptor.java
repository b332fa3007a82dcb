package com.ark;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): the wireless link to the hearing aid of
 * one device id. The events of the aid go to the handler that is set on it.
 */
public class CommunicationAdaptor {
    final SimulatedHearingAid aid;
    private EventHandler eventHandler;
    private boolean detected;

    CommunicationAdaptor(String deviceId) {
        aid = SimulatedHearingAid.of(deviceId);
    }

    // The simulated link loses no NVM write and the aid makes no sound during transfers, so there
    // is nothing to verify or to mute.
    public void setVerifyNvmWrites(boolean verify) {
    }

    public void setMuteDuringCommunication(boolean mute) {
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    void post(EventType type, String deviceId, String name, int value) {
        if (eventHandler != null) {
            eventHandler.post(type, deviceId, name, value);
        }
    }

    /** Connects to the aid; the result comes as a connection event. */
    public void connect() throws ArkException {
        aid.connect(this);
    }

    public void disconnect() throws ArkException {
        aid.disconnect(this);
    }

    public DeviceInfo detectDevice() throws ArkException {
        aid.check(this);
        detected = true;
        return new DeviceInfo(ProductManager.LIBRARY_ID, ProductManager.PRODUCT_ID);
    }

    /** Whether a detected aid is still there. */
    public boolean checkDevice() throws ArkException {
        return detected && aid.isLinked(this);
    }

    public void closeDevice() throws ArkException {
        detected = false;
    }

    /** Ends the link if it is still up. */
    public void close() throws ArkException {
        detected = false;
        if (aid.isLinked(this)) {
            aid.disconnect(this);
        }
    }

    public void clearBondTableOnDevice() throws ArkException {
        aid.check(this);
    }

    /** The aid leaves the link and waits to be paired again. */
    public void enterPairingMode() throws ArkException {
        aid.disconnect(this);
    }
}
