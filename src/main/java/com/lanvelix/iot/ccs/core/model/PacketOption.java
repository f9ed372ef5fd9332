/*
 * Empty class with no fields or methods.
 */
package com.lanvelix.iot.ccs.core.model;

public class PacketOption {
}
