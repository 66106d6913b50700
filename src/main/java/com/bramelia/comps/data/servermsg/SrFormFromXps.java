/*
 * Form record holding ids, a date, a name and data. Unlike the request classes, it does not extend
 * ServerRequest, and its toString returns its JSON.
 */
package com.bramelia.comps.data.servermsg;

import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.util.JsonUtils;

import java.time.LocalDate;

public class SrFormFromXps {
	public long xpsFormId;
	public LocalDate formDate;
	public String formName;
	public long xpsPatient;
	public long xpsClub;
	public JsonSelfReporting.XpsData data;

	@Override
	public String toString() {
		return JsonUtils.toJson(this);
	}
}
