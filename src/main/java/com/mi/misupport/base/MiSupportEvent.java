/*
 * Holds event types; AccountChangeEvent carries no fields, so its type alone is the signal.
 */
package com.mi.misupport.base;

public class MiSupportEvent {
    public static class AccountChangeEvent {
    }
}
