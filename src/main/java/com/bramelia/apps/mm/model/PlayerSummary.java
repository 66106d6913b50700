/*
 * Builds the display summary of one player's training status, either from explicit values or from
 * a session patient package. The package path turns each problem affecting training into a
 * ProblemEntry row by looking up session templates. It then takes the headline status, description
 * and reporter from the worst current problem alone. When there is no worst problem, it uses a
 * green "Available" status. Equality and hash depend only on the patient, so two summaries of the
 * same patient compare equal whatever they contain.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.datasource.ServerSession.PatientPackage;
import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus.Severity;

import java.time.LocalDate;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Summary of a player's status.
 */
public class PlayerSummary {
	private final JsonPatient patient;
	/**
	 * Only the package constructor sets this. It stays null after the explicit constructor.
	 */
	private JsonProblem[] allProblemsEffectingTraining;
	private String name;
	private SimpleTrainingStatus status;
	private SummaryDescription description;
	private LocalDate returnToTrainingDate;
	private String reportedBy;
	private ProblemEntry[] problemEntries;

	
	/**
	 * Here the name comes from the patient's toString, while the package constructor joins the
	 * first and last names.
	 */
	public PlayerSummary(JsonPatient p, Severity severity, String status, LocalDate returning, SummaryDescription description, String reportedBy, ProblemEntry[] problemEntries) {
		this.patient = p;
		
		this.name = p.toString();
		this.status = new SimpleTrainingStatus(severity, status);
		this.returnToTrainingDate = returning;
		this.description = description;
		this.reportedBy = reportedBy;
		this.problemEntries = problemEntries;
	}

	
	
	public PlayerSummary(PatientPackage patientPackage, ServerSession session) throws Exception {
		this.patient = patientPackage.summary.patient;
		this.allProblemsEffectingTraining = patientPackage.summary.allProblemsEffectingTraining;

		// A null array leaves problemEntries null, and getCounter and hasProblemEntries both treat
		// that as having no entries.
		if( allProblemsEffectingTraining != null ) {
			int length = allProblemsEffectingTraining.length;
			this.problemEntries = new ProblemEntry[length];
			
			for( int i=0; i<length; i++ ) {
				// Each problem's training-status id is resolved to a template. The template's text
				// and severity become the row's title and severity.
				JsonTemplateForTrainingStatus t2s = session.findTemplateForTrainingStatus(allProblemsEffectingTraining[i].trainingStatus);
				
				JsonTemplateForInjuryOrIllness problemTemplate;
				String problemName;
				
				// Any problem type other than Illness is looked up as an injury.
				if( this.allProblemsEffectingTraining[i].problemType.equals(ProblemType.Illness) ) {
					problemTemplate = session.findTemplateForIllness(allProblemsEffectingTraining[i].problemTemplate);
					problemName = MedicalApp.i18n.translate("Illness");
				}
				else {
					problemTemplate = session.findTemplateForInjury(allProblemsEffectingTraining[i].problemTemplate);
					problemName = MedicalApp.i18n.translate("Injury");
				}

				problemEntries[i] = new ProblemEntry();
				
				problemEntries[i].setTitle(t2s.toString());
				problemEntries[i].setProblem(problemName);
				problemEntries[i].setSeverity(t2s.severity);
				// The row's description is the specific template name; the problem field holds
				// only the translated kind.
				problemEntries[i].setDescription(problemTemplate.name);

			}

					
			
		}
			
		
		this.name = patientPackage.summary.patient.firstName + " " + patientPackage.summary.patient.lastName;
		
		// Only this problem sets the headline. The other problems appear only as ProblemEntry
		// rows.
		JsonProblem worstThing = patientPackage.summary.theWorstThingRightNow;
		
		if( worstThing != null ) {
			Long id = worstThing.trainingStatus;
			JsonTemplateForTrainingStatus template = session.findTemplateForTrainingStatus(id);

			status = new SimpleTrainingStatus(template.severity, template.toString());
			
			
			
			String type = "";
			String subtype = "";
			
			JsonTemplateForInjuryOrIllness injuryOrIllnessTemplate = null;

			// The type labels here are translated in upper case, unlike the "Illness" and "Injury"
			// labels used in the rows.
			switch( worstThing.problemType ) {
			case Injury:
				type = MedicalApp.i18n.translate("INJURY");
				injuryOrIllnessTemplate = session.findTemplateForInjury(worstThing.problemTemplate);
				break;
			case Illness:
				type = MedicalApp.i18n.translate("ILLNESS");
				injuryOrIllnessTemplate = session.findTemplateForIllness(worstThing.problemTemplate);
				break;
			default:
			}
			
			Long registeredById = worstThing.registeredBy;

			// reportedBy stays null when no registering user is recorded or the session does not
			// know the id.
			if( registeredById != null ) {
				JsonRealUser user = session.findUser(registeredById);
				if( user != null ) {
					reportedBy = user.toString();
				}
			}
			
			// The subtitle is the template name, which may be shortened. The title is the problem
			// kind.
			subtype = injuryOrIllnessTemplate.getNameThatMightBeShortened();
			
			this.description = new SummaryDescription(type, subtype);

		}
		else {
			// With no worst problem, the description strings are empty and reportedBy stays null.
			this.status = new SimpleTrainingStatus(Severity.Green, MedicalApp.i18n.translate("Available"));
			this.description = new SummaryDescription("", "");
		}
		if( patientPackage.summary.returnToTraining != null ) {
			this.returnToTrainingDate = patientPackage.summary.returnToTraining;	
		}

	}
	
