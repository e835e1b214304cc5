/*
 * Enumerates five named states, with PN_INITIAL marked as the initial one.
 */
package com.minenix.balado.services;

public enum PeriodicNotificationStates {

    PN_INITIAL, // Initial state
    PM_HOME,
    PM_ENOUGH_NOTIFICATION,
    PM_MOVNG,
    PM_MOVED;

}
