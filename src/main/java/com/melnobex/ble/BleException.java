/*
 * Checked exception that carries a BleResult alongside its message, so callers can branch on the
 * failure kind through getResult.
 */
package com.melnobex.ble;

public class BleException extends Exception 
{
    private BleResult result;

    public BleResult getResult() 
    {
    	return result; 
    }
    
    public BleException (String message, BleResult result)
    {
        super(message);
        this.result = result;
    }
}
