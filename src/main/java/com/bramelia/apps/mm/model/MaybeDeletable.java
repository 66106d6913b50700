package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.datasource.ServerSession;

/**
 * Something that can be deleted, and maybe is deletable by the user
 */
public interface MaybeDeletable {
	/**
	 * @return null if can be deleted, else reason in readable format.
	 */
	public String getReasonForNotBeingDeletableByLoggedOnUser(ServerSession ss);

	/**
	 * Removes the item through the given session; failures reach the caller as exceptions.
	 */
	public void delete(ServerSession ss) throws Exception;
	
}
