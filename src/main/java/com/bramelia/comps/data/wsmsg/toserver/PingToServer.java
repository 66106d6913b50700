/*
 * Message class with no fields and no declared constructor; only its type identifies it.
 */
package com.bramelia.comps.data.wsmsg.toserver;

public class PingToServer {
}
