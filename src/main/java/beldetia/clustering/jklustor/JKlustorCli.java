/*
 * Parses the JKlustor command line, builds a clustering run from it and executes it. main sets
 * license information, checks the license and hands the arguments to run, which configures one
 * shared ChemFormatFactory (batch size, leaf and descriptor storage, fragment filtering,
 * descriptor and metric, input locations), creates the output actions and a single Clustor,
 * imports the inputs into the clustor's hierarchy, signals the end of import and then performs the
 * output actions in command line order. With -s it afterwards starts a listening server built over
 * the same factory and clustor. Options are fetched out of a TextUtil.ProcessArguments one at a
 * time, and whatever is left afterwards is treated as input locations. Failures that run detects
 * are reported as CommandLineConfigurationException, which main prints to standard error before
 * exiting.
 */
package beldetia.clustering.jklustor;

import beldetia.clustering.jklustor.backend.BemisMurcko;
import beldetia.clustering.jklustor.backend.Clustor;
import beldetia.clustering.jklustor.backend.DSSC;
import beldetia.clustering.jklustor.backend.KMeans;
import beldetia.clustering.jklustor.backend.LibraryMCS;
import beldetia.clustering.jklustor.backend.SphereExclusion;
import beldetia.clustering.jklustor.backend.oa.ChemFormatFactory;
import beldetia.clustering.jklustor.backend.oa.FormatFactory;
import beldetia.clustering.jklustor.backend.oa.IteratorWithException;
import beldetia.clustering.jklustor.backend.oa.OAException;
import beldetia.clustering.jklustor.backend.oa.OutputAction;
import beldetia.clustering.jklustor.boundary.CFPDFactory;
import beldetia.clustering.jklustor.boundary.ComparableDescriptor;
import beldetia.clustering.jklustor.boundary.ECFPDFactory;
import beldetia.clustering.jklustor.calculations.MMDS;
import beldetia.clustering.jklustor.logging.SimpleVLog;
import beldetia.clustering.jklustor.logging.VLog;
import beldetia.clustering.jklustor.server.CS;
import beldetia.clustering.jklustor.util.TextUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.SearchMode;
import com.beldetia.version.VersionInfo;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Frontend for beldetia clustering algorithms. See help string of the class for
 * usage.
 */
public class JKlustorCli implements Licensable {

    /**
     * Shared commons-logging logger; it handles trace and debug output and is also the target that
     * SimpleVLog forwards verbose messages to.
     */
    static final Log log = LogFactory.getLog(JKlustorCli.class);

    /**
     * Verbose message sink; it stays null when no -v, -vv or -vvv flag is given, and every verbose
     * call in run checks for null first.
     */
    VLog vlog = null;
    /**
     * Factory that collects all input, descriptor and storage settings. run replaces it with a
     * fresh instance, and the output actions, the clustor and the server are all built over this
     * same object.
     */
    ChemFormatFactory cff = null;

    /**
     * Levels below 1 switch verbose output off by nulling vlog. Any other level creates a
     * SimpleVLog that writes to standard error and to the shared logger at that detail level.
     */
    private void setVerboseLevel(int l) {
        if (l < 1) {
            vlog = null;
        } else {
            vlog = new SimpleVLog(log, System.err, l);
        }
    }

    /**
     * Run Klustor. See help string of the class for usage. Warning: this method
     * calls System.exit() if something unexpected happened.
     */
    public static void main(String[] args) throws IOException {
        // Registers the software information with the license handler before checkLicense runs, so
        // the license check is made against it.
        LicenseHandler.getInstance().setSoftwareInformation("Chemxon",
                "JKlustor CLI");
        // An empty or missing argument list is turned into a help request, so run prints the usage
        // text and returns without needing any input.
        if (args == null || args.length == 0) {
            args = new String[]{"-h"};
        }
        JKlustorCli jklustor = new JKlustorCli();
        // checkLicense may throw LicenseException, and main does not declare it. It therefore
        // propagates out of main unhandled, and run is never reached.
        jklustor.checkLicense();
        // Only CommandLineConfigurationException is caught. It is printed with its stack trace,
        // and the JVM exits with status -1. Any other runtime exception from run propagates
        // normally.
        try {
            jklustor.run(args);
        } catch (CommandLineConfigurationException ex) {
            System.err.println();
            System.err.println();
            System.err.println();
            System.err.println("Error executing JKlustor: " + ex.getMessage());
            System.err.println("Details: ");
            ex.printStackTrace();

            System.err.println();
            System.err.println();
            System.exit(-1);
        }
    }

