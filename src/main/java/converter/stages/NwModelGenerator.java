/*
 * Builds a network model by converting each FLN of a physical model, paired by index with the same
 * entry of the logic model, into a TdBox graph and an FlnSingle description that are added to one
 * shared NwModel. Each FLN goes through one of two branches: when the tuple's second element has
 * emptyImplementation set, the first element (FlnInfoFxp) is converted; otherwise the second
 * element is cast to DFlnInfoFxp and converted. Conversion stays on the calling thread, while each
 * finished FlnSingle is queued on a fixed pool of ten threads for JSON writing. The constructor
 * waits for every queued write, writes qInfo.json in test mode, and runs NwModelChecks. A static
 * helper finds the lowest static address of network 0's tensors, and a private helper resolves
 * start tags that are missing from an FLN's graph.
 */
package converter.stages;

import evsaTec.advisors.common.Provider;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;
import converter.stages.fln.FlnConverter;
import converter.stages.staticConvert.StaticConverter;
import converter.stages.staticConvert.StaticDataGenerator;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SystemSettings;
import dsp.common.Tensor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.FlnSingleDesc;
import dsp.etdmodel.general.NwModel;
import dsp.etdmodel.general.NwModelChecks;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DFlnQinfo;
import dsp.etdmodel.newdesc.DNwQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;
import dsp.logic.LogicModel;
import dsp.logic.LogicModelPerNetwork;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import belberen.MemoriesManager;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.FlnInfoGraph;
import network.parser.logicToPhysical.PhyModel;
import network.parser.nw.FlnSelectorMap;
import network.parser.validation.ValidateMemoriesAllocations;

import services.graph.basic.Node;

/**
 * All the work happens in the constructor; callers read the finished model through getNwModel once
 * construction has returned.
 */
public class NwModelGenerator {

    /**
     * Created once at the start of the constructor and then filled for each FLN through
     * setConstData, setStartExpData and addFln.
     */
    private NwModel nwModel;
    public NwModel getNwModel() {return nwModel;}

