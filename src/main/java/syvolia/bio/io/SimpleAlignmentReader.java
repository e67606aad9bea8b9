/*
 * Builds an alignment of the given data type from text lines, where each usable line holds a
 * sequence name followed by its sequence.
 */
package syvolia.bio.io;

import syvolia.bio.HashMapAlignment;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

import pal.datatype.DataType;

public class SimpleAlignmentReader {
	
	public static final HashMapAlignment readAlignmnet(LineNumberReader lnr, DataType dt) throws IOException{
		HashMapAlignment hma = new HashMapAlignment();
		hma.setDataType(dt);
		String line =lnr.readLine();
		while (line!= null){
			StringTokenizer st = new StringTokenizer(line, "\t \r\n;:");
			// Lines with fewer than two tokens are skipped, and tokens after the second are
			// ignored, so "a ACGT;x" adds sequence ACGT under the name a.
			if (st.countTokens() > 1){
				String name = st.nextToken();
				String sequence = st.nextToken();
				hma.addAlignedSequenceString(name, sequence);
			}
			line = lnr.readLine();			
		}		
		return hma;
	}

}