    /**
     * The three flags are checked in increasing order, and each match overwrites the previous
     * level, so the most detailed one wins. For example, "-v -vvv" ends at level 3 because the
     * -vvv check runs last.
     */
    private void processVerboseSettings(TextUtil.ProcessArguments arg) {
        if (arg.fetchSingleArgument("-v")) {
            setVerboseLevel(1);
        }
        if (arg.fetchSingleArgument("-vv")) {
            setVerboseLevel(2);
        }
        if (arg.fetchSingleArgument("-vvv")) {
            setVerboseLevel(3);
        }
    }

    /**
     * Returns true when -h was given, after printing the usage text to standard error. run then
     * stops before parsing any other option.
     */
    private boolean processHelp(TextUtil.ProcessArguments arg) {
        if (arg.fetchSingleArgument("-h")) {
            System.err.println(getHelpString());
            return true;
        }
        return false;
    }

    /**
     * Splits an action spec at its first colon into a name and a parameter string, asks the
     * factory for that action and binds the new action to the factory. The clustor is bound later,
     * through setupClustor, once it has been built.
     */
    private OutputAction processOA(String s, FormatFactory<?, ?> ff) throws OAException {
        if (log.isTraceEnabled()) {
            log.trace("Processing output action " + s);
        }
        // Without a colon the whole string is the action name and the parameter stays empty. For
        // example, "wrclus" gives the name "wrclus" and the parameter "".
        String name = s;
        String param = "";
        // Only the first colon separates the name, so later colons stay in the parameter. For
        // example, "wrclus:sdf:fw.sdf" gives the name "wrclus" and the parameter "sdf:fw.sdf",
        // which the action parses itself.
        if (s.indexOf(':') >= 0) {
            name = s.substring(0, s.indexOf(':'));
            param = s.substring(s.indexOf(':') + 1);
        }
        if (log.isTraceEnabled()) {
            log.trace("Action name: " + name + " param: " + param);
        }
        // Errors from an unknown action name or a bad parameter surface as OAException, which the
        // callers wrap in CommandLineConfigurationException.
        OutputAction oa = ff.createOutputAction(ff.getAction(name), param);
        oa.setupFF(ff);

        return oa;
    }

