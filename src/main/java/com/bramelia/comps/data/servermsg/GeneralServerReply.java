/*
 * Holds one server reply as parsed by Gson: three error strings plus whichever result fields the
 * request asked for, each left null when the JSON lacks its key. getMostUsefulerror picks one
 * error by priority, and throwOnErrors turns it into an exception. Three reflection helpers walk
 * only the fields declared here, not inherited ones: one fills matching array fields with a single
 * object, one pulls out the first object of a class, and one sorts arrays of Comparable elements.
 * fixKnownIssues passes repair calls down to self-reporting data and injuries.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.enums.MfaStatus;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.json.JsonEmployment;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonPatientSummary;
import com.bramelia.comps.data.json.JsonPreferences;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryMechanism;
import com.bramelia.comps.data.json.JsonTemplateForInjuryType;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;
import com.bramelia.comps.util.JsonUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The server replies by sending whatever was asked, plus error fields telling us if it worked or not.
 */
public class GeneralServerReply {
	@SerializedName("internalError")
	public String internalError;
	@SerializedName("errorForCallingProgrammer")
	public String errorForCallingProgrammer;
	@SerializedName("errorForCallingUser")
	public String errorForCallingUser;
	@SerializedName("prefs")
	public JsonPreferences[] prefs;
	@SerializedName("institutions")
	public JsonInstitution[] institutions;
	@SerializedName("realUser")
	public JsonRealUser realUser;
	@SerializedName("employment")
	public JsonEmployment employment;
	@SerializedName("accessToken")
	public String accessToken;
	@SerializedName("groups")
	public JsonGroup[] groups;
	@SerializedName("patients")
	public JsonPatient[] patients;
	@SerializedName("injuryTemplates")
	public JsonTemplateForInjury[] injuryTemplates;
	@SerializedName("injuryClassifications")
	public JsonTemplateForInjuryClassification[] injuryClassifications;
	@SerializedName("injuryMechanisms")
	public JsonTemplateForInjuryMechanism[] injuryMechanisms;
	@SerializedName("injuryTypes")
	public JsonTemplateForInjuryType[] injuryTypes;
	/**
	 * Gson reads and writes this field under the key exactly as spelled in the annotation, not
	 * under the field name.
	 */
	@SerializedName("illnesseTemplatess")
	public JsonTemplateForIllness[] illnessTemplates;
	@SerializedName("illnessClassifications")
	public JsonTemplateForIllnessClassification[] illnessClassifications;
	@SerializedName("treatmentTypes")
	public JsonTemplateForTreatmentType[] treatmentTypes;
	@SerializedName("activityTemplates")
	public JsonTemplateForActivity[] activityTemplates;
	@SerializedName("trainingStatusTemplates")
	public JsonTemplateForTrainingStatus[] trainingStatusTemplates;
	@SerializedName("mixedProblems")
	public JsonProblem[] mixedProblems;
	@SerializedName("injuries")
	public JsonProblem[] injuries;
	@SerializedName("illnesses")
	public JsonProblem[] illnesses;
	@SerializedName("notes")
	public JsonNotes[] notes;
	@SerializedName("treatments")
	public JsonTreatment[] treatments;
	@SerializedName("selfReportings")
	public JsonSelfReporting[] selfReportings;
	@SerializedName("summaries")
	public JsonPatientSummary[] summaries;
	@SerializedName("pain")
	public JsonPain[] pain;
	@SerializedName("attachments")
	public JsonAttachment[] attachments;
	@SerializedName("pageId")
	public String pageId;
	@SerializedName("mfaRequirement")
	public MfaStatus mfaRequirement;
	@SerializedName("mfaInitializationUrl")
	public String mfaInitializationUrl;
	@SerializedName("trainers")
	public JsonXpsTrainer[] trainers;
	@SerializedName("groupsToChatIn")
	public JsonXpsGroupForTrainerChat[] groupsToChatIn;
	/**
	 * A Boolean rather than a boolean, so a reply without this short key leaves it null instead of
	 * false.
	 */
	@SerializedName("mcp")
	public Boolean mustChangePwd;
	@SerializedName("tosVersion")
	public String serverTosVersion;
	@SerializedName("tosUrl")
	public String tosUrl;
	@SerializedName("ppVersion")
	public String serverPpVersion;
	@SerializedName("ppUrl")
	public String ppUrl;


