package dsp.common;

import dsp.common.enums.NwProgressSettings;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The run's shared settings: debug and test modes, the output (test) path and debug directory,
 * the logger with its level and log file, and the progress of the conversion.
 */
public class TestOptions {
    private static final TestOptions instance = new TestOptions();

    public DspLogger logger = (DspLogger) LogManager.getLogger("DspConv", DspLogger::new);
    public ProgressManager progressManager = new ProgressManager();
    /**
     * Set when a host program configures the logger itself; the run then leaves the log level
     * and log file as they are.
     */
    public boolean convBeLoggerMode = false;

    private boolean debugMode = false;
    private boolean testMode = false;
    private String testName = "";
    private String testPath = SystemSettings.WORK_DIR;
    private String debugDir;
    private Level logLevel = Level.OFF;

    private TestOptions() {
        logger.setLevel(logLevel);
        logger.setAdditivity(false);
    }

    public static TestOptions getInstance() {
        return instance;
    }

    /**
     * Logs msg and throws a RuntimeException with it when cond is false.
     */
    public void assertion(boolean cond, String msg) {
        if (!cond) {
            logger.error(msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * As assertion(cond, msg), with the place that checks (e.g. "Class.method") before the message.
     */
    public void assertion(boolean cond, String msg, String where) {
        assertion(cond, where + ": " + msg);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public void setTestPath(String testPath) {
        this.testPath = testPath;
        this.debugDir = null;
    }

    /**
     * The debug files' root: set per FLN during conversion, else debug under the test path.
     */
    public String getDebugDir() {
        return debugDir != null ? debugDir : Calc.fullfile(testPath, "debug");
    }

    public void setDebugDir(String debugDir) {
        this.debugDir = debugDir;
    }

    /**
     * A log4j level name (off, fatal, error, warn, info, debug, trace, all), in any case; an
     * unknown name turns logging off.
     */
    public void setLogLevel(String logLevelName) {
        logLevel = Level.toLevel(logLevelName, Level.OFF);
        logger.setLevel(logLevel);
    }

    public boolean isLogLevelOFF() {
        return logLevel.equals(Level.OFF);
    }

    /**
     * Logs from now on to the file testName.log in the test path, replacing any earlier log file.
     */
    public void enableLogFile() {
        String logFile = Calc.fullfile(testPath, testName + ".log");
        try {
            logger.removeAllAppenders();
            logger.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p %m%n"), logFile, false));
        } catch (IOException e) {
            throw new RuntimeException("can't open log file " + logFile, e);
        }
    }

    /**
     * Starts a run: the debug directory goes back to its root and is created in debug mode.
     */
    public void testInit() {
        debugDir = null;
        if (debugMode) {
            FileTools.createDir(getDebugDir());
        }
        logger.info("test " + testName + ": path " + testPath + ", debug " + debugMode + ", test mode " + testMode);
    }

    /**
     * Progress over the networks: phase 0 maps each FLN to physical, phase 1 converts it. Each
     * finished FLN logs the overall percentage.
     */
    public class ProgressManager {
        private static final int NUM_OF_PHASES = 2;
        private int totalSteps = 0;
        private int doneSteps = 0;
        private int phase = 0;
        private int netId = 0;
        private int doneInPhase = 0;
        private int nofFlnsInPhase = 0;

        public void start(Map<Integer, NwProgressSettings> nwProgressMap) {
            totalSteps = 0;
            for (NwProgressSettings settings : nwProgressMap.values()) {
                totalSteps += NUM_OF_PHASES * settings.numOfFlns;
            }
            doneSteps = 0;
        }

        public void setPhase(int phase, int netId, int nofFlns) {
            this.phase = phase;
            this.netId = netId;
            this.nofFlnsInPhase = nofFlns;
            this.doneInPhase = 0;
        }

        public void incProgressInPhase() {
            doneInPhase++;
            doneSteps++;
            int percent = totalSteps > 0 ? (int) (100L * Math.min(doneSteps, totalSteps) / totalSteps) : 100;
            logger.info("progress: net " + netId + " phase " + phase + " fln " + doneInPhase + "/" + nofFlnsInPhase + ", total " + percent + "%");
        }
    }

    /**
     * The log4j logger, with debug messages that name the place they come from.
     */
    public static class DspLogger extends Logger {
        protected DspLogger(String name) {
            super(name);
        }

        public void debug(Object message, String where) {
            debug(where + ": " + message);
        }
    }
}