    /**
     * Steps run in a fixed order: help, verbosity, storage flags, server port, output actions,
     * batch size, descriptor, clustering method, input locations, import, end-of-import
     * notification, output actions, then the optional server. Options must be fetched before the
     * leftover arguments are read as inputs, and the import must finish before any output action
     * runs.
     */
    void run(String[] args) throws CommandLineConfigurationException {
        if (log.isDebugEnabled()) {
            log.debug("JKlustorCli started");
        }
        // A new factory is created on every call, so settings from an earlier run call do not
        // carry over.
        cff = new ChemFormatFactory();
        boolean launchServer = false;
        int serverPort = -1;

        TextUtil.ProcessArguments arg = new TextUtil.ProcessArguments(args);

        // Help is handled before all other options, so "-h" combined with anything else prints
        // only the usage text.
        if (processHelp(arg)) {
            if (log.isTraceEnabled()) {
                log.trace("Help printed, returning.");
            }
            return;
        }
        processVerboseSettings(arg);

        // -l makes the factory keep leaf nodes and store intermediate structures, so the
        // individual inputs remain available for later use, for example by the server.
        if (arg.fetchSingleArgument("-l")) {
            cff.setLeavesRequired();
            cff.setStoreIntermediate();
            if (log.isTraceEnabled()) {
                log.trace("Store leaves set.");
            }
        }

        String s = null;

        // The port must be a parseable integer. An empty value and a non-numeric value both abort
        // the run, and launchServer becomes true only after a successful parse.
        if ((s = arg.fetchSingleArgumentWithParam("-s")) != null) {
            if (s.isEmpty()) {
                throw new CommandLineConfigurationException("No server listening port given");
            }
            try {
                serverPort = Integer.parseInt(s);
                launchServer = true;
            } catch (NumberFormatException e) {
                throw new CommandLineConfigurationException("Invalid server listening port: " + s, e);
            }
        }

        // Each -o occurrence is fetched in turn until none is left, so the actions keep the order
        // in which they appear on the command line and are later performed in that order.
        Vector<OutputAction> oas = new Vector<OutputAction>();
        while ((s = arg.fetchSingleArgumentWithParam("-o")) != null) {
            if (s.isEmpty()) {
                throw new CommandLineConfigurationException("No output action given.");
            }
            try {
                oas.add(processOA(s, cff));
            } catch (OAException e) {
                throw new CommandLineConfigurationException("Error creating output action " +
                        s, e);
            }
        }
        // A default "wrclus" action with an empty parameter is added only when no -o was given and
        // no server was requested. With -s and no -o, nothing is written before the server starts.
        if (oas.isEmpty() && !launchServer) {
            try {
                OutputAction a = processOA("wrclus", cff);
                oas.add(a);
                if (vlog != null) {
                    vlog.verbose("No output action(s) or server launch specified. Use default output action: " + a);
                }
            } catch (OAException e) {
                throw new CommandLineConfigurationException("Error creating output action wrclus", e);
            }
        }

        // The batch size must parse as an integer of at least 1. For example, "-bs 0" passes
        // parsing but fails the range check below, and "-bs x" fails parsing; both abort the run.
        if ((s = arg.fetchSingleArgumentWithParam("-bs")) != null) {
            if (s.isEmpty()) {
                throw new CommandLineConfigurationException("No batch size parameter given.");
            }
            int batchSize = 0;
            try {
                batchSize = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new CommandLineConfigurationException("Invalid batch size parameter " + s,
                        e);
            }
            if (batchSize < 1) {
                throw new CommandLineConfigurationException("Invalid batch size parameter " + batchSize);
            }
            cff.setBatchSize(batchSize);
        }

        if (arg.fetchSingleArgument("-l")) {
            cff.setLeavesRequired();
            cff.setStoreIntermediate();
        }

        // -sd also turns on leaf storage, because the descriptors are kept per individual
        // structure.
        if (arg.fetchSingleArgument("-sd")) {
            cff.setLeavesRequired();
            cff.setStoreDescriptors();
        }

        // Adds a raw input decorator to the factory. It is registered before any input is read, so
        // it applies to every input.
        if (arg.fetchSingleArgument("-lfin")) {
            cff.addRawDecorator(new ChemFormatFactory.LFin());
        }

        String d = null;
        // The descriptor spec is a base name with an optional suffix. For "cfp:tanimoto",
        // substring(4) skips "cfp:" and the factory receives "<metric>tanimoto</metric>". For
        // "ecfp:euclid", substring(5) skips "ecfp:". When no -d is given, the factory keeps
        // whatever descriptor it already has.
        if ((d = arg.fetchSingleArgumentWithParam("-d")) != null) {
            if (d.isEmpty()) {
                throw new CommandLineConfigurationException("No descriptor specified");
            }
            ComparableDescriptor desc = null;

            // The "cfp" branch is tested before "ecfp", but "ecfp" does not start with "cfp", so
            // the two branches never overlap.
            if (d.startsWith("cfp")) {
                if (d.length() > 3) {
                    desc = (new CFPDFactory()).getDescriptor("<metric>" + d.substring(4) +
                            "</metric>");
                    // A null descriptor from the factory means the metric name was not recognised,
                    // and the run stops with that name in the message.
                    if (desc == null) {
                        throw new CommandLineConfigurationException("Unknown metric: " + d.substring(4));
                    }
                } else {
                    // Passing null asks the factory for its default descriptor and metric.
                    desc = (new CFPDFactory()).getDescriptor(null);
                }
            } else if (d.startsWith("ecfp")) {
                if (d.length() > 4) {
                    desc = (new ECFPDFactory()).getDescriptor("<metric>" + d.substring(5) +
                            "</metric>");
                    if (desc == null) {
                        throw new CommandLineConfigurationException("Unknown metric: " + d.substring(5));
                    }
                } else {
                    desc = (new ECFPDFactory()).getDescriptor(null);
                }
            } else {
                throw new CommandLineConfigurationException("Unknown descriptor specification: " +
                        d);
            }
            cff.setDescriptor(desc);
        }

        // The clustering method is chosen by its name prefix. The numeric suffixes are parsed
        // directly with Double.parseDouble or Integer.parseInt and are not wrapped in
        // CommandLineConfigurationException.
        Clustor<?,?> clust = null;

        String clusts = arg.fetchSingleArgumentWithParam("-c");

        // "-c" with an empty value is rejected, while an absent -c falls through to the default
        // Bemis-Murcko clustering further down.
        if (clusts != null && clusts.isEmpty()) {
            throw new CommandLineConfigurationException("No clustering method specified.");
        }

        if (clusts != null) {
            if (log.isDebugEnabled()) {
                log.debug("Process clustering method: " + clusts);
            }
            // "bm" is matched exactly, so any text after it ends in the unknown-method error.
            if (clusts.equals("bm")) {
                if (log.isTraceEnabled()) {
                    log.trace("Constructing bm clustering");
                }
                clust = new BemisMurcko(cff);
            } else if (clusts.startsWith("sphex")) {
                if (log.isTraceEnabled()) {
                    log.trace("Constructing sphere exclusion clustering");
                }
                // The separation radius defaults to 1.0. For "sphex:0.4", substring(6) skips
                // "sphex:" and yields 0.4.
                double dist = 1.0;
                if (!clusts.equals("sphex")) {
                    dist = Double.parseDouble(clusts.substring(6));
                }
                clust = new SphereExclusion(cff, 2, dist);
            } else if (clusts.startsWith("kmeans")) {
                if (log.isTraceEnabled()) {
                    log.trace("Construct kmeans clustering");
                }
                // The cluster count defaults to 20. For "kmeans:50", substring(7) skips "kmeans:"
                // and yields 50.
                int k = 20;
                if (!clusts.equals("kmeans")) {
                    k = Integer.parseInt(clusts.substring(7));
                }
                clust = new KMeans(cff, k);
            } else if (clusts.startsWith("libmcs")) {
                if (log.isTraceEnabled()) {
                    log.trace("Construct libmcs clustering");
                }
                // LibraryMCS settings are applied to this instance after it is assigned to clust,
                // so clust and libmcs refer to the same configured object.
                LibraryMCS libmcs = new LibraryMCS(cff);
                clust = libmcs;

                // pa0 holds the colon-separated parts after the "libmcs" name. Only the first part
                // is consumed as the option list, and any part left over afterwards is reported
                // below as an unknown parameter.
                TextUtil.ProcessArguments pa0 = new TextUtil.ProcessArguments(clusts, "libmcs", ':');
                if (!pa0.isEmpty()) {
                    // The option list is split on ';' into named values. For example,
                    // "libmcs:lookahead=5;connected=false" sets the lookahead to 5 and turns off
                    // connected mode.
                    TextUtil.ProcessArguments pa = new TextUtil.ProcessArguments(pa0.fetchFirst(), ';');

                    // A lookahead below 1 is rejected. When the option is absent, LibraryMCS keeps
                    // its own lookahead.
                    Integer la = pa.fetchIntegerValue("lookahead");
                    if (la != null) {
                        if (la < 1) {
                            throw new CommandLineConfigurationException("Invalid lookahead size: " +
                                    la);
                        }
                        libmcs.setLookahead(la);
                    }

                    // A fresh DefaultMCS is installed whenever any option list is given, even one
                    // with only a lookahead. The fields not named in the list keep the DefaultMCS
                    // defaults.
                    LibraryMCS.DefaultMCS mces = new LibraryMCS.DefaultMCS();
                    Integer cs = pa.fetchIntegerValue("mincomponentsize");
                    if (cs != null) {
                        mces.setMinExtraFragmentSize(cs);
                    }

                    SearchMode sm = pa.fetchEnumValue("searchmode",
                            SearchMode.class);
                    if (sm != null) {
                        mces.setSearchMode(sm);
                    }

                    Boolean connected = pa.fetchBooleanValue("connected");
                    if (connected != null) {
                        mces.setConnectedMode(connected);
                    }

                    libmcs.setMCS(mces);

                    // Every recognised option was fetched out of pa, so anything still left is an
                    // unknown key or a value that could not be parsed, and it stops the run.
                    if (!pa.isEmpty()) {
                        throw new CommandLineConfigurationException("Unknown or invalid libmcs clustering option " +
                                pa.fetchFirst());
                    }
                }

                if (!pa0.isEmpty()) {
                    throw new CommandLineConfigurationException("Unknown or invalid libmcs clustering parameter " +
                            pa0.fetchFirst());
                }

            } else if (clusts.startsWith("mmds")) {
                if (log.isTraceEnabled()) {
                    log.trace("Construct mmdf clustering");
                }
                // The cluster count defaults to 20. For "mmds:10", substring(5) skips "mmds:" and
                // yields 10, which is passed to DSSC together with a new MMDS calculation.
                int k = 20;
                if (!clusts.equals("mmds")) {
                    k = Integer.parseInt(clusts.substring(5));
                }

                clust = new DSSC(cff, k, new MMDS());
            } else {
                throw new CommandLineConfigurationException("Unknown clustering method " +
                        clusts);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No clustering method specified, yse default clustering method");
            }
            // Without -c, Bemis-Murcko clustering is used over the same configured factory.
            clust = new BemisMurcko(cff);
        }

        // The clustor exists only at this point, so the output actions, which were created earlier
        // against the factory, are bound to it now.
        for (OutputAction oa : oas) {
            oa.setupClustor(clust);
        }

        // Every argument not fetched as an option above becomes an input location, in command line
        // order. An option placed after this point would be treated as an input.
        while (!arg.isEmpty()) {
            cff.addInputLocation(arg.fetchFirst());
        }

        // At least one input is required, even when only a server launch was requested.
        if (cff.getInputCount() == 0) {
            throw new CommandLineConfigurationException("No input specified. Use -h for help.");
        }


        // do import        
        int tic = 0; // total input count
        // The outer iterator yields one molecule iterator per input location. Each is imported
        // into the clustor's hierarchy in turn, and the per-input counts are summed into tic for
        // the verbose report.
        try {
            IteratorWithException<IteratorWithException<Molecule,IOException>,IOException> ii =
                    cff.iterateMultipleInputs();
            while (ii.hasNext()) {
                IteratorWithException<Molecule, IOException> i = ii.next();
                if (vlog != null) {
                    vlog.verbose("Import structures from " + i);
                }
                // The import into the hierarchy happens here. The verbose line that follows also
                // reports the size of level group 1 of that hierarchy after each input.
                int ic = clust.getHC().importMolecules(i, vlog);
                tic += ic;
                if (vlog != null) {
                    vlog.verbose("Imported " + ic + " structures from the input. (Total " +
                            tic + " structures; " + clust.getHC().getLevelGroup(1).size() +
                            " in tree)");
                }
            }
        } catch (IOException e) {
            throw new CommandLineConfigurationException("Error importing: " + e.getMessage(),
                    e);
        }

        if (log.isTraceEnabled()) {
            log.trace("Notify allImportFinished");
        }

        if (vlog != null) {
            vlog.verbose("All import finished.");
        }

        // Must run after every input has been imported and before any output action, because the
        // clustering results are read by the actions that follow.
        clust.getHC().notifyAllImportFinished();

        // At the highest verbosity, the descriptor summary and the whole hierarchy tree are
        // rendered into a buffer and logged after import.
        if (vlog != null && vlog.isVVVerboseEnabled()) {
            vlog.vvverbose("Descriptor: " + cff.getDescriptor().getFactory().getSummaryString());
            StringBuffer sb = new StringBuffer();
            clust.getHC().getTree().toString(sb, 2, 2);
            vlog.vvverbose("Tree:");
            vlog.vvverbose(sb.toString());
        }

        if (log.isTraceEnabled()) {
            log.trace("Import finished, do export");
        }

        if (vlog != null && vlog.isVVerboseEnabled()) {
            vlog.vverbose("Process output actions:");
            for (OutputAction a : oas) {
                vlog.vverbose(a.toString());
            }
        }

        // Actions are performed in list order, and the first IOException stops the run, so later
        // actions are not performed.
        for (OutputAction a : oas) {
            try {
                a.perform(clust, vlog);
            } catch (IOException e) {
                throw new CommandLineConfigurationException("Error executing " +
                        a.getShortName(), e);
            }
        }

        // The server starts only after all output actions have finished, and it is given the same
        // factory and clustor, so it presents the results that were already computed.
        if (launchServer) {
            final VLog vlog_f = vlog;
            // Registers a hook that prints a shutdown notice when the JVM exits, for example when
            // the server loop is interrupted. The notice goes to the verbose log if it is enabled
            // and to standard error otherwise.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    final String msg = "JKlustor shutting down.";
                    if (vlog_f != null && vlog_f.isVerboseEnabled()) {
                        vlog.verbose(msg);
                    } else {
                        System.err.println(msg);
                    }
                }
            });
            // Server status messages always reach the user, either through the verbose log or,
            // when verbose output is off, directly on standard error.
            if (vlog != null && vlog.isVerboseEnabled()) {
                vlog.verbose("Launch listening server on port " + serverPort);
            } else {
                System.err.println("Launch listening server on port " + serverPort);
            }
            try {
                // runListeningLoop is called on the given port, and the "Server returned" message
                // is printed only after that call returns.
                CS cs = new CS(cff, clust);
                cs.getServer().runListeningLoop(serverPort);
                if (vlog != null && vlog.isVerboseEnabled()) {
                    vlog.verbose("Server returned.");
                } else {
                    System.err.println("Server returned.");
                }
            } catch (IOException ex) {
                throw new CommandLineConfigurationException("Exception running server", ex);
            }

        }

    }

    /**
     * Returns the fixed usage text that processHelp prints.
     */
    private static String getHelpString() {
        return helpstr;
    }

    private static final String helpstr =
            "JKlustor - clustering command line frontend v0.07   (c) 1999-" +
            VersionInfo.getBuildYear() + " Example Labs\n" +
            "\n" +
            "This tool provides command line access to various clustering implementations.\n" +
            "\n" +
            "Command line usage:\n" +
            "  jklustor [options] inputs ...  or\n" +
            "  jklustor.bat [options] inputs ... \n" +
            "  Reads molecules from given inputs (files or URL) and group them by one of the\n" +
            "  implemented clustering methods. The results are then exported to the standard\n" +
            "  output or into files. Results can be presented by a lightweight HTTP server.\n" +
            "\n" +
            "OPTIONS\n" +
            "\n" +
            "-h          Print this help to std err\n" +
            "\n" +
            "-v          Turn on verbose mode. Use -vv or -vvv to be more verbose.\n" +
            "            Verbose messages will be forwarded to the logger at DEBUG level.\n" +
            "\n" +
            "-c <clus>   Specify clustering method to use\n" +
            " Clustering methods:\n" +
            "   bm         Use Bemis-Murcko framework based clustering (default)\n" +
            "   sphex[:<rsep>]\n" +
            "              Use single level sphere exclusion clustering\n" +
            "     <rsep>     Minimal separation between cluster centroids\n" +
            "   kmeans[:<k>]\n" +
            "              Use K-Means clustering\n" +
            "     <k>        Targeted cluster count\n" +
            "   libmcs[:<opts>]\n" +
            "              Use LibraryMCS clustering\n" +
            "     <opts>     LibMCS fine tune options, each separated with \";\" characters.\n" +
            "       lookahead=<n>\n" +
            "                  Set  lookahead   pair  count  parameter  of  the   clustering\n" +
            "                  algorithm.\n" +
            "       mincomponentsize=<n>\n" +
            "                  Set minComponentSize parameter of \"mces\"\n" +
            "       connected=[true|false]\n" +
            "                  Set connected  parameter  of \"mcs\".  Use \"false\"\n" +
            "                  to create disconnected (multifragment) cluster representants.\n" +
            "                  Default is \"true\"\n" +
            "       searchmode=[FAST|NORMAL]\n" +
            "                  Set searchMode parameter of \"mcs\". Default is \"FAST\".\n" +
            "       EXAMPLES:\n" +
            "         jklustor ... -c libmcs ....\n" +
            "           Default Library MCS clustering\n" +
            "         jklustor ... -c libmcs:connected=false ...\n" +
            "           Use Library MCS clustering with disconnected cluster representants.\n" +
            "   mmds[:<k>] Use Maximal-Minimal Dissimilarity Selection based clustering.\n" +
            "     <k>        Targeted cluster count\n" +
            "\n" +
            "-d <desc>[:<metrics>]\n" +
            "            Specify molecular descriptor and optionally the metric to use.\n" +
            "            Please note that certain clustering  algorithms can be incompatible\n" +
            "            with  certain descriptors or  metrics. It is always  safe to not to\n" +
            "            specify descriptors or metrics.\n" +
            " Descriptors:\n" +
            "   cfp        Example Labs' chemical fingerprint (default)\n" +
            "              Supported dissimilarity metrics:\n" +
            "              tanimoto, manhattan, euclid, euclidsqr, commonbits\n" +
            "   ecfp       Example Labs' ECFP fingerprint implementation\n" +
            "              tanimoto, manhattan, euclid, euclidsqr, commonbits\n" +
            "\n" +
            "-s <port>   After executing clustering and performing all output actions launch\n" +
            "            listening HTTP server on the given port. The clustering results can\n" +
            "            be viewed in a browser  opening http://localhost:8181 (when  passed\n" +
            "            8181 as the value of <port>)\n" +
            "            Note  that option -l (store  individual  inputs) might  be required\n" +
            "            since using server mode does not necessarily store inputs.\n" +
            "\n" +
            "-l          Store individual input structures regardless of output actions.\n" +
            "            This  option  possibly  needed  when using server  mode. Note t hat\n" +
            "            certain  clustering a lgorithms  and  output  actions  requres  the\n" +
            "            storage  of  the  individual  input  structures.  In this  case the\n" +
            "            storage is automatic, passing option -l is not needed.\n" +
            "\n" +
            "-sd         Store descriptor objects for inidividual structures\n" +
            "            In cases when  descriptor  storage is not required by a  clustering\n" +
            "            algorithm then  descriptors for inputs are not  calculated. However\n" +
            "            a user  might  want to cache them for example  speed up HTTP server\n" +
            "            operation. (If descriptors  are not stored then they are calculated\n" +
            "            on the fly.)\n" +
            "\n" +
            "-lfin       Keep  only the largest  framgments of input structures. If set then\n" +
            "            smaller  fragments of inputs ill be  discarded during  import. Only\n" +
            "            the   largest  fragment   will   be   considered  when  calculating\n" +
            "            descriptors or storing structures\n" +
            "\n" +
            "-o <action> Specifies a desired output action. If no -o or -s argument given\n" +
            "            then one default output action will be executed. If multiple output\n" +
            "            actions specified then all will be executed in the given order.\n" +
            "            The default action is equivalent with \"-o wrclus:smi:-:all\"\n" +
            "\n" +
            " Output actions:\n" +
            "\n" +
            "   wrclus[:<format>[:<location>[:<opts>]]]\n" +
            "              Write found clusters. Default when no output action and no server\n" +
            "              launch is specified.\n" +
            "     <format>   Output format to use (defalt: \"smiles\")\n" +
            "       smiles     Output cluster  representants to smiles, set molecule name to\n" +
            "                  a string representing the cluster ID and cluster size.\n" +
            "       sdf        Output cluster representants in sdf format. Set molecule name\n" +
            "                  to  cluster  ID  and set the following SDF  properties (using\n" +
            "                  clustering method sort name as <CM>):\n" +
            "                    \"BELDETIA.<CM>.CLUSTERID\"     cluster ID\n" +
            "                    \"BELDETIA.<CM>.CLUSTERSIZE\"   cluster size\n" +
            "                    \"BELDETIA.<CM>.CLUSTERSMILES\" cluster representant\n" +
            "                                                  structure stored in SMILES\n" +
            "                                                  format\n" +
            "     <location> Output location (default: \"-\")\n" +
            "       -          Write to the standard output\n" +
            "       <fname>    Write to file \"<fname>\"\n" +
            "     <opts>     Cluster export options, separated by \";\" characters\n" +
            "       <level>    Clustering level to use\n" +
            "                  To select  lowest level (the one just above the leaves) use\n" +
            "                  one of \"f\" \"fine\" \"finest\" \"l\" \"lower\" \"lowest\".\n" +
            "                  To select highest level then use one of\n" +
            "                  \"r\" \"rough\" \"roughest\" \"u\" \"upper\".\n" +
            "                  Append +N or -N to move selected level N step(s)\n" +
            "       ascs       Write clusters in ascending order by size\n" +
            "       descs      Write clusters in descending order by size\n" +
            "       s<expr>    Select cluster sizes to export (does not affect ordering)\n" +
            "       id<expr>   Select cluster ids to export (default: \"all\")\n" +
            "\n" +
            "   wrmols[:<format>[:<location>[:<opts>]]]\n" +
            "              Write clustered molecules\n" +
            "     <format>   Output format to use (default: \"smiles\")\n" +
            "       smiles     Output cluster  members to smiles, set molecule molecule name\n" +
            "                  to the associated parent cluster ID\n" +
            "       sdf        Output  cluster  members  to sdf, set  molecule  name to  the\n" +
            "                  associated  parent  cluster  ID  and  set  the  following SDF\n" +
            "                  properties (using clustering method sort name as <CM>):\n" +
            "                    \"BELDETIA.<CM>.CLUSTERID\"     associated cluster ID\n" +
            "                    \"BELDETIA.<CM>.CLUSTERSMILES\" associated cluster\n" +
            "                                                  representant structure stored\n" +
            "                                                  in SMILES format\n" +
            "     <location> Output location (default: \"-\")\n" +
            "       -          Write to the standatd output\n" +
            "       <fname>    Write to one or  more file. If \"<fname>\"  contains  character\n" +
            "                  \"*\" then one file  per  writen  cluster will  be  created  by\n" +
            "                  substituting the associated cluster ID. In this case \"?\" will\n" +
            "                  be substituted to  cluster size. Using 0<d> characters before\n" +
            "                  \"*\" and \"?\" will result in left \"0\" padding\n" +
            "                  Example: ... -o \"wrmols:sdf:cluster_*.sdf\" ...\n" +
            "       <opts>   Export options, separated by \";\" characters\n" +
            "         <level>  Clustering level to use\n" +
            "                  To select lowest level (the one just above the leaves) use\n" +
            "                  \"f\" \"fine\" \"finest\" \"l\" \"lower\" \"lowest\".\n" +
            "                  To select highest level then use\n" +
            "                  \"r\" \"rough\" \"roughest\" \"u\" \"upper\".\n" +
            "                  Append +N or -N to move selected level N step(s)\n" +
            "         s<expr>  Select cluster sizes to export\n" +
            "         id<expr> Select cluster IDs to export. (default: \"all\")\n" +
            "                  Use  \"all\"  to select  all clusters  or use  a \",\"  separated\n" +
            "                  cluster ID/open or closed ID interval list.\n" +
            "                  Example: ... -o \"wrmols:sdf:out.sdf:id-4,6,8-10,12-\" ...\n" +
            "\n" +
            "   wrstat[:<format>[:<location>]]\n" +
            "              Write cluster size statistics\n" +
            "     <format>   statistics detail level\n" +
            "       brief      write brief summary (cluster counts, covarage)\n" +
            "       normal     write normal  summary  (default) (same  as brief plus cluster\n" +
            "                  size vs frequency table)\n" +
            "       full       write full details (same as normal and more detailed coverage\n" +
            "                  statistics written)\n" +
            "       xml        write XML formatted statistics\n" +
            "     <location> Output location (default: \"-\")\n" +
            "       -          Use standard output (default)\n" +
            "       <fname>    Write to text file\n" +
            "\n" +
            "  none        Do  nothing.  Can be useful for  test/debug  purposes. Specifying\n" +
            "              this output action alone will prevent the execution of default\n" +
            "              output action.\n" +
            "\n" +
            "Options for fine tuning:\n" +
            "\n" +
            "-bs <count> Set batch size. The given  structure count  will read at a time and\n" +
            "            processed  consecutively. Note  that  certain clustering algorithms\n" +
            "            need to read all structures before starting processing. These cases\n" +
            "            are  also  affected by batch size: some preprocessing  (calculating\n" +
            "            descriptors) might be executed.\n" +
            "\n" +
            "INPUTS\n" +
            "\n" +
            "  The command line arguments which were  not parsed as options specifies inputs\n" +
            "  to read and process.  One can use file names, URL-s or \"-\" to read from the\n" +
            "  standard input. Structure also can be specified inline assert SMILES sources\n" +
            "  or chemical names.\n" +
            "\n" +
            "EXAMPLES\n" +
            "\n" +
            "  jklustor -v http://www.example-labs.example/shared/libMCS/default.sdf\n" +
            "           Enumerate frameworks in SMILES format on the standard output\n" +
            "\n" +
            "  jklustor -v -l -s 8181 -c sphex:0.4 http://www.example-labs.example/shared/libMCS/default.sdf\n" +
            "           Invoke sphere exclusion clustering (using dissmilaity radius 0.4)\n" +
            "           on the given data set; store input structures and present results\n" +
            "           with builtin lightweight HTTP server.\n" +
            "           When clustering process finished connect browser to http://localhost:8181\n" +
            "\n" +
            "  jklustor C CC CCC C1CC1 C1CCC1 -o none -v\n" +
            "           Read inline structures and do nothing with them\n" +
            "\n" +
            "  jklustor C CC CCC C1CC1 C1CCC1 -o wrclus:sdf:fw.sdf\n" +
            "           Read inline structures and write frameworks to fw.sdf\n" +
            "\n" +
            "  cat SC100.sdf | jklustor - -o wrclus:smiles:- -o wrclus:sdf:frameworks.sdf -o \"wrmols:sdf:cluster_*.sdf\"\n" +
            "           Read structures from standard input, write frameworks to\n" +
            "           the output in smiles and to file frameworks.sdf in sdf\n" +
            "           format; write input structures grouped by framework\n" +
            "           to files cluster_0.sdf, cluster_1.sdf ...\n" +
            "\n" +
            "  cat SC100.sdf | jklustor - -o \"wrmols:sdf:cluster_*.sdf:id-5,15,20-25,40-\"\n" +
            "           write only specified clusters to files";


    /**
     * Asks the shared license handler whether "JKlustor" is licensed for the current license
     * environment, without throwing.
     */
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("JKlustor", licenseEnvironment);
    }
    /**
     * License environment string passed with every check. It starts out as an empty string and can
     * be replaced through setLicenseEnvironment.
     */
    private String licenseEnvironment = "";

    /**
     * Changes the environment used by later isLicensed and checkLicense calls. main calls
     * checkLicense without setting it, so that check uses the initial value.
     */
    public final void setLicenseEnvironment(String string) {
        licenseEnvironment = string;
    }

    /**
     * Unlike isLicensed, this reports an unlicensed state by throwing LicenseException, which main
     * lets propagate.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("JKlustor", licenseEnvironment);
    }

    /**
     * Checked exception that run uses for bad options and for wrapped import, output and server
     * failures. main catches it, prints its message and stack trace, and then exits.
     */
    public static class CommandLineConfigurationException extends Exception {

        public CommandLineConfigurationException(String message) {
            super(message);
        }

        public CommandLineConfigurationException() {
        }

        public CommandLineConfigurationException(Throwable cause) {
            super(cause);
        }

        public CommandLineConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
