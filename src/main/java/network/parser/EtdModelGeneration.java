/*
 * Converts a directory holding a logic-model JSON into an ETD model. exec loads the LogicModel and
 * selects chip settings from it. It then runs each network through validation, layers-info,
 * physical-model and network-model generation, appending the results to the shared etdModel and
 * layersInfoModel. The result is written as etdModel.json in outPath; test mode also writes
 * layersInfo.json and l2staticInfo.txt and copies TestDataGenCfg.json, while debug mode writes
 * PhyModel and flnsDebugInfo JSON files. Mode and logging flags are set on the TestOptions
 * singleton, so they are global, and etdModel and layersInfoModel exist only after exec has
 * created them.
 */
package network.parser;

import evsaTec.advisors.common.Provider;

import converter.stages.NwModelGenerator;
import converter.stages.debuginfo.FlnPhyDebugInfo;
import converter.stages.debuginfo.NwDebugInfo;
import converter.stages.debuginfo.PhyModelDebugInfo;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.SystemSettings;
import dsp.common.TestOptions;
import dsp.common.chip.ChipManager;
import dsp.common.chip.ChipSettings;
import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;
import dsp.common.enums.NwProgressSettings;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.general.EtdModel;
import dsp.etdmodel.general.FlnSingleDesc;
import dsp.etdmodel.general.NwModel;
import dsp.etdmodel.layersinfo.LayersInfoModel;
import dsp.etdmodel.layersinfo.NwLayersInfo;
import dsp.logic.LogicModel;
import dsp.logic.LogicModelPerNetwork;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.layersinfogen.LayersInfoGenerator;
import network.parser.logicToPhysical.PhyModel;
import network.parser.logicToPhysical.PhyModelGenerator;
import network.parser.nw.FlnSelectorMap;
import network.parser.validation.ValidationModelGenerator;

import services.globals.HwEntryConfig;

public class EtdModelGeneration {
    private final String execModelPath;
    /**
     * Default output directory, kept when the constructor gets a null outPath.
     */
    private String outPath = Calc.fullfile(SystemSettings.WORK_DIR,"build", "testoutput","temp", "EtdModelGeneration");
    private final boolean debugMode;
    private boolean testMode;
    private final String logLevel;
    private EtdModel etdModel;
    private LayersInfoModel layersInfoModel;
    private HwEntryConfig hwEntryConfig;


    public EtdModelGeneration(String execModelPath, String outPath, final boolean debugMode, final boolean testMode,String logLevel, int optLevelStr) {
        this.execModelPath = execModelPath;
        if(outPath != null) {
            this.outPath = outPath;
        }
        this.debugMode = debugMode;
        this.logLevel = logLevel;
        this.testMode = testMode;
        // HwEntryConfig built from optLevelStr supplies the pipe-memory and max-process flags that
        // generateEtdModel applies to ChipManager.
        this.hwEntryConfig = new HwEntryConfig(optLevelStr);
    }

    public void exec() throws RuntimeException{
        generateEtdModel();
    }

