/*
 * One-method callback with no arguments, used to signal that an operation has completed.
 */
package com.prideren.common;

public interface IUnloadCompleteListener {
    void uploadCompletedEvent();
}
