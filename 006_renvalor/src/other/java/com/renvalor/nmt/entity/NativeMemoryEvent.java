/*
 * Declares no fields or methods, so an instance carries no state.
 */
package com.renvalor.nmt.entity;

public class NativeMemoryEvent {

}
