/*
 * Package-private contract for objects that release what they hold when dispose is called.
 */
package com.melnobex.ble;

interface Disposable {
    void dispose();
}
