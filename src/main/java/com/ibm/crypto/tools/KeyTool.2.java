package com.ibm.crypto.tools;

import java.io.PrintStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * Command-line tool whose options are matched through collator against entries of stringTable,
 * with messages read from resources.
 */
public final class KeyTool {

    /**
     * Static, so a verbose flag set while parsing stays on for every later instance in the same
     * JVM and is readable in run's catch block.
     */
    private static boolean verbose;

    private String alias = null;
    private String dname = null;
    private String dname2 = null;
    private boolean verbose2 = false;
    /**
     * A value of -1 means no key size was given on the command line.
     */
    private int keySize = -1;
    private boolean forceFlag = false;
    private long validityDays = 90L;

    private String alias2 = null;
    private String distinguishedName = null;
    private String distinguishedName2 = null;
    private String destAlias = null;
    private String defaultAlias = stringTable[119];
    private String inputFile = null;
    private String outputFile = null;
    private Vector commands = null;
    final private HashMap optionMap = new HashMap();

    private String storeType = null;
    private String destAlias2 = null;
    private String providerName = null;
    private String classPath = null;
    private char[] storePassword = null;
    private char[] keyPass = null;
    private char[] keyPassword = null;
    private char[] entryPassword = null;
    private char[] secretPassword = null;
    private char[] destKeyPass = null;
    private char[] newKeyPass = null;
    private char[] caPass = null;
    private String signerName = null;
    private boolean noPrompt2 = false;
    private boolean listAllAliases = false;
    private boolean protectedAuth = false;
    private boolean keyPassSame = false;

    private char[] password = null;
    private String destStoreType = null;
    /**
     * Arrays use identity equality, so this set keeps every array added, even two passwords with
     * the same characters.
     */
    private Set<char[]> enteredPasswords = new HashSet<char[]>();
    private String importFile = null;
    private String certOutputFile = null;
    private boolean keyEntryPass = false;

    /**
     * Resource bundle to get the messages from.
     */
    private static final ResourceBundle resources;

    private static final Collator collator;

    private static final String[] stringTable;

    /**
     * Private, so instances exist only through main.
     */
    private KeyTool() {}

    // pass arguments along to run method directly
    public static void main(String args[]) {
        new KeyTool().run(args,System.out);
    }

    /**
     * Parses args into this instance's fields, then runs run2 with ps; the fields are not reset,
     * so each call needs a fresh instance.
     */
    public void run(String[] args, PrintStream ps) {
        try {
            parseArguments(args);
            run2(ps);
        } catch (Exception e) {
            // The match is on the exact class name, so a subclass of that exception takes one of
            // the other branches.
            if (e.getClass().getName().equals(stringTable[76])) {
                System.out.println(resources.getString(stringTable[77]) + e);
            } else if (verbose) {
                System.out.println(stringTable[78]);
                System.out.println(resources.getString(stringTable[77]) + e);
            } else {
                System.out.println(resources.getString(stringTable[78]) + e);
            }

            if (verbose) {
                e.printStackTrace();
            }
            System.exit(1);

        } finally {
            // clear the passwords passed in
            if (storePassword != null) {
                Arrays.fill(storePassword, ' ');
                storePassword=null;
            }
            if (keyPass != null) {
                Arrays.fill(keyPass, ' ');
                keyPass=null;
            }
            if (keyPassword != null) {
                Arrays.fill(keyPassword, ' ');
                keyPassword=null;
            }
            if (entryPassword != null) {
                Arrays.fill(entryPassword, ' ');
                entryPassword=null;
            }
            if (secretPassword != null) {
                Arrays.fill(secretPassword, ' ');
                secretPassword=null;
            }
            if (destKeyPass != null) {
                Arrays.fill(destKeyPass, ' ');
                destKeyPass=null;
            }
        }
    }

