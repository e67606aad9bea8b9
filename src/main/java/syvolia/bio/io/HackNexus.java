package syvolia.bio.io;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;

public class HackNexus {

	/**
	 * Copies the lines between a "matrix" line and an "END;" line to ps with bracketed text
	 * removed. Both markers match ignoring case, and errors are printed rather than thrown.
	 */
	public static final void convertNexus(LineNumberReader lnr, PrintStream ps){
		String line = null;
		boolean inComment = false;
		try{
			//TODO throw error for incorrect format
			while (!(line = lnr.readLine()).equalsIgnoreCase("matrix"));

			line = lnr.readLine();

			while (line!= null && !line.equalsIgnoreCase("END;")){
				// a comment left open on an earlier line runs up to the first ']'
				if (inComment){
					int end = line.indexOf(']');
					inComment = end < 0;
					line = inComment ? "" : line.substring(end + 1);
				}
				// strip bracketed comments from the line
				while (line.indexOf('[') >= 0){
					int bgn = line.indexOf('[');
					int end = line.indexOf(']', bgn);
					inComment = end < 0;
					// A '[' at the very start drops the whole line, including any text after the
					// ']'; a '[' with no ']' after it drops the rest of the line and the comment
					// goes on in the next lines.
					if (bgn == 0){
						line = "";
					}else if (end < 0 || end == line.length() -1){
						line = line.substring(0, bgn);                     
					}else{
						line = line.substring(0, bgn) + line.substring(end + 1, line.length());

					}
				}
				ps.println(line);
				line = lnr.readLine();       
			}
		}catch (Exception e){
			System.err.println("EXP:" + line);
			e.printStackTrace();
		}
	}

	public static void main(String[] args){
		if (args.length == 0){
			convertNexus(new LineNumberReader(new InputStreamReader(System.in)), System.out);
		}
	}
}
