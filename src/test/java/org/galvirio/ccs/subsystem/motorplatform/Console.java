/*
 * Test harness that starts a subsystem through Bootstrap with System.out captured into a buffer,
 * runs console lines and polls the output. run marks the buffer's current size, and printed and
 * await see only text after that mark, so each expect checks the output of its own command onward.
 * Output stays redirected until close, which stops the tree and restores the saved stream, so
 * every Console must be closed.
 */
package org.galvirio.ccs.subsystem.motorplatform;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.Bootstrap;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.drivers.aerotech.AerotechPro165;
import org.galvirio.ccs.subsystem.motorplatform.bot.BaseEnsemble;

/**
 * Starts a subsystem from its shipped description as the launcher does, runs console lines on it
 * and reads back what it prints.
 */
public class Console implements AutoCloseable {

    private static final PrintStream STDOUT = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Map<String, Object> tree;
    private volatile int mark;

    public Console(String name) throws Exception {
        // Redirected before start, so start-up output is captured too; autoflush makes each
        // println visible to await at once.
        System.setOut(new PrintStream(printed, true));
        tree = Bootstrap.start(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T component(String path) {
        return (T) tree.get(path);
    }

    /**
     * The controller driver that the Ensemble at the path talks to.
     */
    public AerotechPro165 driver(String path) throws ReflectiveOperationException {
        // aero is private to BaseEnsemble, so the field is taken from that class and read off the
        // Ensemble at the path.
        Field field = BaseEnsemble.class.getDeclaredField("aero");
        field.setAccessible(true);
        return (AerotechPro165) field.get(tree.get(path));
    }

    /**
     * Runs one line; await then looks at what is printed from here on.
     */
    public Object run(String line) throws Exception {
        mark = printed.size();
        return Bootstrap.execute((Subsystem) tree.values().iterator().next(), line);
    }

    /**
     * Waits up to ten seconds for printed text that matches, within one line.
     */
    public String await(String regex) throws InterruptedException {
        Matcher match = null;
        // 200 tries 50 ms apart make the ten seconds; without DOTALL a dot stops at a line break,
        // which keeps a match within one line.
        for (int i = 0; i < 200; i++) {
            match = Pattern.compile(regex).matcher(printed());
            if (match.find()) {
                return match.group();
            }
            Thread.sleep(50);
        }
        return fail("Nothing matches " + regex + " in:\n" + printed());
    }

    /**
     * What was printed since the last run.
     */
    public String printed() {
        return printed.toString().substring(mark);
    }

    public String expect(String line, String regex) throws Exception {
        run(line);
        return await(regex);
    }

    @Override
    public void close() {
        Bootstrap.stop(tree);
        System.setOut(STDOUT);
    }
}
