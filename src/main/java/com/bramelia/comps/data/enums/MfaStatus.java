/*
 * Four-value status from not used through to ready and set.
 */
package com.bramelia.comps.data.enums;

public enum MfaStatus
{
    NotUsed,
    NeedToInitialize,
    CodeNeeded,
    ReadyAndSet
}
