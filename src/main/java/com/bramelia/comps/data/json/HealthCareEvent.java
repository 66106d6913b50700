/*
 * Common view of dated records: an event date and a first-saved timestamp, plus an ordering.
 */
package com.bramelia.comps.data.json;

import java.time.LocalDate;
import java.util.Date;

public interface HealthCareEvent extends Comparable<HealthCareEvent>
{
    public LocalDate getTheTime();

    public Date getFirstSaved();
}
