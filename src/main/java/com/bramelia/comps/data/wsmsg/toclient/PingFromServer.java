/*
 * Field-less ping to the client; its JSON holds only the inherited msgType.
 */
package com.bramelia.comps.data.wsmsg.toclient;

public class PingFromServer extends OutgoingBase {
}
