package org.dorrorix.services.nodeinfo;

import java.util.Date;
import java.util.List;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.InstitutionGroupConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeInfoConstants;
import org.dorrorix.model.EIEntity;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example: starts the Spring configuration NodeInfoConfig (which reads node-registry.xml and
 * local-node.xml from the classpath, else the working directory, and pings every node), prints the nodes,
 * looks up by institution and host, records a harvest, prints the registry XML, describes the local node, and
 * reads the node list from the central registry (NewNodeRegistryProvider, URL from the apps properties).
 * Usage: NodeInfoExample [SECONDS to wait for a timed ping round, default 0]
 */
public class NodeInfoExample {

	public static void main(String[] args) throws Exception {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(NodeInfoConfig.class);
		NodeRegistryService registry = (NodeRegistryService) ctx.getBean("nodeRegistry");
		if (args.length > 0) {
			// The optional argument is in seconds, so "5" sleeps 5000 ms and gives a timed ping
			// round time to run before the statuses are printed.
			Thread.sleep(Long.parseLong(args[0]) * 1000);
		}
		for (NodeConfig node : registry.getNodeConfigs()) {
			System.out.println(node.getNodeUrlString() + " | " + node.getNodeStatus().getLabel() + " | "
					+ node.getSparqlerStatus().getLabel() + " | software " + node.getSoftwareVersion() + " | ontology "
					+ node.getOntologyVersion() + " | last heard from " + node.getLastHeardFrom());
		}

		for (EIEntity institution : registry.getInstitutionEntities()) {
			InstitutionConfig config = registry.getInstitutionConfig(institution.getURI().toString());
			System.out.println("institution " + config.getLabel() + " <" + institution.getURI() + "> on "
					+ registry.getNodeConfigForInstitution(institution.getURI()).getNodeUrlString());
		}
		NodeConfig nodeA = registry.getNodeConfigForHostname("127.0.0.1");
		System.out.println("host 127.0.0.1 -> " + nodeA.getNodeUrlString());
		for (InstitutionGroupConfig group : registry.getInstitutionGroups()) {
			System.out.println("group " + group.getDisplayName() + " " + group.getInstitutionURIs());
		}

		String now = NodeInfoConstants.CONFIG_DATE_FORMAT.format(new Date());
		// Requires node A to have at least one institution.
		InstitutionConfig first = nodeA.getInstitutions().get(0);
		// Records 12 instances and uses the same timestamp as both the harvest date and the index
		// date.
		registry.updateHarvestInfo(first.getInstitutionURI(), 12, now, now);
		System.out.println("harvest of " + first.getLabel() + ": "
				+ registry.getInstitutionConfig(first.getInstitutionURI().toString()).getLastHarvestSize() + " instances");
		System.out.println(registry.getMarshalledNodeRegistry());

		LocalNodeInterface local = ctx.getBean(LocalNodeInterface.class);
		System.out.println("local node: " + local.getLocalNodeId() + " global node: "
				+ (local.hasGlobal() ? local.getGlobalNodeConfig().getNodeUrlString() : "none"));

		NewNodeRegistryProvider central = new NewNodeRegistryProvider();
		List<NodeConfig> nodes = central.getAllNodeConfigs();
		for (NodeConfig node : nodes) {
			System.out.println("central registry lists " + node.getNodeUrlString() + " | " + node.getNodeStatus().getLabel());
		}
		ctx.close();
		central.shutDown();
	}
}
