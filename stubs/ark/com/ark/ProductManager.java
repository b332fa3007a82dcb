package com.ark;

/**
 * Stand-in for the com.ark hearing-aid SDK (see README): an SDK session. It holds one library with
 * one product, which every simulated hearing aid reports, and one event handler.
 */
public class ProductManager {
    static final int LIBRARY_ID = 1, PRODUCT_ID = 1;
    private final EventHandler eventHandler = new EventHandler();

    public EventHandler getEventHandler() throws ArkException {
        return eventHandler;
    }

    public CommunicationAdaptor createWirelessCommunicationInterface(String deviceId) throws ArkException {
        return new CommunicationAdaptor(deviceId);
    }

    public WirelessControl getWirelessControl() throws ArkException {
        return new WirelessControl();
    }

    public Manufacturing getManufacturing() throws ArkException {
        return new Manufacturing();
    }

    /** The product of that library, or ArkException when the SDK holds none. */
    public Product loadProduct(int libraryId, int productId) throws ArkException {
        if (libraryId != LIBRARY_ID || productId != PRODUCT_ID) {
            throw new ArkException("no product " + productId + " in library " + libraryId);
        }
        return new Product();
    }
}
