/*
 * Holder for three public strings, each starting out empty.
 */
package com.jalbetix.connection;

public class ImageVersionInfo {
    public String name="",image_version ="",customer_version="";
}
