/*
 * Base for spotlight fields over generic templates. It sets a 50-column preferred width and by
 * default sorts suggestions by their toString text.
 */
package com.bramelia.apps.mm.controls.spotlight;

import com.bramelia.comps.data.json.JsonGenericTemplate;

import java.util.Comparator;

public abstract class MedicalSpotlightSearchField<T extends JsonGenericTemplate> extends SpotlightTextField<T> {


    public MedicalSpotlightSearchField() {

        setPrefColumnCount(50);

        setComparator(Comparator.comparing(JsonGenericTemplate::toString));
    }


}
