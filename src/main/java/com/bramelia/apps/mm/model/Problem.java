/*
 * Adapts a server injury or illness record into an Entry. It copies the time, cached name,
 * return-to-training date and registering user's name, and translates the problem type. Deletion
 * is allowed only when no other user registered the problem and the session reports no
 * attachments, notes, pain registrations or treatments linked to it. The record itself is then
 * handed to the session for removal.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;

import java.time.LocalDate;

/**
 * An injury or illness.
 */
public class Problem extends Entry implements MaybeDeletable {
	
	private String type;
	private LocalDate returnToTraining;

	private JsonProblem problem;
	
	
	public Problem(JsonProblem problem, ServerSession session) {
		super();
		setPersisted(true);
		
		LocalDate date = problem.getTheTime();
		LocalDate returnToTraining = null;
		if( problem.returnToTraining != null ) {
			returnToTraining = problem.returnToTraining;
		}
		Long registeredBy = problem.registeredBy;

		// The user stays empty when there is no registering id or the session does not know the
		// id.
		String user = "";
		if( registeredBy != null ) {
			JsonRealUser realUser = session.findUser(registeredBy);
			if( realUser != null ) {
				user = realUser.firstName + " " + realUser.lastName;
			}
		}
		
		setDate(date);
		// Any problem type other than Illness is labelled as an injury.
		setType(problem.problemType.equals(ProblemType.Illness) ? MedicalApp.i18n.translate("Illness") : MedicalApp.i18n.translate("Injury"));
		setText(problem.cachedName);
		setReturnToTraining(returnToTraining);
		setUser(user);
		this.problem = problem;	
	}



	@Override
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}


	public LocalDate getReturnToTraining() {
		return returnToTraining;
	}

	public void setReturnToTraining(LocalDate returnToTraining) {
		this.returnToTraining = returnToTraining;
	}

	public JsonProblem getJsonProblem() {
		return this.problem;
	}

	/**
	 * @return null if can be deleted, else reason in readable format.
	 */
	@Override
	public String getReasonForNotBeingDeletableByLoggedOnUser(ServerSession ss) {
		// The checks run in order, and the first one that fails supplies the message. Ownership is
		// therefore reported before any linked items.
		try {
			
			if( getJsonProblem().registeredBy  != null  && getJsonProblem().registeredBy.longValue() != ss.getMe().id.longValue() ) {
				return MedicalApp.i18n.translate("This was not registered by you");
			}
			
			// Asks the session for all four kinds of linked items. Any non-empty array blocks
			// deletion, while null or empty arrays do not.
			ServerSession.ProblemPackage pp = ss.getStuffLinkedToProblem(problem, true, true, true, true);
			if( pp.attachments != null && pp.attachments.length > 0 ) {
				
				return MedicalApp.i18n.translate("You cannot delete an item with attachment(s)");
			}
			if( pp.notes != null && pp.notes.length > 0 ) {
				return MedicalApp.i18n.translate("You cannot delete an item with note(s)");
			}
			if( pp.pain != null && pp.pain.length > 0 ) {
				return MedicalApp.i18n.translate("You cannot delete an item with pain registration(s)");
			}
			if( pp.treatments != null && pp.treatments.length > 0 ) {
				return MedicalApp.i18n.translate("You cannot delete an item with treatment(s)");
			}
		} catch( Exception e ) {
			e.printStackTrace();
			return String.valueOf(e);
		}
		
		return null;
	}
	
	public void delete(ServerSession ss) throws Exception {
		ss.deleteProblem(getJsonProblem());
	}

	@Override
	public HealthCareEvent getWrapped() {
		// Returning the record lets Entry's sort key add its first-saved time of day.
		return problem;
	}
	
	
}
