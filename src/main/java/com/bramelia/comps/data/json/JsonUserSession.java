/*
 * Field holder for one login session, with no behavior. Both MFA flags are primitives and default
 * to false.
 */
package com.bramelia.comps.data.json;

import java.util.Date;

public class JsonUserSession {

	public Long id;
	public String accessToken;
	public Date sessionStart;
	public Date sessionEnd;
	public Long institution;
	public Long realUser;
	public boolean needsMfa;
	public boolean mfaOk;

}
