/*
 * Parses the command line with Apache Commons CLI and dispatches on the first argument.
 * "--version" prints the value read from a properties resource. "--help" prints usage built from
 * the user options only. Anything else is parsed against the union of user and advanced options,
 * and the collected settings go to EtdModelGeneration, whose exec() runs the generation. A parse
 * failure prints the parser's message and exits with status 1.
 */
import dsp.common.Param;
import dsp.common.SystemSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import network.parser.EtdModelGeneration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Main class with the main operation and argument parsing
 */
public class Main {

    /**
     * These long option names also serve as keys when reading values back from the CommandLine, so
     * renaming one changes both the accepted flag and the lookup.
     */
    private static final String FILE_PATH_ARG = "filePath";
    private static final String OUT_DIR_ARG = "outDirPath";
    private static final String DEBUG_ARG = "debug";
    private static final String TEST_ARG = "test";
    private static final String LOG_ARG = "log";
    private static final String HW_TYPE_ARG = "hw";
    private static final String OPT_LEVEL_ARG = "opt";
    private static final String VERSION_ARG = "version";
    private static final String HELP_ARG = "help";

    /**
     * Main for execution
     *
     * @param args os arguments passed to the execution
     */
    public static void main(String[] args) {

        // Only the first argument is checked for --version or --help. With no arguments it is the
        // empty string, so the default branch runs and the parse fails on the required -f option.
        String arg0 = args.length > 0 ? args[0] : "";
        Options userOptions = getUserOptions();
        Options advOptions = getAdvancedOptions();
        // The merged set is what the parser accepts, so the advanced flags work even though they
        // never appear in help output.
        Options totalOptions = uniteOptions(userOptions, advOptions);

        switch (arg0) {
            case "--version":
                try {
                    String releaseVer = readVersionProperties();
                    System.out.println(releaseVer);
                } catch (IOException e) {
                    System.out.println(e);
                }
                break;
            case "--help":
                HelpFormatter formatter = new HelpFormatter();
                // Only userOptions are printed, so -d, -test and -log stay out of the usage text.
                formatter.printHelp("DspConv", getHelpHeader(), userOptions, getHelpFooter());
                break;
            default:
                parseArguments(args, totalOptions);
                break;
        }
    }

