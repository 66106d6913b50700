/*
 * Reads a text file into a list of lines and writes a list of lines back to a file. Both methods
 * use the named charset when enc is given and the platform default charset when enc is null.
 */
package com.bramelia.comps.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FileUtils {
	public static ArrayList<String> readLines(File file, String enc) throws IOException {
		ArrayList<String> ret = new ArrayList<String>();
		// readLine strips the line terminators, so an empty file gives an empty list;
		// try-with-resources closes the reader even when reading throws.
		try (BufferedReader br = new BufferedReader(enc == null ? new FileReader(file) : new InputStreamReader(new FileInputStream(file), enc))) {
			String s = br.readLine();
			while (s != null) {
				ret.add(s);
				s = br.readLine();
			}
			return ret;
		}
	}

	public static void saveLines(ArrayList<String> lines, File file, String enc) throws IOException {
		// Both writer choices truncate an existing file; newLine adds the platform line separator
		// after every line, the last one included.
		try (BufferedWriter bw = new BufferedWriter(enc == null ? new FileWriter(file) : new OutputStreamWriter(new FileOutputStream(file), enc))) {
			for (String s : lines) {
				bw.write(s);
				bw.newLine();
			}
		}
	}

}
