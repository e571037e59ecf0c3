/*
 * Runs targets of the Ant build file under src/test/resources in-process and checks the class
 * files, captured log and exceptions they produce. Each test calls run, which builds a fresh
 * Project, sends its log into the in-memory buffer and executes one target.
 */
package ant;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScalaCompilerTaskTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File base = new File("src/test/resources").getAbsoluteFile();
    /**
     * JUnit creates a new instance per test, so each test sees only its own log output.
     */
    private ByteArrayOutputStream log = new ByteArrayOutputStream();

    private void run(String target) {
        Project project = new Project();
        project.init();
        project.setBaseDir(base);
        // The compile test looks for class files in this temporary folder.
        project.setProperty("out", tmp.getRoot().getPath());
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        // Emacs mode drops the bracketed task-name prefix, so expected log text can match lines
        // literally.
        logger.setEmacsMode(true);
        project.addBuildListener(logger);
        ProjectHelper.configureProject(project, new File(base, "build.xml"));
        project.executeTarget(target);
    }

    @Test
    public void compilesFilesetAndFile() {
        run("compile");
        for (String name : new String[] {"Greeting", "Hello", "Extra"})
            assertTrue(name, new File(tmp.getRoot(), name + ".class").exists());
    }

    @Test
    public void passesOptionsInAttributeOrderBeforeFile() {
        run("options");
        String b = base.getPath();
        String args = "-d " + b + "/out -sourcepath " + b + "/src -cp " + b + "/a.jar:" + b
                + "/b -verbose -unchecked -feature -nowarn " + b + "/Extra.scala";
        // The command line is logged with a trailing space, then the same arguments appear again
        // as echo's output.
        assertThat(log.toString(), containsString("/bin/echo " + args + " \n" + args + "\n"));
    }

    @Test
    public void failsWhenScalacFailsOrIsMissing() {
        for (String target : new String[] {"failing", "missing"})
            assertThrows(target, BuildException.class, () -> run(target));
    }

    @Test
    public void refusesWithoutFile() {
        BuildException e = assertThrows(BuildException.class, () -> run("nofile"));
        // The message is compared exactly, double space included.
        assertEquals("'file' attribute or  nested <fileset> element required", e.getMessage());
    }
}