    /**
     * Parses the arguments for the Dspconv run
     *
     * @param args the command line arguments
     * @param options the options to be used for parsing
     */
    private static void parseArguments(String[] args, Options options) {
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            // With stopAtNonOption set to true, the parser stops at the first unrecognized token
            // and leaves it and every later token as plain arguments instead of throwing.
            cmd = parser.parse(options, args, true);
            // The filePath option is marked required, so parse throws MissingOptionException when
            // it is absent, and this value is set whenever execution reaches here.
            String execModelPath = cmd.getOptionValue(FILE_PATH_ARG);
            String outDirPath = null;
            boolean debugMode = false;
            boolean testMode = false;
            // These are the defaults when the flags are absent: no output directory, both modes
            // off, and log level "off".
            String logLevel = "off";
            if (cmd.hasOption(OUT_DIR_ARG)) {
                outDirPath = cmd.getOptionValue(OUT_DIR_ARG);
            }

            if (cmd.hasOption(DEBUG_ARG)) {
                debugMode = true;
            }

            if (cmd.hasOption(TEST_ARG)) {
                testMode = true;
            }

            if (cmd.hasOption(LOG_ARG)) {
                logLevel = cmd.getOptionValue(LOG_ARG);
                // The log option's argument is optional, so a bare "-log" yields null here and
                // behaves the same as omitting the option.
                if (logLevel == null) {
                    logLevel = "off";
                }
            }

            // Level 3 is used whenever -opt is not given.
            int optLevel = 3;
            if (cmd.hasOption(OPT_LEVEL_ARG)) {
                String optLevelStr = cmd.getOptionValue(OPT_LEVEL_ARG);
                optLevel = new Param(optLevelStr).getInt();
            }

            // generate the ETD model
            EtdModelGeneration etdModelGeneration = new EtdModelGeneration(
                    execModelPath,
                    outDirPath,
                    debugMode,
                    testMode,
                    logLevel,
                    optLevel);

            // Only ParseException is caught below, so any exception thrown during generation
            // propagates out of main.
            etdModelGeneration.exec();

        } catch (ParseException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Handle the arguments received by the user at the main:
     * the file path, the out directory path, the hw type, the optimization level, help and version
     *
     * @return options the option list for use of the arguments parsing
     */
    private static Options getUserOptions() {
        Options options = new Options();

        Option filePath = new Option("f", FILE_PATH_ARG, true, "the file path of execModel (.pb)");
        filePath.setArgName("EXEC MODEL PATH");
        filePath.setRequired(true);
        options.addOption(filePath);

        Option outDirPath = new Option("o", OUT_DIR_ARG, true, "the output dir path of the execModel");
        outDirPath.setArgName("OUTPUT DIR PATH");
        outDirPath.setRequired(false);
        options.addOption(outDirPath);

        // This option has only a short name, so it is given on the command line as "-hw".
        Option hwType = new Option(HW_TYPE_ARG, true, "String, caracal or tiger");
        hwType.setRequired(false);
        hwType.setOptionalArg(true);
        options.addOption(hwType);

        Option optLevel = new Option(OPT_LEVEL_ARG, true, "optimization level (0=realTime optimized, 1=configuration optimized)");
        optLevel.setRequired(false);
        optLevel.setOptionalArg(true);
        options.addOption(optLevel);

        // These options are long-only, so they appear in help as --help and --version. main acts
        // on them only when they are the very first argument.
        Option help = Option.builder()
                .longOpt(HELP_ARG)
                .desc("help information").required(false).build();
        options.addOption(help);

        Option version = Option.builder()
                .longOpt(VERSION_ARG)
                .desc("version information").required(false).build();
        options.addOption(version);
        return options;
    }

    private static Options getAdvancedOptions() {
        Options options = new Options();

        Option isDebugMode = new Option("d", DEBUG_ARG, false, "boolean, debugMode enable flag");
        isDebugMode.setRequired(false);
        options.addOption(isDebugMode);

        // The short and long names are the same, so both "-test" and "--test" are accepted.
        Option isTestMode = new Option("test", TEST_ARG, false, "boolean, testMode enable flag");
        isTestMode.setRequired(false);
        options.addOption(isTestMode);

        Option isLogFileOn = new Option(LOG_ARG, true, "boolean, log file flag");
        isLogFileOn.setRequired(false);
        isLogFileOn.setOptionalArg(true);
        options.addOption(isLogFileOn);

        return options;
    }

    /**
     * Options are copied into a fresh set. Options.addOption keys by name, so an option in
     * options2 with the same key as one in options1 would replace it; the names used here are all
     * distinct.
     */
    private static Options uniteOptions(Options options1, Options options2) {
        Options outOptions = new Options();

        for (Option option : options1.getOptions()) {
            outOptions.addOption(option);
        }
        for (Option option : options2.getOptions()) {
            outOptions.addOption(option);
        }
        return outOptions;
    }

    private static String getHelpHeader() {
        String helpHeader = "DspConv(c) 2018 Acme Devices Inc.";

        return helpHeader;
    }

    private static String getHelpFooter() {
        String helpFooter = "Generating etdModel " + SystemSettings.LINE_SEP + "> DspConv -f <execModel_file_path> -o <output_directory_path>";

        return helpFooter;
    }

    private static String readVersionProperties() throws IOException {
        // The file is looked up through the system class loader. When it is missing, the method
        // returns an empty string and --version prints an empty line.
        String resourceName = "dspconv_version.properties";
        URL tmpURL = ClassLoader.getSystemResource(resourceName);
        if (tmpURL != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(tmpURL.openStream()));
            try {
            String inputLine;
            // The first "version=" line with a non-empty value wins. A line with an empty value is
            // skipped, and scanning continues.
            while ((inputLine = in.readLine()) != null)
                if (inputLine.startsWith("version=")) {
                    // For example, "version=abc" splits into ["version", "abc"], and "abc" is
                    // returned. split drops trailing empty strings, so "version=" gives length 1
                    // and is skipped.
                    String[] versionProperties = inputLine.split("=");
                    if (versionProperties.length > 1) {
                        return versionProperties[1];
                    }
                }
            } finally {
                // The finally block closes the reader on the early return and on any read failure.
                in.close();
            }
        } else {
            return "";
        }

        // This is reached when the resource exists but has no usable "version=" line.
        return "";
    }
}
