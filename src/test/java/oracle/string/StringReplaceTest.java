package oracle.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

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

    // An empty search value used to loop without end
    @Test(timeout = 10000)
    public void wrongArgumentsShowUsageAndLeaveTheFile() throws Exception
    {
        File file = write("ab\n");
        String[][] cases = {
            {"-f", file.getPath(), "-s", "ab"},
            {"-f", file.getPath(), "-s", "-r", "X", "-i"},
            {"-f", file.getPath(), "-s", "", "-r", "X"},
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

    // Error paths call System.exit, so StringReplace runs in a child JVM, started by a shell
    // command that is given the java command as its arguments. Returns what it printed to stderr.
    private static String runChild(String shell, File file) throws Exception
    {
        Process child = new ProcessBuilder("bash", "-c", shell + "; exec \"$0\" \"$@\"",
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), StringReplace.class.getName(),
            "-f", file.getPath(), "-s", "a", "-r", "b").start();
        String stderr = new String(child.getErrorStream().readAllBytes());
        assertEquals(0, child.waitFor());
        return stderr.trim();
    }

    @Test
    public void missingFileIsReported() throws Exception
    {
        File missing = new File(m_folder.getRoot(), "missing.txt");
        assertEquals("File does not exist: " + missing.getPath(), runChild("true", missing));
        assertFalse(missing.exists());
    }

    @Test
    public void failedWriteOrRenameKeepsTheText() throws Exception
    {
        // The file may grow to 1 KB only, so the rewrite fails and the original stays in .tmp
        String text = "a".repeat(3000) + "\n";
        File file = write(text);
        assertEquals("Error while reading file: " + file.getPath(),
            runChild("trap '' XFSZ; ulimit -f 1", file));
        assertEquals(text, read(new File(file.getPath() + ".tmp")));

        // The folder cannot change, so the rename fails and a stale .tmp must not be read
        File folder = m_folder.newFolder();
        file = new File(folder, "a.txt");
        Files.writeString(file.toPath(), "current\n");
        Files.writeString(new File(folder, "a.txt.tmp").toPath(), "stale\n");
        assumeTrue(new ProcessBuilder("chattr", "+i", folder.getPath()).start().waitFor() == 0);
        try
        {
            assertEquals("Error while reading file: " + file.getPath(), runChild("true", file));
            assertEquals("current\n", read(file));
        }
        finally
        {
            new ProcessBuilder("chattr", "-i", folder.getPath()).start().waitFor();
        }
    }
}
