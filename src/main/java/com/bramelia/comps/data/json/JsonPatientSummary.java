/*
 * Aggregates one patient's current picture: the patient, a return-to-training date, the worst
 * problem overall and per type, the problems affecting training, the latest treatment and note,
 * and status strings. These fields carry no Gson key annotations, so field names serve as keys.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;

public class JsonPatientSummary
{
    public JsonPatient patient;
    public LocalDate returnToTraining;
    public JsonProblem theWorstThingRightNow;
    public JsonProblem theWorstIllnessRightNow;
    public JsonProblem theWorstInjuryRightNow;
    public JsonProblem[] allProblemsEffectingTraining;
    public JsonTreatment latestTreatment;
    public JsonNotes latestNote;
    
    
    public String[] customStatusesOfWorstSeverity;
    
    /**
     * transient, so Gson neither writes nor reads this array. The nested MmProblemSentToXps class
     * has its own short keys (i, se, st, r, cc, stid).
     */
    public transient MmProblemSentToXps[] allProblemsNotReturnedToTraining;
    
    public static class MmProblemSentToXps
    {
        @SerializedName("id")
        public long id;
        @SerializedName("i")
        public boolean illness;
        @SerializedName("se")
        public int severity;
        @SerializedName("st")
        public String status;
        @SerializedName("r")
        public LocalDate returnToTraining;
        @SerializedName("cc")
        public String dashboardComment;
        @SerializedName("stid")
        public String trainingStatusId;
    }
    
}