    //############ PUBLIC methods ###############################################################################
    public NwModelGenerator(LogicModelPerNetwork logicModelPerNetwork, PhyModel phyModel, Integer l2StaticStartAddress, int netId) {
        // FLN flnIdx of phyModel is matched with entry flnIdx of logicModelPerNetwork's
        // FlnInfoLogic list, so both lists must be in the same order and the logic list at least
        // as long as the physical one.
        TestOptions.getInstance().logger.info("starting generating etdModel");
        nwModel = new NwModel(phyModel.getDstPath(), phyModel.getNwInfo(), l2StaticStartAddress, netId);
        TestOptions.getInstance().logger.info(phyModel.getNwInfo());

        // One validator instance serves every FLN in the loop.
        ValidateMemoriesAllocations validateMemoriesAllocations = new ValidateMemoriesAllocations();

        // The original debug directory is kept so that it can be restored after each FLN, which
        // switches it to a per-FLN subdirectory.
        String origDebugDir = TestOptions.getInstance().getDebugDir();
        // The phase total is the FLN count; incProgressInPhase is called once for each FLN that
        // converts without error.
        TestOptions.getInstance().progressManager.setPhase(1, netId, phyModel.getFlns().size());
        // One memory manager is shared by the FlnInfoGraph of every FLN; each graph resets L1 and
        // L0 and marks all of L2 busy before it allocates.
        MemoriesManager memoriesManager = new MemoriesManager();
        double startTimeSeconds = 0;
        double endTimeSeconds = 0;

        // Filled only in test mode and only by the DFlnInfoFxp branch, then written to qInfo.json
        // after the loop.
        DNwQinfo dNwQinfo = new DNwQinfo();

        // Start serializing the flnSingle all together
        int maxNumOfThreads = 10;
        // Only the JSON writes run in this pool, so up to ten writes can run while the next FLN is
        // being converted on this thread.
        ExecutorService threadPool = Executors.newFixedThreadPool(maxNumOfThreads);

        // FLN Loop
        for (int flnIdx = 0; flnIdx < phyModel.getFlns().size(); flnIdx++) {
            // The millisecond clock is stored in a double and then divided by 1000 to give seconds
            // with a fraction, for example 1712 ms becomes 1.712.
            startTimeSeconds = System.currentTimeMillis();
            startTimeSeconds = startTimeSeconds / 1000;

            // Read before the try block so the catch can name this FLN's id and layers in its
            // error message.
            FlnInfoLogic flnInfoLogic = logicModelPerNetwork.getFlnInfoLogicList().get(flnIdx);
            try {
                int dnnConvFlnId = flnInfoLogic.getDnnConvFlnId();
                int flnId = flnInfoLogic.getFlnId();
                Tuple2<FlnInfoFxp, DFlnInfoFxp> flnInfoFxpTuple = phyModel.getFlns().get(flnIdx);

                FlnSingleDesc flnSingleDesc;
                FlnSingle flnSingle;

                // A true emptyImplementation selects the FlnInfoFxp path; a false one selects the
                // DFlnInfoFxp path in the else branch.
                if (flnInfoFxpTuple.second.emptyImplementation) {

                    FlnInfoFxp flnInfoFxp = flnInfoFxpTuple.first;
                    String flntype = flnInfoFxp.getFlnType().name();

                    // FLNs of type NMSOBB skip the static and logic-to-physical allocation checks
                    // here, and later the dynamic allocation check and the connectivity check.
                    if (!"NMSOBB".equals(flntype)) {
                        validateMemoriesAllocations.checkStaticMemoryAlloc(flnInfoLogic, flnInfoFxp);
                        validateMemoriesAllocations.checkMemoryAllocLogicAndPhy(flnInfoLogic, flnInfoFxp);
                    }

                    // Debug output for this FLN goes to <orig>/net<netId>/fln<flnId> until the
                    // directory is restored near the end of the branch.
                    TestOptions.getInstance().setDebugDir(origDebugDir + SystemSettings.FILE_SEP + "net" + netId + SystemSettings.FILE_SEP + "fln" + flnInfoFxp.getFlnId());
                    Provider.converterProvider.setCurrentFlnType(flnInfoFxp.getFlnType());
                    // The converter is chosen by FLN type and by the mantissa bit width of the
                    // port named "input"; an FLN without such a port passes 0.
                    int inputNBits = flnInfoFxp.getInput("input") != null ? flnInfoFxp.getInput("input").getMant().bits : 0;
                    FlnConverter flnConverter = FlnSelectorMap.getFlnConverterByType(flnInfoFxp.getFlnType(), inputNBits);
                    StaticConverter staticConverter = FlnSelectorMap.getStaticConverterByType(flnInfoFxp.getFlnType());

                    FlnInfoGraph flnInfoGraph = new FlnInfoGraph(flnInfoFxp, memoriesManager);
                    flnInfoGraph.setDnnConvFlnId(dnnConvFlnId);
                    flnInfoGraph.setFlnId(flnId);
                    // These calls run in this order because the getters used below (static
                    // converted graph, TdBox converter graph, dependency map) read what they
                    // build, and the memory reset comes before scratch space is generated.
                    flnInfoGraph.memoryResetL1AndL0();
                    flnInfoGraph.memorySetAllL2ToBusy();
                    flnInfoFxp.generateFreeScratch(flnInfoGraph);
                    flnInfoGraph.setFlnConverter(flnConverter);
                    flnInfoGraph.generateSbInOutGraph(phyModel.getDstPath());
                    flnInfoGraph.setStaticConverter(staticConverter);
                    flnInfoGraph.generateStaticSbConvertedGraph();
                    flnInfoGraph.generateSbConvertedGraph();
                    flnInfoGraph.generateTdBoxGraph();
                    // The const map is replaced by the static data generated from the static
                    // converted graph; the const-data loop below reads this new map.
                    flnInfoFxp.setConstMap(StaticDataGenerator.generateStaticData(flnInfoGraph.getSbStaticConvertedGraph(), flnInfoFxp.getConstMap()));

                    if (!"NMSOBB".equals(flntype)) {
                        validateMemoriesAllocations.checkDynamicMemoryAlloc(flnInfoLogic, flnInfoFxp, flnInfoGraph);
                    }


                    // The persistency checks run for every FLN type, NMSOBB included.
                    validateMemoriesAllocations.checkPersistancy(flnInfoLogic, flnInfoFxp, flnInfoGraph);
                    validateMemoriesAllocations.checkPersistancyOfOfQinfo(flnInfoLogic, flnInfoGraph);

                    // Only the descriptors of the logic model's const tensors are kept here, not
                    // their data.
                    LinkedHashMap<String, TensorDescFlp> constMap = new LinkedHashMap<>();
                    for (Map.Entry<String, TensorFlp> entry : flnInfoLogic.getConstMap().entrySet()) {
                        constMap.put(entry.getKey(), entry.getValue().getDesc());
                    }
                    // add here the real and Exp Descriptors of start/const/end nodes
                    LinkedHashMap<String, EtensorDescriptor> startEtensorDescMap = new LinkedHashMap<>();
                    LinkedHashMap<String, EtensorDescriptor> constEtensorDescMap = new LinkedHashMap<>();
                    LinkedHashMap<String, EtensorDescriptor> endEtensorDescMap = new LinkedHashMap<>();
                    // Start and const boxes are described by the data on their first output port,
                    // end boxes by the data on their first input port, each keyed by box tag;
                    // boxes of any other type are ignored.
                    for (Node node : flnInfoGraph.getTdbConverterGraph().nodes()) {
                        TdBox tdBox = (TdBox) node;
                        if (tdBox.getNodeType().equals(StartTdb.class.getSimpleName())) {
                            // The key set is turned into an array and index 0 is taken, so the
                            // order of the port map decides which port is first; a box with no
                            // ports throws here, and the catch below rethrows that with this FLN's
                            // context.
                            String portName = (String) Arrays.stream(tdBox.getOutPortsMap().keySet().toArray()).toArray()[0];
                            startEtensorDescMap.put(tdBox.getTag(), (EtensorDescriptor) tdBox.getPortData(portName));
                        } else if (tdBox.getNodeType().equals(ConstTdb.class.getSimpleName())) {
                            String portName = (String) Arrays.stream(tdBox.getOutPortsMap().keySet().toArray()).toArray()[0];
                            constEtensorDescMap.put(tdBox.getTag(), (EtensorDescriptor) tdBox.getPortData(portName));

                        } else if (tdBox.getNodeType().equals(EndTdb.class.getSimpleName())) {
                            String portName = (String) Arrays.stream(tdBox.getInPortsMap().keySet().toArray()).toArray()[0];
                            endEtensorDescMap.put(tdBox.getTag(), (EtensorDescriptor) tdBox.getPortData(portName));
                        }
                    }


                    // create FlnSingle and save as json
                    flnSingleDesc = new FlnSingleDesc(flnId,
                            flnInfoFxp.getFlnType(),
                            flnInfoLogic.getDnnConvFlnId(),
                            flnInfoLogic.getInputMap(),
                            constMap,
                            flnInfoLogic.getOutputMap(),
                            startEtensorDescMap,
                            constEtensorDescMap,
                            endEtensorDescMap,
                            flnInfoLogic.getComparableFln(),
                            flnInfoFxp.isRealActionFlag());

                    // The FlnSingle groups the description, the TdBox graph and the dependency
                    // map; this is the object written to JSON later.
                    flnSingle = new FlnSingle(flnSingleDesc, flnInfoGraph.getTdbConverterGraph(), flnInfoGraph.getDependencyMap());

                    if (!"NMSOBB".equals(flntype)) {
                        flnSingle.checkConnectivity();
                    }

                    //adding Const data
                    for (Map.Entry<String, ConstInfo> entry : flnInfoFxp.getConstMap().entrySet()) {
                        String nodeTag = entry.getKey();
                        // Only consts whose descriptor is a real etensor get data; each tag is
                        // looked up as a TdBox in this FLN's graph.
                        if (!entry.getValue().descriptor.isRealEtensor()) {
                            // Non-real consts are skipped; the consts after them are still added.
                            continue;
                        }
                        TdBox tdBox = flnSingle.getTdBoxByTag(nodeTag);
                        nwModel.setConstData(flnInfoFxp.getFlnId(), tdBox, entry.getValue().getEtensor());
                    }
                    //adding start exponents
                    for (Map.Entry<String, Tensor> entry : flnInfoFxp.getInputExpMap().entrySet()) {
                        String nodeTag = entry.getKey();
                        EtensorDescriptor startDesc = flnInfoFxp.getInput(nodeTag);
                        if (startDesc.getType().equals(EtensorType.FLP_NONE)) {
                            // FLP_NONE inputs are skipped; the inputs after them are still added.
                            continue;
                        }
                        // A start tag that is not a node of the graph is replaced by a twin input
                        // with an equal descriptor before its exponent is stored.
                        if (!flnSingle.getGraph().isNodeTagExist(nodeTag)) {
                            nodeTag = getTwinStartTag(nodeTag, startDesc, flnInfoFxp.getInputMap());
                        }
                        nwModel.setStartExpData(flnSingleDesc, nodeTag, entry.getValue());
                    }

                    // Debug info is written only in debug mode and comes before the debug
                    // directory is restored.
                    if (TestOptions.getInstance().isDebugMode()) {
                        nwModel.writeDebugInfo(flnSingle);
                    }


                    // Restored here, on the success path only.
                    TestOptions.getInstance().setDebugDir(origDebugDir);
                    TestOptions.getInstance().progressManager.incProgressInPhase();
                    endTimeSeconds = System.currentTimeMillis();
                    endTimeSeconds = endTimeSeconds / 1000;
                    //Rounding the time to two digits after dot.
                    double flnConvertionTime = Math.round((endTimeSeconds - startTimeSeconds) * 100.0) / 100.0;
                    TestOptions.getInstance().logger
                            .info("FLN " + dnnConvFlnId + " Conversion time=" + flnConvertionTime + "[Sec]");

                } else {
                    // get DFlnInfoFxp and create all necessary details for dFLnSingle and conver into json

                    DFlnInfoFxp flnInfoFxp = (DFlnInfoFxp) flnInfoFxpTuple.second;


                    TestOptions.getInstance().setDebugDir(origDebugDir + SystemSettings.FILE_SEP + "net" + netId + SystemSettings.FILE_SEP + "fln" + flnInfoFxp.getFlnId());
                    Provider.converterProvider.setCurrentFlnType(flnInfoFxp.getFlnType());
                    // In this branch the bit width comes from the qinfo of port "input" rather
                    // than from a mantissa; it is 0 when there is no such port.
                    int inputNBits = flnInfoFxp.getInput("input") != null ? flnInfoFxp.getInput("input").getQinfo().getnBits() : 0;
                    FlnConverter flnConverter = FlnSelectorMap.getFlnConverterByType(flnInfoFxp.getFlnType(), inputNBits);
                    StaticConverter staticConverter = FlnSelectorMap.getStaticConverterByType(flnInfoFxp.getFlnType());

                    FlnInfoGraph flnInfoGraph = new FlnInfoGraph(flnInfoFxp, memoriesManager);
                    flnInfoGraph.setDnnConvFlnId(dnnConvFlnId);
                    flnInfoGraph.setFlnId(flnId);
                    flnInfoGraph.memoryResetL1AndL0();
                    flnInfoGraph.memorySetAllL2ToBusy();
                    flnInfoFxp.generateFreeScratch(flnInfoGraph);
                    flnInfoGraph.setFlnConverter(flnConverter);
                    flnInfoGraph.generateSbInOutGraph(phyModel.getDstPath());
                    flnInfoGraph.setStaticConverter(staticConverter);
                    flnInfoGraph.generateStaticSbConvertedGraph();
                    flnInfoGraph.generateSbConvertedGraph();
                    flnInfoGraph.generateTdBoxGraph();
                    
                    // Per-FLN qinfo is collected only in test mode, keyed by flnId.
                    if (TestOptions.getInstance().isTestMode()) {
                        DFlnQinfo dFlnQinfo = flnInfoGraph.getFlnQinfo();
                        dNwQinfo.addFln(flnId, dFlnQinfo);
                    }
                    // Uses generateStaticDataNew on the DConstInfo map; the loop below skips
                    // entries that it left null.
                    flnInfoFxp.setConstMap(StaticDataGenerator.generateStaticDataNew(flnInfoGraph.getSbStaticConvertedGraph(), flnInfoFxp.getConstMap()));

                    // This branch runs only the qinfo persistency check; the memory allocation
                    // checks and checkPersistancy belong to the other branch only.
                    validateMemoriesAllocations.checkPersistancyOfOfQinfo(flnInfoLogic, flnInfoGraph);

                    LinkedHashMap<String, TensorDescFlp> constMap = new LinkedHashMap<>();
                    for (Map.Entry<String, TensorFlp> entry : flnInfoLogic.getConstMap().entrySet()) {
                        constMap.put(entry.getKey(), entry.getValue().getDesc());
                    }
                    // add here the real and Exp Descriptors of start/const/end nodes
                    LinkedHashMap<String, EtensorDescriptor> startEtensorDescMap = new LinkedHashMap<>();
                    LinkedHashMap<String, EtensorDescriptor> constEtensorDescMap = new LinkedHashMap<>();
                    LinkedHashMap<String, EtensorDescriptor> endEtensorDescMap = new LinkedHashMap<>();
                    for (Node node : flnInfoGraph.getTdbConverterGraph().nodes()) {
                        TdBox tdBox = (TdBox) node;
                        if (tdBox.getNodeType().equals(StartTdb.class.getSimpleName())) {
                            String portName = (String) Arrays.stream(tdBox.getOutPortsMap().keySet().toArray()).toArray()[0];
                            startEtensorDescMap.put(tdBox.getTag(), (EtensorDescriptor) tdBox.getPortData(portName));
                        } else if (tdBox.getNodeType().equals(ConstTdb.class.getSimpleName())) {
                            String portName = (String) Arrays.stream(tdBox.getOutPortsMap().keySet().toArray()).toArray()[0];
                            constEtensorDescMap.put(tdBox.getTag(), (EtensorDescriptor) tdBox.getPortData(portName));

                        } else if (tdBox.getNodeType().equals(EndTdb.class.getSimpleName())) {
                            String portName = (String) Arrays.stream(tdBox.getInPortsMap().keySet().toArray()).toArray()[0];
                            endEtensorDescMap.put(tdBox.getTag(), (EtensorDescriptor) tdBox.getPortData(portName));
                        }
                    }


                    // create FlnSingle and save as json
                    flnSingleDesc = new FlnSingleDesc(flnId,
                            flnInfoFxp.getFlnType(),
                            flnInfoLogic.getDnnConvFlnId(),
                            flnInfoLogic.getInputMap(),
                            constMap,
                            flnInfoLogic.getOutputMap(),
                            startEtensorDescMap,
                            constEtensorDescMap,
                            endEtensorDescMap,
                            flnInfoLogic.getComparableFln(),
                            flnInfoFxp.isRealActionFlag());

                    flnSingle = new FlnSingle(flnSingleDesc, flnInfoGraph.getTdbConverterGraph(), flnInfoGraph.getDependencyMap());
                    // Unlike the other branch, the connectivity check runs for every FLN type
                    // here.
                    flnSingle.checkConnectivity();

                    //adding Const data
                    for (Map.Entry<String, DConstInfo> entry : flnInfoFxp.getConstMap().entrySet()) {
                        String nodeTag = entry.getKey();
                        if (entry.getValue() == null) {
                            // A const that the static pass left without data has nothing to add.
                            continue;
                        }
                        TdBox tdBox = flnSingle.getTdBoxByTag(nodeTag);
                        nwModel.setConstData(flnInfoFxp.getFlnId(), tdBox, entry.getValue().getEtensor());
                    }
                    //adding start exponents
                    for (Map.Entry<String, DTensorDesc> entry : flnInfoFxp.getInputMap().entrySet()) {
                        String nodeTag = entry.getKey();
                        nwModel.setStartExpData(flnSingleDesc, nodeTag, DFlnInfoFxp.getExp(flnSingleDesc.getInputMap().get(entry.getKey())));
                    }

                    if ( TestOptions.getInstance().isDebugMode()) {
                        nwModel.writeDebugInfo(flnSingle);
                    }


                    TestOptions.getInstance().setDebugDir(origDebugDir);
                    TestOptions.getInstance().progressManager.incProgressInPhase();
                    endTimeSeconds = System.currentTimeMillis();
                    endTimeSeconds = endTimeSeconds / 1000;
                    //Rounding the time to two digits after dot.
                    double flnConvertionTime = Math.round((endTimeSeconds - startTimeSeconds) * 100.0) / 100.0;
                    TestOptions.getInstance().logger
                            .info("FLN " + dnnConvFlnId + " Conversion time=" + flnConvertionTime + "[Sec]");
                }

                // add FLN single to NW model
                nwModel.addFln(flnSingleDesc);
                String flnSinglePath = nwModel.getFlnSinglePath(flnSingleDesc.getFlnId());

                // now serialize it
                FlnSingle prevFlnSingle = flnSingle;

                // Writes may finish in any order, and an exception thrown by toJson on a pool
                // thread goes to that thread and does not reach this constructor.
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        prevFlnSingle.toJson(flnSinglePath);
                    }
                });
            } catch (Throwable e) {
                // Any Throwable, Errors included, is wrapped in a message with the FLN's dnnConv
                // id, its layers and the original text, given the original stack trace, and
                // wrapped once more before it is thrown.
                String newMsg = "Step:EtdModelGenerator FlnId:" + flnInfoLogic.getDnnConvFlnId() + " Layers:" + flnInfoLogic.getLayersOfFln() + " Error:" + e.getLocalizedMessage();
                RuntimeException newE = new RuntimeException(newMsg);
                newE.setStackTrace(e.getStackTrace());
                // shutdown lets already queued writes run, but on this path the constructor does
                // not wait for them.
                threadPool.shutdown();
                throw new RuntimeException(newE);
            }
        }
        // No more tasks are accepted; the queued writes still run to completion.
        threadPool.shutdown();

        try {
            // Waits for all queued writes, checking again every minute until they are done.
            while (!threadPool.awaitTermination(1, TimeUnit.MINUTES)) {
                TestOptions.getInstance().logger.info("waiting for FLN json writes to finish");
            }
        } catch (InterruptedException e) {
            // On interruption the wait stops and writes may still be running while the exception
            // propagates.
            throw new RuntimeException(e);
        }

        if (TestOptions.getInstance().isTestMode()) {
            // The file is placed in the model's directory and holds only FLNs from the DFlnInfoFxp
            // branch.
            dNwQinfo.toJson(Calc.fullfile(nwModel.dirPath, "qInfo.json"));
        }

        // The model checks run only after every JSON write has finished.
        NwModelChecks.allChecks(nwModel);

    }

    /**
     * Returns the lowest static address among the consts, inputs and outputs of network 0; for
     * example, a const at 256 of size 64 and an input at 128 give 128.
     */
    public static Integer generateEmptyL2StaticBinary(LogicModel logicModel) {
        // Starting at the L2 size means a network with no tensors returns L2_BYTE_SIZE.
        int minAddr = ChipSettings.L2_BYTE_SIZE;
        int maxAddr = 0;
        // Only network id 0 is scanned; other networks do not affect the result.
        for (FlnInfoLogic flnInfoLogic : logicModel.getLogicModelByNetId(0).getFlnInfoLogicList()) {
            for (Map.Entry<String, TensorFlp> entry : flnInfoLogic.getConstMap().entrySet()) {
                minAddr = Math.min(minAddr, entry.getValue().getDesc().getStaticAddr());
                maxAddr = Math.max(maxAddr, entry.getValue().getDesc().getStaticAddr() + entry.getValue().getDesc().getStaticSize() - 1);
            }
            for (Map.Entry<String, TensorDescFlp> entry : flnInfoLogic.getInputMap().entrySet()) {
                minAddr = Math.min(minAddr, entry.getValue().getStaticAddr());
                maxAddr = Math.max(maxAddr, entry.getValue().getStaticAddr() + entry.getValue().getStaticSize() - 1);
            }
            for (Map.Entry<String, TensorDescFlp> entry : flnInfoLogic.getOutputMap().entrySet()) {
                minAddr = Math.min(minAddr, entry.getValue().getStaticAddr());
                maxAddr = Math.max(maxAddr, entry.getValue().getStaticAddr() + entry.getValue().getStaticSize() - 1);
            }
        }
        return minAddr;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private String getTwinStartTag(String origTag, EtensorDescriptor origDesc, Map<String, EtensorDescriptor> inputMap) {
        // Returns the first other input, in map order, whose descriptor equals origDesc by
        // EtensorDescriptor.equals; the input with the same tag is skipped. If none matches, it
        // reports through the TestOptions assertion and returns null.
        for (Map.Entry<String, EtensorDescriptor> curStartEntry : inputMap.entrySet()) {
            String curStartName = curStartEntry.getKey();
            EtensorDescriptor curDesc = curStartEntry.getValue();
            if (!curStartName.equals(origTag)) {
                if (origDesc.equals(curDesc)) {
                    return curStartName;
                }
            }
        }
        TestOptions.getInstance().assertion(false, "could Not Find startNode or twin startNode for tag=" + origTag);
        return null;
    }
}
