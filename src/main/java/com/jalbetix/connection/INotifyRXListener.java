/*
 * Adds a disConnected overload that takes no reason; onNotify is only redeclared.
 */
package com.jalbetix.connection;

public interface INotifyRXListener extends INotifyListener {
    public void	onNotify(byte[]data);
    public void disConnected();
}
