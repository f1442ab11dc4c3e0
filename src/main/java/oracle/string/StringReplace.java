package oracle.string;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class StringReplace {
    String m_fileName = null;
    String m_searchString = null;
    String m_replaceString = null;
    boolean m_ignoreCase = false; // default treats upper and lower as different

    // Show the usage message
    private static void showUsage()
    {
        System.out.println("Usage: StringReplace -file (-f) file path \n     -search (-s) search string \n     -replace (-r) replace string \n     -ignore (-i) ignore case");
    }
    
    // Parse the command line options the user entered
    private void parseCmdLine(String args[])
    {
        int i = 0;
        String fileName = null;
        String srchstr = null;
        String replstr = null;
        
        // Parsing stops at the first argument that does not start with "-". An option whose next
        // argument starts with "-", or a search value that is empty, gets no value, which leads to
        // the usage message.
        while (i < args.length && args[i].startsWith("-"))
        {
            String arg = args[i++];

            if (arg.equals("-ignore") || arg.equals("-i"))
                m_ignoreCase = true;
            else if (arg.equals("-file") || arg.equals("-f"))
            {
                if (i < args.length && !args[i].startsWith("-"))
                    fileName = args[i++];
            }
            else if (arg.equals("-search") || arg.equals("-s"))
            {
                if (i < args.length && !args[i].startsWith("-") && !args[i].isEmpty())
                    srchstr = args[i++];
            }
            else if (arg.equals("-replace") || arg.equals("-r"))
            {
                if (i < args.length && !args[i].startsWith("-"))
                    replstr = args[i++];
            } 
            else
                StringReplace.showUsage(); // unknown argument
        }
        
        // The fields stay null unless all three values were given. main checks m_fileName for
        // this.
        if (fileName != null && srchstr != null && replstr != null)
        {
            m_fileName = fileName;
            m_searchString = srchstr;
            m_replaceString = replstr;
        }
        else StringReplace.showUsage();
    } // parseCmdLine
    
    private void performSearchAndReplace()
    {
        String line = "";
        String temp_file_suffix = ".tmp";
        String tempFileName = m_fileName + temp_file_suffix;
        File tempFile = new File(tempFileName);
        File file = new File(m_fileName);
        
        // Check that the file exists
        if (!file.exists())
        {
            System.err.println("File does not exist: " + m_fileName); 
            // Every error path exits with status 0.
            System.exit(0);
        }
        
        boolean canOpen = false;
        
        try { canOpen = file.canRead(); }
        catch (SecurityException se) {canOpen = false; }
        
        // If we can't open the file, close the program
        if (!canOpen)
        {
            System.err.println("Cannot open: " + m_fileName);
            System.exit(0);
        }
        
        // The original is renamed to the .tmp name and read from there, while output is written
        // under the original name. The temp file is deleted only after both streams are closed
        // without a write error.
        try
        {
            // Rename the original file, so that no stale temp file is read in its place
            if (!file.renameTo(tempFile))
                throw new IOException();
            BufferedReader in =
                new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(tempFileName)));
            PrintWriter out =
                new PrintWriter(
                    new BufferedWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(m_fileName))));
                            
            // Read the file line by line
            do
            {
                // readLine drops line terminators, and println writes the platform line separator.
                line = in.readLine();
                if (line != null)
                {
                    // Search for and replace all occurrences of the string
                    out.println(replace(m_searchString, m_replaceString, line, m_ignoreCase));
                }
            }
            while (line != null);
            in.close();
            out.close();
            // PrintWriter does not throw, so a failed write keeps the original in the temp file
            if (out.checkError())
                throw new IOException();
            tempFile.delete();
        }
        catch (IOException ioex)
        {
            System.err.println("Error while reading file: " + m_fileName);
            System.exit(0);
        }
    }

    // Lower the case one char at a time, so the copy keeps the length of the original
    private static String lowerCase(String text)
    {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    /**
     * Replaces every occurrence of searchStr in textLine with replStr. For example, "ab" to "X" in
     * "cabdab" gives "cXdX". With ignoreCase, matches are found in lowered copies, but the
     * unmatched text is copied from the original line, so "cABd" gives "cXd".
     */
    private String replace(String searchStr,
        String replStr, String textLine, boolean ignoreCase)
    {
        String textLineCopy = "";
        String srchstr = searchStr;
            
        // If we're ignoring case, make both strings lower case
        if (ignoreCase)
        {
            // Make a copy, we don't want to change the actual string
            textLineCopy = lowerCase(textLine);
            srchstr = lowerCase(srchstr);
        }
        else textLineCopy = textLine;
        
        StringBuffer result = new StringBuffer("");
        int pos = 0;
        int srchStrLen = srchstr.length();
        // An empty line produces an empty result, because indexOf finds nothing and "" is
        // appended.
        do
        {
            pos = textLineCopy.indexOf(srchstr);
            if (pos == -1)
            {
                // Passed in string does not occur
                // Add the rest of the string to
                // the string buffer and bail
                result.append(textLine);
                // Emptying the copy ends the loop once no further match exists.
                textLineCopy = "";
                textLine = "";
            }
            else
            {
                int posEnd = pos + srchStrLen;
                // Append everything up to the found occurrence
                if (pos > 0)
                    result.append(textLine.substring(0, pos));
                // Append the replacement for the found occurrence
                result.append(replStr);
                // Both strings are cut by the same amount so positions found in the copy still
                // index the original line.
                textLineCopy = textLineCopy.substring(posEnd, textLineCopy.length());
                textLine = textLine.substring(posEnd, textLine.length());
            }
        }
        while (textLineCopy.length() != 0);
        return result.toString();
    }
    
    /**
     * Entry point. Exactly six or seven arguments are accepted: three option/value pairs plus an
     * optional ignore flag.
     */
    public static void main(String[] args)
    {
        StringReplace sr = new StringReplace();
        
        // Check for the command line arguments
        if (args != null && args.length >= 6 && args.length <= 7)
        {
            // Parse the command line options entered by the user
            sr.parseCmdLine(args);
            // Only run when all required options were given
            if (sr.m_fileName != null)
                sr.performSearchAndReplace();
        }
        else StringReplace.showUsage();
    }
}
