/*
 * Builds injury and illness entries from an eight-column tab-separated table, skipping the header
 * and rows whose third cell is "chapter". Each remaining row with a code becomes one entry, named
 * by its second cell and flagged external. Its tags are those of the third to sixth cells that
 * hold real content. A third cell of exactly "Medical" makes the entry an illness, and anything
 * else an injury.
 */
package com.bramelia.comps.util.icd10;

import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;
import com.bramelia.comps.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class OSIICSReader implements ICD10ReaderI {
    private final File _file;


    private static File getFile() {
        if( MedicalConstants.isVladsComputer() ) {
            return new File( "C:\\tmp\\icd-10\\OSIICS\\OSIICS-13.5.2.txt" );
        } else {
            return new File( "C:\\Tomcat 9.0\\data\\icd-10\\OSIICS\\OSIICS-13.5.2.txt" );
        }
    }


    public OSIICSReader(File f) {
        _file = f;
    }

    public OSIICSReader() {
        this( getFile() );
    }


    /**
     * Removes no-break and zero-width spaces anywhere in the text, then trims the ends. Otherwise
     * such characters would keep two equal values apart and let placeholders slip past the filter.
     */
    private static String trim(String txt) {
        if( txt == null ) return txt;
        return StringUtils.trim( txt.replace( "\u00A0", "" ).replace( "\u200B", "" ) );
    }

    @Override
    public ArrayList<JsonTemplateForInjuryOrIllness> traverseTheTree() throws Exception {
        ArrayList<String> lines = FileUtils.readLines( _file, "UTF-8" );
        lines.remove( 0 );

        ArrayList<String[]> cells = new ArrayList<>( lines.size() );
        for( String next : lines ) {
            // A limit of -1 keeps trailing empty cells, so a row whose last columns are blank
            // still counts eight cells.
            String[] arr = next.split( "\t", -1 );
            // The chapter test runs before the length check, so chapter rows of any width are
            // skipped; a row with fewer than three cells throws ArrayIndexOutOfBoundsException
            // here.
            if( arr[ 2 ].trim().equals( "chapter" ) ) {
                continue;
            }
            if( arr.length != 8 ) {
                throw new RuntimeException( "Unexpected line " + next + " of length " + arr.length );
            }
            cells.add( arr );
        }

        // Placeholder values that never become tags; the empty string keeps blank cells out as
        // well.
        HashSet<String> nothingValuable = new HashSet<>();
        nothingValuable.add( "Non-specific" );
        nothingValuable.add( "Unknown" );
        nothingValuable.add( "Multiple systems or not otherwise specified" );
        nothingValuable.add( "Unknown, or not specified" );
        nothingValuable.add( "Multiple" );
        nothingValuable.add( "" );

        ArrayList<JsonTemplateForInjuryOrIllness> ret = new ArrayList<>();
        for( String[] next : cells ) {
            String code = trim(next[0]);
            String diagnosis = trim(next[1]);
            String bodyPart = trim(next[2]);
            String tissue = trim(next[3]);
            String pathology = trim(next[4]);
            // The seventh and eighth cells are required by the length check but not read.
            String medicalSystem = trim(next[5]);

            ArrayList<String> myTags = new ArrayList<>();
            // Tags keep column order, so a row with body part "Unknown" and the other three cells
            // filled gets three tags, starting with the tissue.
            if( !nothingValuable.contains( bodyPart ) ) myTags.add( bodyPart );
            if( !nothingValuable.contains( tissue ) ) myTags.add( tissue );
            if( !nothingValuable.contains( pathology ) ) myTags.add( pathology );
            if( !nothingValuable.contains( medicalSystem ) ) myTags.add( medicalSystem );

            // Checked after the tags are built, so a row with no code is logged to standard error
            // and dropped whole.
            if( code.isEmpty() ) {
                System.err.println( "no code in "+ Arrays.toString( next ) );
                continue;
            }

            // Exact, case-sensitive match on the cleaned body-part value.
            JsonTemplateForInjuryOrIllness nev = bodyPart.equals( "Medical" ) ? new JsonTemplateForIllness() : new JsonTemplateForInjury();
            nev.external = true;
            ret.add( nev );
            nev.name = diagnosis;
            nev.diagnosticCode = code;
            nev.tags = myTags.toArray( new String[ myTags.size() ] );
        }

        return ret;
    }


    public static void main(String[] args) throws Exception {
        for( JsonTemplateForInjuryOrIllness next : new OSIICSReader().traverseTheTree() ) {
            System.out.println( next.toString() + ": " + Arrays.toString( next.tags ) );
        }
    }
}
