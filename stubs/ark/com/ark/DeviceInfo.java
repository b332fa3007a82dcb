package com.ark;

/** Stand-in for the com.ark hearing-aid SDK (see README): the library and product a detected aid reports. */
public class DeviceInfo {
    private final int libraryId;
    private final int productId;

    DeviceInfo(int libraryId, int productId) {
        this.libraryId = libraryId;
        this.productId = productId;
    }

    public int getLibraryId() {
        return libraryId;
    }

    public int getProductId() {
        return productId;
    }
}