    void parseArguments(String args[]) {

        // An empty argument list goes straight to the usage text.
        if (args.length == 0)
            printUsageAndExit();

        int i;
        // A flag that takes a value advances i past it inside the loop, so that value may itself
        // start with "-".
        for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
            String flags = args[i];
            // Each command flag assigns alias, so when several are given only the last one counts.
            if (collator.compare(flags, stringTable[324]) == 0) {
                alias = stringTable[283];
            } else if (collator.compare(flags, stringTable[351]) == 0) {
                alias = stringTable[254];
            } else if (collator.compare(flags, stringTable[364]) == 0 ||
                    collator.compare(flags, stringTable[345]) == 0) {
                alias = stringTable[229];
            } else if (collator.compare(flags, stringTable[355]) == 0 ||
                    collator.compare(flags, stringTable[346]) == 0) {
                alias = stringTable[266];
            } else if (collator.compare(flags, stringTable[142]) == 0) {
                printUsageAndExit();
                return;
            } else if (collator.compare(flags, stringTable[369]) == 0) {
                alias = stringTable[244];
            } else if (collator.compare(flags, stringTable[356]) == 0 ||
                    collator.compare(flags, stringTable[347]) == 0) {
                alias = stringTable[219];
            } else if (collator.compare(flags, stringTable[334]) == 0) {
                alias = stringTable[214];
            } else if (collator.compare(flags, stringTable[372]) == 0) {
                alias = stringTable[264];
            } else if (collator.compare(flags, stringTable[358]) == 0) {
                alias = stringTable[238];
            } else if (collator.compare(flags, stringTable[375]) == 0) {
                alias = stringTable[253];
            } else if (collator.compare(flags, stringTable[339]) == 0) {
                alias = stringTable[281];
            } else if (collator.compare(flags, stringTable[329]) == 0) {
                alias = stringTable[222];
            } else if (collator.compare(flags, stringTable[344]) == 0) {
                alias = stringTable[275];
            } else if (collator.compare(flags, stringTable[322]) == 0) {
                alias = stringTable[267];
            } else if (collator.compare(flags, stringTable[332]) == 0) {
                alias = stringTable[256];
            } else if (collator.compare(flags, stringTable[370]) == 0) {
                alias = stringTable[257];
            } else if (collator.compare(flags, stringTable[321]) == 0) {
                alias = stringTable[218];
            } else if (collator.compare(flags, stringTable[323]) == 0 ||
                    collator.compare(flags, stringTable[363]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                signerName = args[i];
            } else if (collator.compare(flags, stringTable[354]) == 0 ||
                    collator.compare(flags, stringTable[340]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                storePassword = args[i].toCharArray();
            } else if (collator.compare(flags, stringTable[320]) == 0 ||
                    collator.compare(flags, stringTable[327]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                storeType = args[i];
            } else if (collator.compare(flags, stringTable[319]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                password = args[i].toCharArray();
                // The array is both stored here and added to enteredPasswords, so the set and the
                // field refer to the same characters.
                enteredPasswords.add(password);
            } else if (collator.compare(flags, stringTable[366]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destStoreType = args[i];
            } else if (collator.compare(flags, stringTable[66]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                caPass = args[i].toCharArray();
                enteredPasswords.add(caPass);
            } else if (collator.compare(flags, stringTable[279]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                newKeyPass = args[i].toCharArray();
                enteredPasswords.add(newKeyPass);
            } else if (collator.compare(flags, stringTable[330]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destAlias2 = args[i];
            } else if (collator.compare(flags, stringTable[328]) == 0 ||
                    collator.compare(flags, stringTable[352]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                providerName = args[i];
            } else if (collator.compare(flags, stringTable[376]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                classPath = args[i];
            } else if (collator.compare(flags, stringTable[221]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // Overwritten in run's finally block, unlike password, caPass and newKeyPass.
                keyPassword = args[i].toCharArray();
            } else if (collator.compare(flags, stringTable[276]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destKeyPass = args[i].toCharArray();
            } else if (collator.compare(flags, stringTable[360]) == 0 ||
                    collator.compare(flags, stringTable[365]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                alias2 = args[i];
            } else if (collator.compare(flags, stringTable[349]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                distinguishedName = args[i];
            } else if (collator.compare(flags, stringTable[338]) == 0 ||
                    collator.compare(flags, stringTable[326]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destAlias = args[i];
            } else if (collator.compare(flags, stringTable[374]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                distinguishedName2 = args[i];
            } else if (collator.compare(flags, stringTable[335]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // A non-numeric value throws NumberFormatException, which reaches run's catch
                // block and ends the process with status 1.
                keySize = Integer.parseInt(args[i]);
            } else if (collator.compare(flags, stringTable[357]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                dname2 = args[i];
            } else if (collator.compare(flags, stringTable[318]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                dname = args[i];
            } else if (collator.compare(flags, stringTable[359]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // Same parse rule as the key size; without this flag the default of 90 stays.
                validityDays = Long.parseLong(args[i]);
            } else if (collator.compare(flags, stringTable[368]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                inputFile = args[i];
            } else if (collator.compare(flags, stringTable[337]) == 0) {
                // Clears alias2 from an earlier flag; a flag that sets alias2 placed after this
                // one sets it again, so order on the command line matters.
                alias2 = null;
                keyEntryPass = true;
            } else if (collator.compare(flags, stringTable[333]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                importFile = args[i];
            } else if (collator.compare(flags, stringTable[331]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                certOutputFile = args[i];
            } else if (collator.compare(flags, stringTable[348]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                defaultAlias = args[i];
            } else if (collator.compare(flags, stringTable[343]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                outputFile = args[i];
            } else if (collator.compare(flags, stringTable[373]) == 0 ||
                    collator.compare(flags, stringTable[341]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // The vector is created only on the first command flag; it stays null when no such
                // flag appears.
                if (commands == null)
                    commands = new Vector(3);
                commands.add(args[i]);
                // an optional value may follow the command after a separator flag
                if (args.length > i+1) {
                    String flag1 = args[i+1];
                    if (collator.compare(flag1, stringTable[353]) == 0) {
                        if (args.length==i+2) {
                            printUsageAndExit();
                        }
                        String value = args[i+2];
                        // Keyed by command name, so naming the same command twice with a value
                        // keeps only the later value, while commands holds both entries.
                        optionMap.put(args[i], value);
                        i+=2;
                    }
                }
            } else if (collator.compare(flags, stringTable[371]) == 0) {
                verbose2 = true;
            } else if (collator.compare(flags, stringTable[362]) == 0) {
                verbose = true;
            } else if (collator.compare(flags, stringTable[342]) == 0) {
                forceFlag = true;
            } else if (collator.compare(flags, stringTable[361]) == 0) {
                noPrompt2 = true;
            } else if (collator.compare(flags, stringTable[367]) == 0) {
                listAllAliases = true;
            } else if (collator.compare(flags, stringTable[350]) == 0) {
                keyPassSame = true;
            } else if (collator.compare(flags, stringTable[325]) == 0) {
                protectedAuth = true;
            } else {
                System.err.println(resources.getString(stringTable[336]) +
                        flags);
                printUsageAndExit();
            }
        }

        // The loop stops at the first argument that does not start with "-", so any argument left
        // over, or a run where no command flag set alias, ends in the usage text.
        if (i < args.length || alias == null)
            printUsageAndExit();
    }

}
