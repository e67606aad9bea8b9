package syvolia.bio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

/**
 * reads a file like pipeline writing it out again each line ends in a semi-colon
 * will randomly sample lines from a file
 * 
 *
 */
public class RandomLineSampler
{
    public static String HELP = "Usage: RandomLineSampler [-n #NoSamples] inputFile|- outputFile|-";

    public static void main(String[] args)
    {
        // Two arguments copy the input, and four sample it, with the count in args[1]; args[0] is
        // not read. Any other count prints usage and exits with status 0.
        if (!((args.length==4)||(args.length==2)))
        {
            System.out.println(HELP);
            System.exit(0);
        }
        
        if (args.length==2)
        {
            basicPipeline(args);
            System.exit(0);
        }
        
        sampleFile(args);        
    }
    
    public static void basicPipeline(String[] args)
    {
        PrintStream out = System.out;       
        InputStream in = System.in;
        try
        {
            if (!args[0].equals("-"))
            in = new FileInputStream(args[0]);
            if (!args[1].equals("-"))
            out = new PrintStream(new FileOutputStream(args[1]));
            
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
            String line=null;
            while ((line=lnr.readLine())!=null)
            {
                // Lines that already end in a semicolon are written unchanged; others get one
                // appended.
                if (line.endsWith(";"))
                    out.println(line);
                else
                    out.println(line+";");
            }
        }
        catch (IOException io)
        {
            io.printStackTrace();
            System.exit(-1);
        }
    }
    
    public static void sampleFile(String[] args)
    {
        PrintStream out = System.out;       
        InputStream in = System.in;
        try
        {
            int sampleSize = Integer.parseInt(args[1]);
            if (!args[2].equals("-"))
                in = new FileInputStream(args[2]);
            if (!args[3].equals("-"))
                out = new PrintStream(new FileOutputStream(args[3]));
            
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
            String line=null;
            //First count these lines so can setup random number
            int lineCount=0;
            // The first pass counts the lines and keeps them, so standard input can be read
            // again. An empty input makes nextInt throw, which is caught and exits with -1.
            StringBuffer lines = new StringBuffer();
            while ((line=lnr.readLine())!=null)
            {
                lineCount++;
                lines.append(line).append('\n');
            }
            // now generate numbers to sample
            Random rand = new Random();
            // Sampling is with replacement, so an index can repeat. Sorting lets a single forward
            // pass serve every index.
            int[] rnd = new int[sampleSize];
            for (int i=0; i<rnd.length; i++)
                rnd[i]=rand.nextInt(lineCount);
            Arrays.sort(rnd);
            
            // The second pass reads the kept lines again from the first.
            lnr = new LineNumberReader(new java.io.StringReader(lines.toString()));
            // When an index repeats, the skip loop does not run and the previous line is written
            // again. Indices 2,2,5 write line 2 twice, then line 5.
            for (int i=0; i<rnd.length; i++)
            {
                // skip forward until the 0-based line rnd[i] has been read
                while (lnr.getLineNumber()<=rnd[i])
                    line = lnr.readLine();
                if (line.endsWith(";"))
                    out.println(line);
                else
                    out.println(line+";");
            }
        }
        catch (Exception io)
        {
            io.printStackTrace();
            System.exit(-1);
        }
    }
}
