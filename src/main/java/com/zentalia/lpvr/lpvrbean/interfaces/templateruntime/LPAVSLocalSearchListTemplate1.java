/*
 * Adds nothing: a local search list parses exactly like LPAVSListTemplate1.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSLocalSearchListTemplate1 extends LPAVSListTemplate1 {
}
