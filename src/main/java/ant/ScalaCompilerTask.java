/*
 * Runs the Scala compiler as a child process from Ant, building its command line from attributes
 * and nested filesets and logging its merged output. Setters append flags to a shared params list
 * in call order, while source files collect in a separate list. execute puts the compiler first,
 * then every param, then every file, and turns a nonzero exit or any failure into a
 * BuildException.
 */
package ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class ScalaCompilerTask extends Task
{
    /**
     * Filled by the file attribute and by each fileset; duplicates are kept and passed twice.
     */
    private ArrayList<File> files = new ArrayList<File>();
    /**
     * Each setter only appends, so setting an attribute twice repeats its flag, and a false flag
     * never removes an earlier one.
     */
    private ArrayList<String> params = new ArrayList<String>();
    private String scalac = "scalac";
    private Boolean logCommand = false;
    
    public void setLog(Boolean logCommand) {
        this.logCommand = logCommand;
    }

    public void setVerbose(Boolean flag) {
        if (flag) params.add("-verbose");
    }

    public void setDeprecation(Boolean flag) {
        if (flag) params.add("-deprecation");
    }

    public void setUnchecked(Boolean flag) {
        if (flag) params.add("-unchecked");
    }

    public void setFile(File file) {
        files.add(file);
    }

    public void setDestdir(File dir) {
        params.add("-d");
        params.add(dir.toString());
    }

    public void setSrcdir(File dir) {
        params.add("-sourcepath");
        params.add(dir.toString());
    }

    public void setScalac(File scalac) {
        this.scalac = scalac.toString();
    }

    public void setClasspath(Path classpath) {
        params.add("-cp");
        params.add(classpath.toString());
    }

    public void setClasspathref(Reference ref) {
        setClasspath(ref.getReferencedObject());
    }

    public void setAddparams(String addparams) {
        // Splits on runs of tabs and spaces; a leading space yields an empty first piece, which
        // the check drops, so " -feature  -Xlint" gives -feature and -Xlint.
        for (String param : addparams.split("[\\t ]+")) {
            if (!param.isEmpty()) params.add(param);
        }
    }

    public void addConfiguredFileSet(FileSet fs) {
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        File srcdir = ds.getBasedir();
        for (String name : ds.getIncludedFiles()) {
            // Included names are relative to the scanner's base directory, hence the join.
            files.add(new File(srcdir, name));
        }
    }

    public void execute() {
        if (files.isEmpty())
            throw new BuildException("'file' attribute or  nested <fileset> element required");

        try {
            ArrayList<String> cmd = new ArrayList<String>();
            cmd.add(scalac);
            for (String x : params) cmd.add(x);
            for (File x : files) cmd.add(x.toString());
            
            if(logCommand) {
                StringBuilder cmdLog = new StringBuilder();
                for(String cmdPart : cmd) { cmdLog.append(cmdPart); cmdLog.append(" "); }
                log(cmdLog.toString());
            }

            // Merging stderr into stdout lets one reader drain both.
            ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
            Process process = builder.start();
            
            StringBuffer output = new StringBuffer();

            try (BufferedReader rdr = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = "";
                while ((line = rdr.readLine()) != null) {
                    output.append(line + "\n");
                }
            }

            // Output is read to end of stream before waiting, so the child cannot stall on a full
            // pipe.
            int exit = process.waitFor();
            log(output.toString());
            if (exit != 0) throw new BuildException(scalac + " exited with code " + exit);
        } catch (Throwable t) {
            // BuildExceptions pass through unchanged; anything else is wrapped.
            throw t instanceof BuildException ? (BuildException)t : new BuildException(t);
        }
    }
}
