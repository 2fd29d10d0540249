/*
 * Maps one static node and the data on its input ports to the data on its output ports, keyed by
 * port name, choosing the rule from the node's type string.
 */
package converter.stages.staticConvert;

import converter.stages.staticConvert.staticImplement.IdentityStaticImplement;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.general.StaticInfo;

import services.graph.basic.Node;

public class ExecStaticNode {

    public static Map<String, StaticInfo> execStaticNode(Node srcNode, Map<String, StaticInfo> dataMap){
        switch(srcNode.getNodeType()) {
            case "IdentitySb":
            case "IdentityBox":
                return IdentityStaticImplement.getStaticImplement(dataMap, srcNode.getTag());
            case "ConstSb":
            case "ConstBox": {
                Map<String, StaticInfo> outputMap = new LinkedHashMap<>();
                outputMap.put(srcNode.getTag(), dataMap.get(srcNode.getTag()));
                return outputMap;
            }
            default:
                // Other types pass the input map through unchanged, so a caller that looks up an
                // output port finds data only under an input port of the same name.
                return dataMap;
        }
    }
}
