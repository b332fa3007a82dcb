/*
 * Receives notification bytes, the reason a link dropped, and JSON results.
 */
package com.jalbetix.connection;

import org.json.JSONObject;

public interface INotifyListener {
    public void	onNotify(byte[]data);
    public void disConnected(String reasonOfLink);
    public void onCollectPossibleAWHAs(JSONObject json);
}
