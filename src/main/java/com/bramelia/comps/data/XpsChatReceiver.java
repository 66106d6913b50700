/*
 * Contract for chat recipients: an xpsId plus a natural ordering.
 */
package com.bramelia.comps.data;

public interface XpsChatReceiver extends Comparable<XpsChatReceiver>
{
    long getXpsId();
}