	@SerializedName("pdfUrl")
	public String pdfUrl;

	/** null if no error */
	public String getMostUsefulerror() {
		// Checked in priority order: the user message comes back unchanged, and the other two gain
		// a prefix. With errorForCallingUser "Bad date" and internalError "NPE" both set, the
		// result is "Bad date"; with only internalError set, it is "Internal error: NPE".
		if (errorForCallingUser != null)
			return errorForCallingUser;
		if (errorForCallingProgrammer != null)
			return "API error: " + errorForCallingProgrammer;
		if (internalError != null)
			return "Internal error: " + internalError;
		return null;
	}

	public void throwOnErrors() throws Exception {
		// The exception is a plain Exception carrying the chosen text, so callers can only tell
		// the error kinds apart by its prefix.
		String errors = getMostUsefulerror();
		if (errors != null)
			throw new Exception(getMostUsefulerror());
	}

	/**
	 * Replaces every declared array field whose element class equals o's runtime class with a new
	 * one-element array holding o, dropping whatever the field held. When several fields share
	 * that element class, each ends up holding o; when none match, nothing changes.
	 */
	public void squezeIntoSomeArray(JsonGenericTemplate o) {
		try {
			for (Field f : getClass().getDeclaredFields()) {
				if (f.getType().isArray()) {
					// The test is exact class equality, so an instance of a subclass does not
					// match a field declared with its parent element type.
					if (o.getClass().equals(f.getType().getComponentType())) {
						// Building the array from o's own class gives it exactly the field's array
						// type, which f.set requires.
						Object[] array = (Object[]) Array.newInstance(o.getClass(), 1);
						array[0] = o;
						f.set(this, array);
					}
				}
			}
		} catch (Throwable t) {
			// Reflection failures are only printed, and fields set before the failure keep their
			// new arrays.
			t.printStackTrace();
		}
	}

	/**
	 * Returns the value of the first non-null field whose declared type is c or a subtype of it,
	 * or else element 0 of the first non-empty array whose element type is. Fields are taken in
	 * the order getDeclaredFields gives, which the JDK does not fix. Element 0 is returned even
	 * when it is null.
	 */
	public JsonGenericTemplate giveMeAnyObjectOfClass(Class<? extends JsonGenericTemplate> c) {
		try {
			for (Field f : getClass().getDeclaredFields()) {
				if (c.isAssignableFrom(f.getType())) {
					if (f.get(this) != null)
						return (JsonGenericTemplate) f.get(this);
				}
				// Arrays need their own test because an array type is never assignable to a
				// template class.
				if (f.getType().isArray()) {
					if (c.isAssignableFrom(f.getType().getComponentType())) {
						Object[] arr = (Object[]) f.get(this);
						if (arr != null && arr.length > 0)
							return (JsonGenericTemplate) arr[0];
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Reached when nothing matched or reflection threw; the reply's JSON is cut to 2000
		// characters to keep the log line bounded.
		String desc = JsonUtils.toJson(this);
		if (desc.length() > 2000)
			desc = desc.substring(0, 2000);
		System.err.println("giveMeAnyTemplate() failed to find anything in " + desc);
		return null;
	}

	/** Sorts every array field whose element type is Comparable. */
	public void tryToSortSortableArrays() {
		try {
			for (Field f : getClass().getDeclaredFields())
				if (f.getType().isArray() && Comparable.class.isAssignableFrom(f.getType().getComponentType())) {
					// Arrays.sort uses each element's compareTo; a null element throws, and the
					// catch then leaves this field and every later field unsorted.
					Object[] arr = (Object[]) f.get(this);
					if (arr != null)
						Arrays.sort(arr);
				}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Null arrays are skipped. Among the problem arrays, only injuries gets repaired, and null
	 * injury entries are passed over.
	 */
	public void fixKnownIssues() {
		if (selfReportings != null)
			for (JsonSelfReporting next : selfReportings)
				if (next.json != null)
					next.json.fixKnownIssues();
		if (injuries != null)
			for (JsonProblem p : injuries)
				if (p != null)
					p.fixKnownIssues();
	}
}
