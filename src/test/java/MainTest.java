/*
 * Drives Main end to end: some tests capture its standard output in this JVM, others start a
 * separate JVM to see the exit status, and conversion tests run Main on a resource or temporary
 * input directory into a new temporary output directory, then read back the JSON, binary, DOT and
 * log files it wrote. The JSON readers come from ConvertTestSupport, and the ChipSettings checks
 * read the static values left by the conversion just run.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dsp.common.chip.ChipSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.junit.jupiter.api.Test;

import static network.parser.ConvertTestSupport.firstNode;
import static network.parser.ConvertTestSupport.nodeTypes;
import static network.parser.ConvertTestSupport.readFln;
import static network.parser.ConvertTestSupport.readJson;
import static network.parser.ConvertTestSupport.resourceDir;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program from Main: help, version, bad command lines, a conversion, its errors, and the
 * test, debug and log modes.
 */
class MainTest {

    /**
     * System.out is swapped for a buffer only during the call and restored in finally, so a Main
     * that throws still leaves later tests printing normally; the buffer is decoded with the same
     * UTF-8 the PrintStream encoded with.
     */
    private static String mainOutput(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs Main in a new JVM (it calls System.exit) and returns what it printed.
     */
    private static String runJava(int expectedStatus, String... args) throws Exception {
        // The child's classpath is this JVM's class path with the locations of Main and of the
        // commons-cli CommandLine class added explicitly.
        String cp = String.join(File.pathSeparator, System.getProperty("java.class.path"),
                location(Main.class), location(CommandLine.class));
        // Uses the java launcher under the running JVM's java.home, so the child runs on the same
        // Java installation.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp, "Main"));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout lets one read capture the error messages too; all output is
        // read before waitFor so the child never blocks on a full pipe.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the failure message, showing what Main printed when the status
        // differs.
        assertEquals(expectedStatus, process.waitFor(), output);
        return output;
    }

    private static String location(Class<?> cls) throws Exception {
        // Going through a URI turns the code source URL into a file system path, decoding escaped
        // characters such as spaces.
        return Path.of(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    private static Path convert(String dir, String... options) throws Exception {
        return convertPath(resourceDir(dir), options);
    }

    private static Path convertPath(Path dir, String... options) throws Exception {
        // Each conversion writes into a fresh temporary directory, so files from an earlier run
        // can't satisfy a later assertion.
        Path out = Files.createTempDirectory("dspconv");
        List<String> args = new ArrayList<>(List.of("-f", dir.toString(), "-o", out.toString()));
        args.addAll(List.of(options));
        Main.main(args.toArray(new String[0]));
        return out;
    }

    @Test
    void helpAndVersion() throws Exception {
        String help = mainOutput("--help");
        assertTrue(help.startsWith("usage: DspConv"), help);
        assertTrue(help.contains("-f,--filePath <EXEC MODEL PATH>"), help);
        assertTrue(help.contains("-o,--outDirPath <OUTPUT DIR PATH>"), help);
        assertTrue(help.contains("-opt <arg>"), help);
        // The -test option, used by testModeWritesStaticInfoLayersInfoAndQinfo, must not appear in
        // the help text.
        assertFalse(help.contains("-test"), help);
        assertTrue(help.contains("> DspConv -f <execModel_file_path> -o <output_directory_path>"), help);

        Properties properties = new Properties();
        try (InputStream in = MainTest.class.getClassLoader().getResourceAsStream("dspconv_version.properties")) {
            properties.load(in);
        }
        // The child prints the version and nothing else; trim drops the line ending before
        // comparing with the version property read from the classpath resource.
        assertEquals(properties.getProperty("version"), runJava(0, "--version").trim());
    }

    @Test
    void badCommandLineExitsWithStatus1() throws Exception {
        // Without -f the run exits with status 1 and the parser's message comes first in the
        // output.
        assertTrue(runJava(1, "-o", "out").startsWith("Missing required option: f"));
        // An unknown option stops the parsing, so the -f after it is not read.
        assertTrue(runJava(1, "-zz", "-f", resourceDir("main/relu").toString()).startsWith("Missing required option: f"));
    }

    @Test
    void convertsReluWithOptLevel() throws Exception {
        Path out = convert("main/relu", "-opt", "2");
        // bit 1 enables the pipe, bit 0 (the maximum of processes) is off
        assertTrue(ChipSettings.PIPE_EN);
        assertEquals(1, ChipSettings.NUM_OF_PROCESS);

        // The top-level model names the hardware, the network and one file per FLN; the second FLN
        // is the Relu.
        JsonObject etd = readJson(out.resolve("etdModel.json"));
        assertEquals("CARACAL", etd.get("hwDescName").getAsString());
        JsonObject nw = etd.getAsJsonArray("nwModelList").get(0).getAsJsonObject();
        assertEquals("reluNet", nw.getAsJsonObject("nwInfo").get("networkName").getAsString());
        assertEquals("[\"net0_fln0.json\",\"net0_fln1.json\",\"net0_fln2.json\"]", nw.getAsJsonArray("flnFiles").toString());
        assertEquals("Relu", nw.getAsJsonArray("flns").get(1).getAsJsonObject().get("flnType").getAsString());

        JsonObject fln = readFln(out, 0, 1);
        List<String> types = nodeTypes(fln);
        assertEquals("StartTdb", types.get(0));
        assertEquals("EndTdb", types.get(types.size() - 1));
        JsonObject relu = firstNode(fln, "ReluTdb");
        // unsigned output: the high threshold is 0xFFFF
        assertEquals(65535, relu.get("reluThHigh").getAsInt());
        JsonObject startMant = firstNode(fln, "StartTdb").getAsJsonObject("outPortsMap").getAsJsonObject("out").getAsJsonObject("mant");
        assertEquals("[1,8,8,1]", startMant.getAsJsonObject("shape").get("dimSizes").toString());
        assertEquals("[1,1,8,64]", startMant.get("meminc").toString());
        // dynamicAddr 2048 is vector 64
        JsonObject endMant = firstNode(fln, "EndTdb").getAsJsonObject("inPortsMap").getAsJsonObject("in").getAsJsonObject("mant");
        assertEquals(64, endMant.get("base").getAsInt());
    }

    @Test
    void missingLogicModelFile() throws Exception {
        Path empty = Files.createTempDirectory("dspconv");
        RuntimeException e = assertThrows(RuntimeException.class, () -> convertPath(empty));
        // The message is checked on the cause, as the error reaches the caller wrapped in another
        // RuntimeException.
        assertEquals("can't find LogicModel json file", e.getCause().getMessage());
    }

    @Test
    void failedValidation() throws Exception {
        JsonObject model = readJson(resourceDir("main/relu").resolve("logicModel.json"));
        JsonObject relu = model.getAsJsonObject("networks").getAsJsonObject("0").getAsJsonArray("flns").get(1).getAsJsonObject();
        // A copy of the relu model whose Relu input claims 4 bits is written to a new directory,
        // so validation must reject it and report the actual value.
        relu.getAsJsonObject("inputs").getAsJsonObject("input").addProperty("nBits", 4);
        Path dir = Files.createTempDirectory("dspconv");
        Files.writeString(dir.resolve("logicModel.json"), model.toString());
        RuntimeException e = assertThrows(RuntimeException.class, () -> convertPath(dir));
        assertTrue(e.getMessage().contains("mismatch in input.Nbits, actual=4"), e.getMessage());
    }

    @Test
    void testModeWritesStaticInfoLayersInfoAndQinfo() throws Exception {
        Path out = convert("main/prelu", "-test");
        Path staticData = out.resolve("l2staticData.bin");
        // When no static data file was written its size is taken as 0, and the info file must
        // report that.
        long size = Files.exists(staticData) ? Files.size(staticData) : 0;
        // start address 32768 is vector 0x400
        assertEquals(List.of("addr=0x400", "size=" + size), Files.readAllLines(out.resolve("l2staticInfo.txt")));
        // alpha 0.25 at ml 1 in 8 bits is 32, at staticAddr 32800, 32 bytes after the start
        byte[] flp = Files.readAllBytes(out.resolve("l2staticDataFlp.bin"));
        assertEquals(33, flp.length);
        assertEquals(32, flp[32]);

        JsonArray flns = readJson(out.resolve("layersInfo.json")).getAsJsonArray("nwLayersInfoList").get(0).getAsJsonObject()
                .getAsJsonArray("flnLayersInfoList");
        // Three FLNs are expected, with the PRelu as the only layer of the second one.
        assertEquals(3, flns.size());
        JsonObject prelu = flns.get(1).getAsJsonObject().getAsJsonArray("layerInfoList").get(0).getAsJsonObject();
        assertEquals("PRelu", prelu.get("layerType").getAsString());
        assertTrue(prelu.getAsJsonObject("inputDescs").has("alphaName"));

        JsonObject boxes = readJson(out.resolve("qInfo.json")).getAsJsonObject("flns").getAsJsonObject("1").getAsJsonObject("boxes");
        JsonObject inMinMax = boxes.getAsJsonObject("input").getAsJsonObject("outputs").getAsJsonObject("out")
                .getAsJsonArray("minMax").get(0).getAsJsonObject();
        assertEquals(4.0, inMinMax.get("max").getAsDouble());

        // The test data generation config is copied to the output byte for byte.
        assertArrayEquals(Files.readAllBytes(resourceDir("main/prelu").resolve("TestDataGenCfg.json")),
                Files.readAllBytes(out.resolve("TestDataGenCfg.json")));
    }

    @Test
    void debugModeWritesPhyModelAndFlnDebugFiles() throws Exception {
        // A plain run of the same model is the reference for the debug run.
        Path plain = convert("main/relu");
        Path out = convert("main/relu", "-d");
        // debug mode leaves the converted FLNs as they are
        for (int flnId = 0; flnId < 3; flnId++) {
            assertEquals(readFln(plain, 0, flnId), readFln(out, 0, flnId));
        }
        // PhyModel.json lists all three FLNs, while flnsDebugInfo.json lists only the Relu one,
        // with its input shape.
        assertEquals(3, readJson(out.resolve("PhyModel.json")).getAsJsonArray("flns").size());
        JsonArray realFlns = readJson(out.resolve("flnsDebugInfo.json")).getAsJsonArray("nwList").get(0).getAsJsonObject()
                .getAsJsonArray("flnList");
        assertEquals(1, realFlns.size());
        JsonObject relu = realFlns.get(0).getAsJsonObject();
        assertEquals("Relu", relu.get("flnType").getAsString());
        assertEquals("[1,8,8,32]", relu.getAsJsonObject("inputMap").getAsJsonObject("input").get("shape").toString());
        // The per-FLN debug files go under debug/net0/fln1, named by network and FLN index.
        Path flnDebugDir = out.resolve("debug").resolve("net0").resolve("fln1");
        assertTrue(Files.readString(flnDebugDir.resolve("flnSingle.dot")).contains("ReluTdb"));
        assertTrue(Files.exists(flnDebugDir.resolve("flnSinglePortInfo.csv")));
    }

    @Test
    void logFileAtTheGivenLevel() throws Exception {
        String debugLog = Files.readString(convert("main/relu", "-log", "debug").resolve("etdConvManager.log"));
        assertTrue(debugLog.contains(" DEBUG "));
        assertTrue(debugLog.contains("CBE component - DspConv finished conversion."));
        String infoLog = Files.readString(convert("main/relu", "-log", "info").resolve("etdConvManager.log"));
        assertTrue(infoLog.contains("Converter of netId=0 is done!"));
        assertFalse(infoLog.contains(" DEBUG "));
        // With -log and no level, no log file is written at all.
        assertFalse(Files.exists(convert("main/relu", "-log").resolve("etdConvManager.log")));
    }
}
