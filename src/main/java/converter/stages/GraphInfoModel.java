/*
 * Collects FlnInfoGraph entries in insertion order; the getter returns the backing list itself, so
 * callers' edits change this model.
 */
package converter.stages;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoGraph;

public class GraphInfoModel {
	private List<FlnInfoGraph> flns = new ArrayList<>();

	public void AddFln(FlnInfoGraph flnInfoGraph) {
		this.flns.add(flnInfoGraph);
	}

	public List<FlnInfoGraph> getFlnInfoGraphList() {
		return this.flns;
	}
}
