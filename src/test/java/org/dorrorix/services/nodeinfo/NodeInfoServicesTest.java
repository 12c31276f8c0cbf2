package org.dorrorix.services.nodeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorrorix.common.util.nodeinfo.InstitutionConfig;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.common.util.nodeinfo.NodeRegistryConfig;
import org.dorrorix.common.util.nodeinfo.NodeStatus;
import org.dorrorix.common.util.nodeinfo.SparqlerStatus;
import org.dorrorix.model.EIURI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.StubServer;

/**
 * Node info through the Spring configuration NodeInfoConfig: node-registry.xml and local-node.xml are written
 * where the services look for them (the test classes directory, on the classpath); the global node and node A
 * are a stub server, node B a closed port.
 */
public class NodeInfoServicesTest {

	private static StubServer stub;
	private static File dir;
	private static File props;
	private static AnnotationConfigApplicationContext ctx;
	private static NodeRegistryService registry;
	private static NewNodeRegistryProvider central;
	/**
	 * oldConfig keeps the previous dorrorix.apps.config value so that stopContext can restore it,
	 * or clear the property if there was none.
	 */
	private static String global, nodeA, nodeB, oldConfig;

	@BeforeClass
	public static void startContext() throws Exception {
		stub = new StubServer(0, null).start();
		int closedPort;
		// The socket binds a free port and closes at once, which leaves a port with no listener
		// for node B.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// global and nodeA reach the same server under different host names, so host lookups and
		// URL keys can tell them apart.
		global = "http://localhost:" + stub.getPort() + "/";
		nodeA = "http://127.0.0.1:" + stub.getPort() + "/";
		nodeB = "http://127.0.0.1:" + closedPort + "/";
		// The test classes directory, which is on the classpath, is where the services look for
		// the two XML files.
		dir = new File(NodeInfoServicesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The global node has institution g, node A has a1 and a2, and node B has b; the All
		// Collections group lists an institution that belongs to no node.
		write("node-registry.xml", "<nodeRegistry><global URL='" + global + "'>" + institutions(global, "g")
				+ "</global><nodeList><node URL='" + nodeA + "'>" + institutions(nodeA, "a1", "a2")
				+ "</node><node URL='" + nodeB + "'>" + institutions(nodeB, "b") + "</node></nodeList><institutionGroups>"
				+ "<group displayName='West'><institutionURI>" + nodeB + "i/b</institutionURI></group>"
				+ "<group displayName='All Collections'><institutionURI>http://old.example.org/i/x</institutionURI></group>"
				+ "</institutionGroups></nodeRegistry>");
		write("local-node.xml", "<localNode><local URL='" + nodeA + "'>" + institutions(nodeA, "a1") + "</local><global URL='"
				+ global + "'>" + institutions(global, "g") + "</global></localNode>");
		props = File.createTempFile("nodeinfo", ".properties");
		// The properties mark this deployment as central and point the registry URL at the stub's
		// /registry path.
		Files.write(props.toPath(), ("dorrorix.search.is.central=true\ndorrorix.ui.search.node.registry.url=" + stub.getBaseUrl()
				+ "/registry\n").getBytes(StandardCharsets.UTF_8));
		oldConfig = System.setProperty("dorrorix.apps.config", props.getPath());
		// stub.registry.file names the written registry file, and the two version properties
		// supply the 2.5 and 1.7 that the ping test expects from node A.
		System.setProperty("stub.registry.file", new File(dir, "node-registry.xml").getPath());
		System.setProperty("stub.node.software.version", "2.5");
		System.setProperty("stub.node.ontology.version", "1.7");

		// The context is built only after the files and properties exist, since the configuration
		// reads them when it starts.
		ctx = new AnnotationConfigApplicationContext(NodeInfoConfig.class);
		registry = (NodeRegistryService) ctx.getBean("nodeRegistry");
		central = new NewNodeRegistryProvider();
	}

	@AfterClass
	public static void stopContext() {
		if (ctx != null) {
			ctx.close();
		}
		stub.stop();
		// The .bak file is removed too, because the registry service leaves one beside the
		// registry file, as registryFileWrittenBackAfterPing checks.
		for (String name : new String[] { "node-registry.xml", "node-registry.xml.bak", "local-node.xml" }) {
			new File(dir, name).delete();
		}
		props.delete();
		if (oldConfig == null) {
			System.clearProperty("dorrorix.apps.config");
		} else {
			System.setProperty("dorrorix.apps.config", oldConfig);
		}
	}

	private static String institutions(String node, String... ids) {
		StringBuilder sb = new StringBuilder("<institutionList>");
		for (String id : ids) {
			sb.append("<institution URI='").append(node).append("i/").append(id).append("'><label>Lab ").append(id)
					.append("</label></institution>");
		}
		return sb.append("</institutionList>").toString();
	}

	private static void write(String name, String xml) throws Exception {
		Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Collects the node URLs into a set so that node lists compare regardless of order.
	 */
	private static Set<String> urls(List<NodeConfig> nodes) {
		Set<String> urls = new HashSet<String>();
		for (NodeConfig node : nodes) {
			urls.add(node.getNodeUrlString());
		}
		return urls;
	}

	@Test
	public void pingRoundRecordsStatusAndVersions() {
		assertTrue(ctx.getBean("isCentral", Boolean.class));
		NodeConfig a = registry.getNodeConfig(nodeA);
		assertEquals(NodeStatus.STATUS_RUNNING, a.getNodeStatus());
		assertEquals(SparqlerStatus.SPARQLER_STATUS_RUNNING, a.getSparqlerStatus());
		assertEquals("2.5", a.getSoftwareVersion());
		assertEquals("1.7", a.getOntologyVersion());
		// Node A was just pinged successfully, so it is not yet due for another ping.
		assertFalse(registry.shouldNodeBePinged(a));

		// a failed ping: not responding, no SPARQL endpoint, never heard from
		NodeConfig b = registry.getNodeConfig(nodeB);
		assertEquals(NodeStatus.STATUS_NOT_RESPONDING, b.getNodeStatus());
		assertEquals(SparqlerStatus.SPARQLER_STATUS_NOT_RUNNING, b.getSparqlerStatus());
		// A node that was never reached has no last-heard time and no versions.
		assertNull(b.getLastHeardFrom());
		assertNull(b.getSoftwareVersion());

		// An instance under node A's URL gets node A's status, while an instance under no known
		// node reports not responding.
		assertEquals(NodeStatus.STATUS_RUNNING, registry.getNodeStatusForInstance(EIURI.create(nodeA + "i/123")));
		assertEquals(NodeStatus.STATUS_NOT_RESPONDING, registry.getNodeStatusForInstance(EIURI.create("http://elsewhere.org/i/1")));
	}

	@Test
	public void looksUpByInstitutionAndHost() {
		// the institution asked for, not the node's first one
		assertEquals("Lab a1", registry.getInstitutionConfig(nodeA + "i/a1").getLabel());
		// Institutions are looked up by URI string, so a2 is found even though it is node A's
		// second institution.
		assertEquals("Lab a2", registry.getInstitutionConfig(nodeA + "i/a2").getLabel());
		assertEquals(nodeB, registry.getNodeConfigForInstitution(nodeB + "i/b").getNodeUrlString());
		// A URI that belongs to no node gives null rather than throwing.
		assertNull(registry.getNodeConfigForInstitution("http://elsewhere.org/i/x"));
		// localhost resolves to the global node, not to node A, although both share the port.
		assertEquals(global, registry.getNodeConfigForHostname("localhost").getNodeUrlString());
		// There are four entities: g of the global node plus a1, a2 and b from the node list.
		assertEquals(4, registry.getInstitutionEntities().size());
	}

	@Test
	public void groupsRebuiltFromFile() {
		Set<EIURI> all = new HashSet<EIURI>();
		for (String uri : Arrays.asList("http://old.example.org/i/x", nodeA + "i/a1", nodeA + "i/a2", nodeB + "i/b")) {
			all.add(EIURI.create(uri));
		}
		// All Collections is rebuilt to hold its listed URI plus every institution in the node
		// list, without the global node's g; West keeps exactly what the file lists.
		assertEquals(all, registry.getInstitutionGroup("All Collections").getInstitutionURIs());
		assertEquals(new HashSet<EIURI>(Arrays.asList(EIURI.create(nodeB + "i/b"))),
				registry.getInstitutionGroup("West").getInstitutionURIs());
		assertEquals(2, registry.getInstitutionGroups().size());
	}

	@Test
	public void harvestInfoRecorded() throws Exception {
		// The last argument is stored as the last index date, and a2 on the same node stays
		// untouched.
		registry.updateHarvestInfo(EIURI.create(nodeA + "i/a1"), 42, "d1", "d2");
		assertEquals(Integer.valueOf(42), registry.getInstitutionConfig(nodeA + "i/a1").getLastHarvestSize());
		assertEquals("d2", registry.getInstitutionConfig(nodeA + "i/a1").getLastIndexDate());
		assertNull(registry.getInstitutionConfig(nodeA + "i/a2").getLastHarvestSize());

		// an institution of the global node
		registry.updateHarvestInfo(EIURI.create(global + "i/g"), 7, "d3", "d4");
		assertEquals(Integer.valueOf(7), registry.getGlobalNodeConfig().getOneInstitution(EIURI.create(global + "i/g")).getLastHarvestSize());

		// An empty harvest records size 0 with its date as the harvest date, and leaves the index
		// date unset.
		registry.updateEmptyHarvest(EIURI.create(nodeB + "i/b"), "d5");
		assertEquals(Integer.valueOf(0), registry.getInstitutionConfig(nodeB + "i/b").getLastHarvestSize());
		assertEquals("d5", registry.getInstitutionConfig(nodeB + "i/b").getLastHarvestDate());
		assertNull(registry.getInstitutionConfig(nodeB + "i/b").getLastIndexDate());

		// Round-trips the marshalled registry: the global node's update survives, and the node
		// list holds only A and B, with the global node kept apart.
		NodeRegistryConfig out = (NodeRegistryConfig) NodeRegistryService.getUnmarshaller(getClass().getClassLoader())
				.unmarshal(new StringReader(registry.getMarshalledNodeRegistry()));
		assertEquals(Integer.valueOf(7), out.getGlobalNode().getOneInstitution(EIURI.create(global + "i/g")).getLastHarvestSize());
		assertEquals(new HashSet<String>(Arrays.asList(nodeA, nodeB)), urls(out.getNodeList()));
	}

	@Test
	public void registryFileWrittenBackAfterPing() throws Exception {
		// Reads the file on disk, which the service rewrote after the ping round, keeping a .bak
		// copy next to it.
		NodeRegistryConfig file = (NodeRegistryConfig) NodeRegistryService.getUnmarshaller(getClass().getClassLoader())
				.unmarshal(new File(dir, "node-registry.xml"));
		assertEquals(global, file.getGlobalNode().getNodeUrlString());
		List<NodeConfig> nodes = file.getNodeList();
		assertEquals(new HashSet<String>(Arrays.asList(nodeA, nodeB)), urls(nodes));
		assertTrue(new File(dir, "node-registry.xml.bak").isFile());

		// the central registry hands out the same nodes
		List<NodeConfig> listed = new ArrayList<NodeConfig>(central.getAllNodeConfigs());
		assertEquals(urls(nodes), urls(listed));
		for (NodeConfig node : listed) {
			// The listed statuses match the ping round: node A running, node B not responding.
			assertEquals(node.getNodeUrlString().equals(nodeA) ? NodeStatus.STATUS_RUNNING : NodeStatus.STATUS_NOT_RESPONDING,
					node.getNodeStatus());
		}
	}

	@Test
	public void localNodeServiceDescribesDeployment() {
		LocalNodeInterface local = ctx.getBean(LocalNodeInterface.class);
		assertTrue(local.hasGlobal());
		// The id lists each local institution as "(label, URI), " including the trailing
		// separator, and local-node.xml names only a1.
		assertEquals("Node URL: [" + nodeA + "] Institution: [(Lab a1, " + nodeA + "i/a1), ", local.getLocalNodeId());
		assertEquals(global + "i/g", local.getGlobalInstitution().getInstitutionURI().toString());

		local.updateHarvestInfo(EIURI.create(nodeA + "i/a1"), 3, "d6", "d7");
		assertEquals(Integer.valueOf(3), local.getLocalNodeConfig().getOneInstitution(EIURI.create(nodeA + "i/a1")).getLastHarvestSize());
	}

	@Test
	public void localNodeServiceListsOnlyItsOwnInstitution() {
		// Only a1 from local-node.xml is listed, although node A has a2 as well in the registry.
		List<InstitutionConfig> all = ctx.getBean(LocalNodeInterface.class).getAllInstitutionConfigs();
		assertEquals(1, all.size());
		assertEquals(nodeA + "i/a1", all.get(0).getInstitutionURI().toString());
	}

	@Test
	public void harvestForLocalNodeWithoutInstitutionsIsOnlyLogged() throws Exception {
		File file = new File(dir, "local-node.xml");
		// The original bytes are restored in finally, so the shared file is back in place even if
		// construction throws.
		byte[] kept = Files.readAllBytes(file.toPath());
		write("local-node.xml", "<localNode><local URL='" + nodeA + "'><institutionList/></local></localNode>");
		LocalNodeService local;
		try {
			// The private no-argument constructor reads local-node.xml as it is at that moment,
			// now with an empty institution list.
			Constructor<LocalNodeService> constructor = LocalNodeService.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			local = constructor.newInstance();
		} finally {
			Files.write(file.toPath(), kept);
		}
		// Updating an institution the local node doesn't have must not throw, and the local
		// institution stays null.
		local.updateHarvestInfo(EIURI.create(nodeA + "i/a1"), 3, "d6", "d7");
		assertNull(local.getLocalInstitution());
	}

	@Test
	public void nodeFromCentralRegistryTakesHarvestUpdate() {
		NodeConfig listedA = null;
		for (NodeConfig node : central.getAllNodeConfigs()) {
			// Keeps the last listed node whose URL equals nodeA; listedA stays null if the listing
			// lacks it.
			listedA = node.getNodeUrlString().equals(nodeA) ? node : listedA;
		}
		EIURI a2 = EIURI.create(nodeA + "i/a2");
		// updateInstitutionHarvest returns a node config that holds the update, read back through
		// getOneInstitution.
		assertEquals(Integer.valueOf(5), listedA.updateInstitutionHarvest(a2, 5, "d8", "d9").getOneInstitution(a2).getLastHarvestSize());
	}

	@Test
	public void configsEqualInAnyOrderHashAlike() {
		NodeConfig a = registry.getNodeConfig(nodeA), b = registry.getNodeConfig(nodeB);
		// Reversing the institution list gives a node config that differs from a only in
		// institution order.
		List<InstitutionConfig> reversed = a.getInstitutions();
		Collections.reverse(reversed);
		NodeConfig ra = new NodeConfig.NodeConfigBuilder(nodeA, reversed).nodeStatus(a.getNodeStatus()).sparqlerStatus(a.getSparqlerStatus())
				.lastHeardFrom(a.getLastHeardFrom()).softwareVersion(a.getSoftwareVersion()).ontologyVersion(a.getOntologyVersion()).build();
		// Equality and hash code ignore institution order here and node order in the registry
		// below; matching hash codes keep such configs usable as set or map keys.
		assertEquals(a, ra);
		assertEquals(a.hashCode(), ra.hashCode());

		NodeRegistryConfig ab = new NodeRegistryConfig.NodeRegistryConfigBuilder(Arrays.asList(a, b)).build();
		NodeRegistryConfig ba = new NodeRegistryConfig.NodeRegistryConfigBuilder(Arrays.asList(b, a)).build();
		assertEquals(ab, ba);
		assertEquals(ab.hashCode(), ba.hashCode());
	}

	@Test
	public void unknownInstitutionOrNodeGivesNull() {
		// A cache over the registry's nodes returns null for an institution no node holds, and the
		// service returns null for an unknown node URL.
		NodeRegistryCache cache = new NodeRegistryCache(new NodeRegistryConfig.NodeRegistryConfigBuilder(registry.getNodeConfigs()).build());
		assertNull(cache.getInstitutionConfig(EIURI.create("http://elsewhere.org/i/x")));
		assertNull(registry.getMarshalledNodeConfig("http://elsewhere.org/"));
	}

	@Test
	public void concurrentHarvestsOfOneNodeAreAllKept() throws Exception {
		final NodeRegistryCache cache = new NodeRegistryCache(
				new NodeRegistryConfig.NodeRegistryConfigBuilder(Arrays.asList(registry.getNodeConfig(nodeA))).build());
		final AtomicInteger lost = new AtomicInteger();
		List<Thread> threads = new ArrayList<Thread>();
		// Two threads update different institutions of the same node, 20000 times each, and read
		// their own value back after every write.
		for (final String id : new String[] { "a1", "a2" }) {
			threads.add(new Thread() {
				@Override
				public void run() {
					EIURI uri = EIURI.create(nodeA + "i/" + id);
					for (int size = 1; size <= 20000; size++) {
						cache.updateHarvest(uri, size, "d", "d");
						InstitutionConfig config = cache.getInstitutionConfig(uri);
						// Only this thread writes this institution, so a read that differs from
						// the size just written means the other thread's update to the node
						// replaced it.
						if (config == null || !Integer.valueOf(size).equals(config.getLastHarvestSize())) {
							lost.incrementAndGet();
						}
					}
				}
			});
		}
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Every read-back must have seen its own write.
		assertEquals(0, lost.get());
	}

	@Test
	public void registryWithoutNodesStarts() throws Exception {
		// A separate temporary directory keeps this registry apart from the shared files in the
		// classes directory.
		File empty = Files.createTempDirectory("registry").toFile();
		File file = new File(empty, "node-registry.xml");
		Files.write(file.toPath(), "<nodeRegistry><nodeList/></nodeRegistry>".getBytes(StandardCharsets.UTF_8));
		try {
			// A registry with an empty nodeList and no global node still builds, and it reports no
			// nodes.
			assertTrue(new NodeRegistryService(file.getPath(), false).getNodeConfigs().isEmpty());
		} finally {
			// Everything the service wrote in the directory is removed first, since File.delete
			// fails on a non-empty directory.
			for (File f : empty.listFiles()) {
				f.delete();
			}
			empty.delete();
		}
	}
}
