/*
 * Base class for tests that run the command line in the same JVM. Before each test, standard
 * output and error are redirected into byte buffers, and after it the saved streams are put back.
 * run clears both buffers first, so each call's output can be read on its own.
 */
package beldetia.clustering.jklustor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

/**
 * Captures standard output and error around each test that runs JKlustorCli.run.
 */
public abstract class CliCapture {

    final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    PrintStream out0, err0;

    @Before
    public void capture() {
        out0 = System.out;
        err0 = System.err;
        // Autoflush makes every println reach the buffer at once, so out.toString() after run sees
        // all the text.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(out0);
        System.setErr(err0);
    }

    /** Runs the program behind the licence check and returns what it wrote to standard output. */
    String run(String... args) throws Exception {
        out.reset();
        err.reset();
        new JKlustorCli().run(args);
        return out.toString();
    }
}
