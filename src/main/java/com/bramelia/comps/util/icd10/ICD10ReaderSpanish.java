/*
 * Builds diagnosis entries from a three-column tab-separated list of code, text and leaf flag,
 * skipping the header row. Rows flagged "1" become entries, and every other row becomes a group.
 * Each entry is tagged with the string form of each group whose ICD10ReaderFinnishCSV.CodeAndText
 * captures test accepts its code.
 */
package com.bramelia.comps.util.icd10;

import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;
import com.bramelia.comps.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ICD10ReaderSpanish implements ICD10ReaderI {
    private final File _file;


    private static File getFile() {
        if( MedicalConstants.isVladsComputer() ) {
            return new File( "C:\\tmp\\icd-10\\ESP\\csv-by-rowan.txt" );
        } else {
            return new File( "C:\\Tomcat 9.0\\data\\icd-10\\ESP\\csv-by-rowan.txt" );
        }
    }


    public ICD10ReaderSpanish(File f) {
        _file = f;
    }

    public ICD10ReaderSpanish() {
        this( getFile() );
    }

    @Override
    public ArrayList<JsonTemplateForInjuryOrIllness> traverseTheTree() throws Exception {
        ArrayList<String> lines = FileUtils.readLines( _file, "UTF-8" );
        // Drops the header row; an empty file makes this throw IndexOutOfBoundsException.
        lines.remove( 0 );

        ArrayList<String[]> cells = new ArrayList<>( lines.size() );
        for( String next : lines ) {
            // Trailing empty cells are dropped by split, so a row whose flag cell is empty has
            // only two cells and is rejected below.
            String[] arr = next.split( "\t" );
            if( arr.length != 3 ) {
                throw new RuntimeException( "Unexpected line " + next + " of length " + arr.length );
            }
            cells.add( arr );
        }

        ArrayList<ICD10ReaderFinnishCSV.CodeAndText> tags = new ArrayList<>();
        for( String[] next : cells ) {
            // Only the exact flag "1", after trimming, marks a leaf; "0" or any other text makes
            // the row a group.
            boolean isLeaf = next[2] != null && next[2].trim().equals( "1" );
            if( isLeaf ) {
                continue;
            }
            tags.add( new ICD10ReaderFinnishCSV.CodeAndText( next[0], next[1] ) );
        }


        ArrayList<JsonTemplateForInjuryOrIllness> ret = new ArrayList<>();
        for( String[] next : cells ) {
            boolean isLeaf = next[2] != null && next[2].trim().equals( "1" );
            if( !isLeaf ) {
                continue;
            }

            JsonTemplateForInjuryOrIllness nev = ICD10ReaderI.create(next[ 0 ] );
            ret.add( nev );
            nev.name = next[ 1 ];
            nev.diagnosticCode = next[ 0 ];

            ArrayList<String> myTags = new ArrayList<>();
            // Each entry is tested against every group in file order, so its tags keep that order.
            for( ICD10ReaderFinnishCSV.CodeAndText cat : tags ) {
                if( cat.captures( nev.diagnosticCode ) ) {
                    myTags.add( cat.toString() );
                }
            }
            nev.tags = myTags.toArray( new String[ myTags.size() ] );
        }

        return ret;
    }


    public static void main(String[] args) throws Exception {
        // Prints each entry with its tags to standard output.
        for( JsonTemplateForInjuryOrIllness next : new ICD10ReaderSpanish().traverseTheTree() ) {
            System.out.println( next.toString() + ": " + Arrays.toString( next.tags ) );
        }
    }
}
