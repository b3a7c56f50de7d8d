/*
 * One-method callback with no arguments, used to signal that an add has finished.
 */
package com.prideren.common;

public interface IAddedCompleteListener {
    void addCompletedEvent();
}
