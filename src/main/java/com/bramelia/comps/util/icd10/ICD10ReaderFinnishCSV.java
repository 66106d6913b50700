/*
 * Wraps a catalogue group code and its text, and tests whether a diagnosis code falls into that
 * group.
 */
package com.bramelia.comps.util.icd10;

/**
 * Holds the group codes of a catalogue, which other readers use as tags.
 */
public class ICD10ReaderFinnishCSV {

    public static class CodeAndText {
        private final String code;
        private final String text;

        public CodeAndText(String code, String text) {
            this.code = code;
            this.text = text;
        }

        @Override
        public String toString() {
            return code+" "+text;
        }

        /**
         * A range "A00-A09" captures every code from its lower to its upper bound, the upper bound
         * compared by prefix, so "A09.9" is inside. Any other group code captures by prefix.
         */
        public boolean captures(String diagnosticCode) {
            // Only the group code is trimmed; the diagnosis code is compared as given.
            String group = code.trim();
            if( group.contains( "-" ) ) {
                String from = group.substring( 0, group.indexOf( "-" ) );
                String to = group.substring( group.indexOf( "-" ) + 1 );
                // The comparisons are lexicographic. For "A00-A09", "A05" is inside, "A09.9" is
                // inside through the prefix test, and "A10" is outside.
                return from.compareTo( diagnosticCode ) <= 0
                        && ( to.compareTo( diagnosticCode ) >= 0 || diagnosticCode.startsWith( to ) );
            }
            return diagnosticCode.startsWith( group );
        }
    }
}
