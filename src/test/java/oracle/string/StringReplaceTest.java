package oracle.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs StringReplace.main as a user would, on temporary files.
public class StringReplaceTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private static final String NL = System.lineSeparator();

    // Write the text to a new temporary file and return it
    private File write(String text) throws Exception
    {
        File file = m_folder.newFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static String read(File file) throws Exception
    {
        return Files.readString(file.toPath());
    }

    @Test
    public void replacesEveryMatchInPlace() throws Exception
    {
        File file = write("ab cab abab\n\nAB stays xab\n");
        StringReplace.main(new String[] {"-f", file.getPath(), "-s", "ab", "-r", "X"});
        assertEquals("X cX XX" + NL + NL + "AB stays xX" + NL, read(file));
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void ignoreCaseKeepsUnmatchedTextAsWritten() throws Exception
    {
        File file = write("cABd Zz\naB\n");
        StringReplace.main(new String[] {"-i", "-f", file.getPath(), "-s", "ab", "-r", "X"});
        assertEquals("cXd Zz" + NL + "X" + NL, read(file));
    }

    @Test
    public void wrongArgumentsShowUsageAndLeaveTheFile() throws Exception
    {
        File file = write("ab\n");
        String[][] cases = {
            {"-f", file.getPath(), "-s", "ab"},
            {"-f", file.getPath(), "-s", "-r", "X", "-i"},
        };
        PrintStream stdout = System.out;
        try
        {
            for (String[] args : cases)
            {
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                System.setOut(new PrintStream(printed, true));
                StringReplace.main(args);
                assertTrue(printed.toString().startsWith("Usage: StringReplace -file (-f)"));
                assertEquals("ab\n", read(file));
            }
        }
        finally
        {
            System.setOut(stdout);
        }
    }

    // Error paths call System.exit, so this case runs in a child JVM
    @Test
    public void missingFileIsReported() throws Exception
    {
        File missing = new File(m_folder.getRoot(), "missing.txt");
        Process child = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), StringReplace.class.getName(),
            "-f", missing.getPath(), "-s", "a", "-r", "b").start();
        String stderr = new String(child.getErrorStream().readAllBytes());
        assertEquals(0, child.waitFor());
        assertEquals("File does not exist: " + missing.getPath(), stderr.trim());
        assertFalse(missing.exists());
    }
}