	/**
	 * Returns how many problem entries there are beyond the first, so 3 entries give 2. For zero
	 * or one entry, or a null array, it returns null rather than 0.
	 */
	public Integer getCounter() {
		if( problemEntries != null && problemEntries.length > 1 ) {
			return problemEntries.length-1;
		} else {
			return null;
		}
	}
	
	/**
	 * @return the patient
	 */
	public JsonPatient getPatient() {
		return patient;
	}

	/**
	 * @return all problems effecting training
	 */
	public JsonProblem[] getAllProblemsEffectingTraining() {
		return allProblemsEffectingTraining;
	}
	
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SimpleTrainingStatus getStatus() {
		return status;
	}

	public SummaryDescription getDescription() {
		return description;
	}

	public void setDescription(SummaryDescription description) {
		this.description = description;
	}

	public LocalDate getReturnToTrainingDate() {
		return returnToTrainingDate;
	}

	public void setReturnToTrainingDate(LocalDate returnToTrainingDate) {
		this.returnToTrainingDate = returnToTrainingDate;
	}

	public String getReportedBy() {
		return reportedBy;
	}

	
	
	public ProblemEntry[] getAllProblemEntries() {
		return problemEntries;
	}



	/**
	 * True only when the array exists and holds at least one entry.
	 */
	public boolean hasProblemEntries() {
		return getAllProblemEntries() != null && getAllProblemEntries().length > 0;
	}

	/**
	 * Title and subtitle for the headline. The package constructor puts the problem kind in the
	 * title and the diagnosis name in the subtitle.
	 */
	public static class SummaryDescription {
		private String title;
		private String subtitle;
		
		
		public SummaryDescription(String title, String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getSubtitle() {
			return subtitle;
		}
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		
	}

	public static class ProblemEntry {
		private Severity severity;
		private String title;
		private String problem;
		private String description;
		
		/**
		 * Reads the data in flat groups of four strings: severity ordinal, title, problem and
		 * description. For example, {"2","A","B","C"} gives one entry with Severity.values()[2].
		 * Leftover strings that do not fill a group of four are ignored, because the length is
		 * divided by 4 and rounded down.
		 */
		public static ProblemEntry[] createFromXpsData(String[] data) {
			ProblemEntry[] ret = new ProblemEntry[data.length / 4];
			for( int i=0; i<ret.length; i++ ) {
				ret[i] = new ProblemEntry();
				ret[i].severity = Severity.values()[Integer.parseInt(data[i*4 + 0])];
				ret[i].title = data[i*4 + 1];
				ret[i].problem = data[i*4 + 2];
				ret[i].description = data[i*4 + 3];
			}
			return ret;
		}
		
		public Severity getSeverity() {
			return severity;
		}
		public void setSeverity(Severity severity) {
			this.severity = severity;
		}
		public String getTitle() {
			// The getters return "" for null text, while toString prints the raw fields.
			return title == null ? "" : title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getProblem() {
			return problem == null ? "" : problem;
		}
		public void setProblem(String problem) {
			this.problem = problem;
		}
		public String getDescription() {
			return description == null ? "" : description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		@Override
		public String toString() {
			return severity + " / " + title + " / " + problem + " / " + description;
		}
		
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the patient is compared, using EqualsBuilder's null-aware equality.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PlayerSummary that = (PlayerSummary) o;

		return new EqualsBuilder()
				.append(patient, that.patient)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// The hash uses the same single field as equals, with seeds 17 and 37, so the two stay
		// consistent.
		return new HashCodeBuilder(17, 37)
				.append(patient)
				.toHashCode();
	}
}
