/*
 * Empty class; FILERequest builds the FILEPrepare from the parse package, not this one.
 */
package com.dalvizo.models.api;

public class FILEPrepare {
}