    private void generateEtdModel() throws RuntimeException {
        TestOptions testOptions = TestOptions.getInstance();
        testOptions.setDebugMode(debugMode);
        testOptions.setTestMode(testMode);
        String testName = "etdConvManager";
        testOptions.setTestName(testName);
        testOptions.setTestPath(outPath);
        FileTools.createDir(outPath);

        // When convBeLoggerMode is true, log level, log file and testInit are all skipped and
        // logLevel goes unused.
        if (!testOptions.convBeLoggerMode) {
            testOptions.setLogLevel(logLevel);
            if (!testOptions.isLogLevelOFF()) {
                testOptions.enableLogFile();
            }
            testOptions.testInit();
        }

        long startRunTime = System.currentTimeMillis();
        testOptions.logger.info("CBE component - DspConv has started conversion.");

        try {

            //Load json configuration file
            LogicModel logicModel = getLogicModelList(execModelPath);

            HwDescName hwDescName = logicModel.getHwDescName();
            ChipManager.SetChipSettings(hwDescName);
            ChipSettings.getInstance().setL2ByteSize(logicModel.getL2TotalSize());

            ChipManager.SetPipeEn(hwEntryConfig.pipeMemEnable);
            ChipManager.EnableMaxOfProcess(hwEntryConfig.maxNumOfProcessEn);

            //build ETD Model
            int l2Start = logicModel.getL2StaticStartAddress();
            // Both models are created fresh on each run and filled by parseDnnConv, replacing any
            // earlier result.
            this.etdModel = new EtdModel(outPath, hwDescName, l2Start);
            this.layersInfoModel = new LayersInfoModel();

            parseDnnConv(logicModel);

            //Write ETD model to file
            etdModel.toJson(outPath, "etdModel.json");

            if (TestOptions.getInstance().isTestMode()) {
                generateStaticInfoFile(outPath, l2Start);

                layersInfoModel.toJson(outPath, "layersInfo.json");

                // Skipped when both paths name the same directory, since deleting the "old" file
                // there would remove the source before it is copied.
                if (!Calc.getSimplePath(outPath).equals(Calc.getSimplePath(execModelPath))) {
                    // Files.copy without REPLACE_EXISTING throws if the target exists, so an
                    // earlier copy is deleted first; if execModelPath has no such file, outPath
                    // ends up without one.
                    if (Files.exists(Path.of(Calc.fullfile(outPath, "TestDataGenCfg.json")))) {
                        File old_file = new File(Calc.fullfile(outPath, "TestDataGenCfg.json"));
                        old_file.delete();
                    }
                    if (Files.exists(Path.of(Calc.fullfile(execModelPath, "TestDataGenCfg.json")))) {
                        Files.copy(Path.of(Calc.fullfile(execModelPath, "TestDataGenCfg.json")), Path.of(Calc.fullfile(outPath, "TestDataGenCfg.json")));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing logic-model file, is rethrown unchecked with its
            // cause, and the timing and finish messages are then not logged.
            throw new RuntimeException(e);
        }
        testOptions.logger.info(SystemSettings.LINE_SEP + "DspConv runs: " + (System.currentTimeMillis() - startRunTime) + " [msec]");
        testOptions.logger.info("CBE component - DspConv finished conversion.");
    }

    private void printArguments() {
        TestOptions testOptions = TestOptions.getInstance();
        testOptions.logger.info("EXEC MODEL PATH: " + execModelPath);
        testOptions.logger.info("OUTPUT PATH: " + outPath);
        testOptions.logger.info("DEBUG MODE: " + debugMode);
        testOptions.logger.info("LOG LEVEL: " + logLevel);
    }

    public EtdModel getEtdModel() {
        return this.etdModel;
    }

    /**
     * Handles one network in order: it resets the FLN selector map and provider, validates,
     * generates layers info, builds the physical model and then the network model from it. Layers
     * info and network model are appended to the shared models, so their order follows the order
     * of calls.
     */
    private void runAllSteps(LogicModelPerNetwork nwLogicModel,int netId,int l2StaticStartAddress) throws RuntimeException {
        FlnSelectorMap.FlnSelectorMapInit();
        Provider.providerInit();
        // The generator object is discarded; only what its constructor does takes effect.
        new ValidationModelGenerator(nwLogicModel);

        LayersInfoGenerator layersInfoGenerator = new LayersInfoGenerator(nwLogicModel, netId, outPath, l2StaticStartAddress, testMode);
        NwLayersInfo nwLayersInfo = layersInfoGenerator.generate();
        layersInfoModel.addNwLayersInfo(nwLayersInfo);

        PhyModelGenerator phyModelGenerator = new PhyModelGenerator(nwLogicModel, netId, outPath);
        if (TestOptions.getInstance().isDebugMode()) {
            // The first network writes PhyModel.json; each later one adds its netId to the name.
            String fileName = etdModel.getNwModelList().isEmpty() ? "PhyModel.json" : "PhyModel_" + netId + ".json";
            String filePath = Calc.fullfile(outPath,fileName);
            PhyModel debugPhyModel = phyModelGenerator.getPhyModel();
            debugPhyModel.toJson(filePath);
        }


        NwModelGenerator nwModelGenerator = new NwModelGenerator(nwLogicModel, phyModelGenerator.getPhyModel(),etdModel.getL2StaticStartAddress(), netId);
        etdModel.addNwModel(nwModelGenerator.getNwModel());
    }



    /**
     * Public, but it needs etdModel and layersInfoModel to have been created by exec first.
     * Networks run in getAllNetsIds order, and the FLN debug file is written after the last one,
     * once every network model has been added. An empty id list runs nothing and writes no debug
     * file.
     */
    public void parseDnnConv(LogicModel logicModel) throws RuntimeException{
        Map<Integer, NwProgressSettings> nwProgressMap = this.getNwProgressMap(logicModel);
        TestOptions.getInstance().progressManager.start(nwProgressMap);

        for(Integer netId: logicModel.getAllNetsIds())
        {
            LogicModelPerNetwork logicModelPerNetwork = logicModel.getLogicModelByNetId(netId);
            TestOptions.getInstance().logger.info("Converter of netId="+netId+" is running...");
            runAllSteps(logicModelPerNetwork, netId, logicModel.getL2StaticStartAddress());
            TestOptions.getInstance().logger.info("Converter of netId="+netId+" is done!");

            // Matches by value against the final id, so a duplicate of that id earlier in the list
            // would write the debug file twice.
            if (netId.equals(logicModel.getAllNetsIds().get(logicModel.getAllNetsIds().size() - 1))) {
                generateFlnPhyDebugModel();
            }

        }

        TestOptions.getInstance().logger.info("EtdModel generated successfully");
    }

    /**
     * testName is a directory; the logic-model file name comes from LogicModel's companion object.
     * A missing file throws a checked Exception, which generateEtdModel wraps in a
     * RuntimeException.
     */
    protected static LogicModel getLogicModelList(String testName) throws Exception {
        if (Files.exists(Path.of(Calc.fullfile(testName,LogicModel.Companion.getLogicModelFileName())))) {
            return LogicModel.readFromJsonFile(Calc.fullfile(testName, LogicModel.Companion.getLogicModelFileName()));
        }else {
            throw new Exception("can't find LogicModel json file");
        }
    }



    /**
     * Insertion order follows getAllNetsIds, and each entry records the number of FLNs in that
     * network's logic list for the progress manager.
     */
    public Map<Integer, NwProgressSettings> getNwProgressMap(LogicModel logicModel)
    {
        Map<Integer,NwProgressSettings> nwProgressMap = new LinkedHashMap<>();
        for(Integer netId: logicModel.getAllNetsIds())
        {
            int numOfFlns = logicModel.getLogicModelByNetId(netId).getFlnInfoLogicList().size();
            nwProgressMap.put(netId,new NwProgressSettings(netId, numOfFlns));
        }
        return nwProgressMap;
    }


    /**
     * Writes two lines: the L2 static start in 32-byte units as uppercase hex, and the byte length
     * of l2staticData.bin in dstPath. Example: a start of 4096 gives 4096/32 = 128, written
     * addr=0x80; a start not divisible by 32 is truncated. File.length returns 0 for an absent
     * file, so a missing binary gives size=0, and a null start fails on unboxing.
     */
    public static void generateStaticInfoFile(String dstPath, Integer l2StaticStartAddress) {
        final String l2StaticInfoFileName ="l2staticInfo.txt";
        final String outputFile = Calc.fullfile(dstPath, l2StaticInfoFileName);
        FileWriter fw = null;
        BufferedWriter writer = null;
        try {
            //l2staticInfo.txt
            //addr=<hex address of startAddr in 32 byte units>
            //size=<size of internalStaticDataSize in bytes>
            String l2StaticDataFile = Calc.fullfile(dstPath, "l2staticData.bin");
            File file = new File(l2StaticDataFile);
            long l2StaticSize = file.length();
            fw = new FileWriter(outputFile);
            writer = new BufferedWriter(fw);

            writer.write("addr=0x"+Integer.toHexString(l2StaticStartAddress/32).toUpperCase());
            writer.newLine();
            writer.write("size="+l2StaticSize);
            writer.newLine();

        }
        catch (IOException e) {
            // I/O failures are reported through TestOptions.assertion instead of being thrown.
            TestOptions.getInstance().assertion(false,e.getMessage());
        }
        finally {
            // Each close has its own try, so a failure closing writer still lets fw be closed.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                TestOptions.getInstance().logger.error(e);
            }
            try {
                if (fw != null) {
                    fw.close();

                }
            } catch (IOException e) {
                TestOptions.getInstance().logger.error(e);
            }
        }
    }
    /**
     * Runs only in debug mode. For each network it gathers the id, DNN-conversion id, type and
     * input and output tensor maps of every FLN that isRealActionFln accepts, then writes them all
     * to flnsDebugInfo.json.
     */
    private void generateFlnPhyDebugModel() {
        if (TestOptions.getInstance().isDebugMode()) {
            PhyModelDebugInfo phyModelDebugInfo = new PhyModelDebugInfo();
            for (NwModel nwModel : this.etdModel.getNwModelList()) {
                NwDebugInfo nwDebugInfo = new NwDebugInfo();
                nwDebugInfo.netId = nwModel.getNetId();
                for (FlnSingleDesc flnSingle : nwModel.getFlns()) {
                    if (flnSingle.isRealActionFln()) {
                        int flnId = flnSingle.getFlnId();
                        int dnnConvFlnId = flnSingle.getDnnConvFlnId();
                        FlnType flnType = flnSingle.getFlnType();
                        Map<String, TensorDescFlp> inputMap = flnSingle.getInputMap();
                        Map<String, TensorDescFlp> outputMap = flnSingle.getOutputMap();
                        FlnPhyDebugInfo flnPhyDebugInfo = new FlnPhyDebugInfo(flnId, dnnConvFlnId, flnType, inputMap, outputMap);
                        nwDebugInfo.addFln(flnPhyDebugInfo);
                    }
                }
                phyModelDebugInfo.addNw(nwDebugInfo);
            }

            String filePath = Calc.fullfile(outPath,"flnsDebugInfo.json");
            phyModelDebugInfo.toJson(filePath);
        }
    }
}
