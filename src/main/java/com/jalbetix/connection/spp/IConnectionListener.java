/*
 * Callbacks for a new link, the connected devices found, and a lost link.
 */
package com.jalbetix.connection.spp;

import org.json.JSONObject;

public interface IConnectionListener {

    public void connected();
    public void onCollectPossibleAWHAs(JSONObject foundAwDevices);

    public void disConnected(String address);

}
