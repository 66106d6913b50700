/*
 * Training status change request naming the user, problem, status template and comment; with no
 * annotations, Gson uses the field names as keys.
 */
package com.bramelia.comps.data.servermsg;

public class SrChangeTrainingStatusFromXps extends ServerRequest {
	public long xpsUser;
	public String problemId;
	public Integer returnToTrainingDate; // optional
	public String trainingStatusTemplate;
	public String coachComment;
}
