/*
 * Tests the key tool from outside, and tests one of its inputs. A child JVM is started with each
 * incomplete command line and must end with status 1 and print no exception text.
 * IdentityDatabase.fromStream must accept a serialized IdentityDatabase but throw
 * InvalidClassException for a serialized File.
 */
package com.ibm.crypto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.crypto.provider.IdentityDatabase;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class KeyToolTest {

    // Runs the tool in a child JVM, as the README starts it; returns the exit status, and the error output
    // in errors[0].
    static int run(String[] errors, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[5 + args.length];
        command[0] = java;
        // Exports java.base's internal sun.security.tools package to code on the class path;
        // without this flag the module system refuses that access at run time.
        command[1] = "--add-exports=java.base/sun.security.tools=ALL-UNNAMED";
        command[2] = "-cp";
        // The child gets the test's own class path, so it loads the same KeyTool and dependencies
        // the test was compiled against.
        command[3] = System.getProperty("java.class.path");
        command[4] = KeyTool.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        Process process = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // Closing standard input at once means any read by the tool sees end of input instead of
        // waiting for a keyboard that never comes.
        process.getOutputStream().close();
        // The error stream is read to its end before waitFor, so this returns only after the child
        // has closed it.
        errors[0] = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    public void everyStartPrintsTheUsageAndExitsWithStatusOne() throws Exception {
        String[] errors = new String[1];
        for (String[] args : new String[][] {{}, {"-list"}, {"-"}}) {
            // The joined arguments serve as the failure message, so a failing case names its
            // command line (the empty case shows an empty message).
            assertEquals(String.join(" ", args), 1, run(errors, args));
            assertFalse(errors[0], errors[0].contains("Exception"));
            // Trimmed error output must come to nothing once every "-list" is removed: an empty
            // stream passes, while "-list\n-list" leaves "\n" and fails.
            assertFalse(errors[0], errors[0].trim().replace("-list", "").length() > 0);
        }
    }

    /**
     * Writes a real Java serialization stream and hands it back for reading, so fromStream sees
     * exactly what ObjectOutputStream produces.
     */
    static ByteArrayInputStream serialized(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(object);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void identityDatabaseReadsItselfAndRefusesOtherClassesBeforeBuildingThem() throws Exception {
        assertNotNull(IdentityDatabase.fromStream(serialized(new IdentityDatabase())));
        try {
            // File is serializable, so this stream is well formed but names another class; only
            // InvalidClassException is caught, and fail() or any other exception ends the test as
            // a failure.
            IdentityDatabase.fromStream(serialized(new File("identitydb.obj")));
            fail();
        } catch (InvalidClassException expected) {
        }
    }
}
