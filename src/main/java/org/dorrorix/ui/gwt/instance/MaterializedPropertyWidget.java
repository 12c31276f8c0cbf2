/*
 * Shows a list of minimal instances grouped by their data-model root superclass, with one
 * disclosure panel per group, each titled with a plural label and showing ten entries per page.
 * setup builds the groups and draws each group's first page. The arrow handlers page through a
 * group: they restore its end index from groupIndex into the shared currentIndex, let iterateFrom
 * compute and store the new page end, and redraw the panel. Each entry becomes either a plain
 * label or a link that records a history token and tells the listener to switch instance.
 */
package org.dorrorix.ui.gwt.instance;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.gwt.rpc.ClientModelManager;
import org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemote;
import org.dorrorix.ui.gwt.instance.rpc.InstanceServiceRemoteAsync;
import org.dorrorix.ui.gwt.instance.widgets.InstanceWidgetUtils;

public class MaterializedPropertyWidget extends Composite  {
	private FlowPanel mainPanel;
	List<EIInstanceMinimal> instanceList = new ArrayList<EIInstanceMinimal>();
	FlowPanel materializedPanel;
	EIInstance eiInstance;
	
	private final InstanceChangeListener listener;
	
	
	/**
	 * Keys are compared exactly, case included, against a group's label, which is why both
	 * capitalisations of the construct insert label are present; a missing key falls back to the
	 * raw label.
	 */
	private static final Map<String, String> typePlurals = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("Instrument", "Instruments");
			put("Technique", "Techniques");
			put("Service", "Services");
			put("Person", "People");
			put("Document", "Documents");
			put("Protocol", "Protocols");
			put("Software", "Software");
			put("Reagent", "Reagents");
			put("Human Study", "Human Studies");
			put("Organism or Virus", "Organisms and Viruses");
			put("Organization", "Organizations");
			put("Research Opportunity", "Research Opportunities");
			put("Biological Specimen", "Biological Specimens");
			put("Construct insert", "Construct Inserts");
			put("Construct Insert","Construct Inserts");
		}
		
	};
	private static final Logger log = Logger.getLogger("MaterializedPropertyWidget");
	/**
	 * Exclusive end index of the page last computed by iterateFrom, capped at the list size; every
	 * paging method reads or overwrites it, whichever group it is serving.
	 */
	private int currentIndex;
	/**
	 * End index of the page each group shows: currentIndex is shared by the groups, so an arrow
	 * click first takes its own group's value.
	 */
	private final Map<EIEntity, Integer> groupIndex = new HashMap<EIEntity, Integer>();
	
	public static final InstanceServiceRemoteAsync
			instanceService = GWT.create(InstanceServiceRemote.class);

	/**
	 * Page size.
	 */
	private static final int INVERSE_PROPERTIES_COUNT = 10;

	/**
	 * The given list is kept as is and paged through subList views, and setup runs at once, so all
	 * group panels are built inside the constructor.
	 */
	public MaterializedPropertyWidget(EIInstance eiInstance, EIEntity propertyEntity, List<EIInstanceMinimal> eiInstanceMinimalList, FlowPanel mainPanel, InstanceChangeListener listener) {
		this.instanceList = eiInstanceMinimalList;
		this.mainPanel = mainPanel;
		this.materializedPanel = new FlowPanel();
		this.listener = listener;
		this.eiInstance = eiInstance;
		this.initWidget(materializedPanel);
		setup();
	}
	
	private void setup(){
		 // Each group keeps its entries in input order; the order of the groups themselves follows
		 // HashMap key iteration and is not fixed.
		 Map<EIEntity, List<EIInstanceMinimal>> instanceTypeMap = new HashMap<EIEntity,List<EIInstanceMinimal>>();
		 for(EIInstanceMinimal eiInstanceMinimal:instanceList){
				if(instanceTypeMap.containsKey(eiInstanceMinimal.getDataModelRootSuperClass())){
					List<EIInstanceMinimal> instanceList = instanceTypeMap.get(eiInstanceMinimal.getDataModelRootSuperClass());
					if(instanceList != null){
						instanceList.add(eiInstanceMinimal);
					}
				} else {
					List<EIInstanceMinimal> instanceList = new ArrayList<EIInstanceMinimal>();
					instanceList.add(eiInstanceMinimal);
					instanceTypeMap.put(eiInstanceMinimal.getDataModelRootSuperClass(), instanceList);
				}
		 }
		
		 for (EIEntity instanceType : instanceTypeMap.keySet()) {
		
			String label = typePlurals.get(instanceType.getLabel());
			if(label == null){
				log.warning("no plural for " + instanceType.getLabel());
				label = instanceType.getLabel();
			}
			DisclosurePanel typePanel = new DisclosurePanel(label);
			
			typePanel.setStyleName("formPanelInside");
			
			final FlowPanel innerPanel = new FlowPanel();
			
			materializedPanel.add(typePanel);
			
			// getFirstPage sets currentIndex, so it must run before that value is recorded for the
			// group here and before addNextLink reads it below.
			List<EIInstanceMinimal> firstPageList = getFirstPage(instanceTypeMap.get(instanceType));
			groupIndex.put(instanceType, getCurrentIndex());
			
			displayResults(firstPageList, innerPanel);
			
	
			addNextLink(instanceTypeMap, instanceType, innerPanel);
			
			typePanel.setContent(innerPanel);
			
		 	}
	}
	
	/**
	 * The arrow appears only while the current page ends before the group's last entry; with 25
	 * entries, a page ending at 20 shows it and a page ending at 25 does not.
	 */
	private void addNextLink(final Map<EIEntity, List<EIInstanceMinimal>> instanceTypeMap, final EIEntity instanceType, final FlowPanel innerPanel){
		if(getCurrentIndex() < instanceTypeMap.get(instanceType).size()) {
			Image next = new Image("images/pagination-rightarrow.png"); 
			next.setStyleName("nextLink");
			innerPanel.add(next);
			next.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					// Another group may have moved the shared index since this page was drawn, so
					// this group's own value is restored first.
					currentIndex = groupIndex.get(instanceType);
					List<EIInstanceMinimal> nextPageList = getNextPage(instanceTypeMap.get(instanceType));
					groupIndex.put(instanceType, getCurrentIndex());
					// displayResults clears the panel, dropping the old arrows, so both arrows are
					// added again and recomputed from the new index.
					displayResults(nextPageList, innerPanel);
					addPrevLink(instanceTypeMap, instanceType, innerPanel);
					addNextLink(instanceTypeMap, instanceType, innerPanel);
				}
			});
		} 
	}
	
	private void addPrevLink(final Map<EIEntity, List<EIInstanceMinimal>> instanceTypeMap, final EIEntity instanceType, final FlowPanel innerPanel){
		// True on any page after the first, since a first page ends at 10 at most; an end index of
		// 20, for example, shows the arrow.
		if(getCurrentIndex() > INVERSE_PROPERTIES_COUNT) {
			final Image prev = new Image("images/pagination-leftarrow.png");
			prev.setStyleName("prevLink");
			innerPanel.add(prev);
			prev.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					currentIndex = groupIndex.get(instanceType);
					List<EIInstanceMinimal> prevPageList = getPrevPage(instanceTypeMap.get(instanceType));
					groupIndex.put(instanceType, getCurrentIndex());
					displayResults(prevPageList, innerPanel);
					addPrevLink(instanceTypeMap, instanceType, innerPanel);
					addNextLink(instanceTypeMap, instanceType, innerPanel);
				}
			});
			
		}
	}
	
	/**
	 * Entries are added from the callback, so where they land relative to the arrows added
	 * afterwards depends on when the callback runs.
	 */
	private void displayResults(final List<EIInstanceMinimal> eiInstanceMinimalList, final FlowPanel innerPanel){
		innerPanel.clear();
		
		for (final EIInstanceMinimal instance : eiInstanceMinimalList) {

			// An entry whose URI is a model class gets a plain label; any other entry gets a link.
			// If the check fails, the failure is logged and the entry gets a link.
			ClientModelManager.INSTANCE.isModelClassURI(instance.getInstanceURI(), new AsyncCallback<Boolean>() {

				@Override
				public void onFailure(Throwable caught) {
					log.warning("model class check failed for " + instance.getInstanceURI() + ": " + caught);
					// Falls back to the link case.
					onSuccess(false);
				}

				@Override
				public void onSuccess(Boolean result) {
					if (result) {
						Label propertyValue = new Label(instance.getInstanceLabel());
						innerPanel.add(propertyValue);
					
					} else {

						Anchor anchor = new Anchor(InstanceWidgetUtils.formatText(instance.getInstanceLabel()));
						innerPanel.add(anchor);

						anchor.addClickHandler(new ClickHandler() {
							public void onClick(ClickEvent event) {
								log.fine("listener changing instance to "
										+ instance.getInstanceURI());
								// The history token is pushed before the listener is told about
								// the change.
								History.newItem("inst/uri=" + instance.getInstanceURI().toString());
								listener.onInstanceChanged(instance
										.getInstanceURI());
							}
						});
					}
					
				}
				
			});
			
		}
	}
	
	public int getCurrentIndex(){
		return currentIndex;
	}
	
	public List<EIInstanceMinimal> getFirstPage(List<EIInstanceMinimal> instanceMinimalList){
		return iterateFrom(0, instanceMinimalList);
	}

	public List<EIInstanceMinimal> getNextPage(List<EIInstanceMinimal> instanceMinimalList){
		return iterateFrom(getCurrentIndex(), instanceMinimalList);
	}
	
	/**
	 * With an end index of 25, the remainder 5 gives a page start of 20, and subtracting ten gives
	 * 10, so entries 10 to 19 are returned; an end index of 30 gives 20 and then 10 the same way.
	 */
	public List<EIInstanceMinimal> getPrevPage(List<EIInstanceMinimal> instanceMinimalList){
		// go back to the start of the current page, then one more page
		int newStart = getCurrentIndex() - INVERSE_PROPERTIES_COUNT;
		if(getCurrentIndex()%INVERSE_PROPERTIES_COUNT != 0 ){
			newStart = getCurrentIndex() - (getCurrentIndex()%INVERSE_PROPERTIES_COUNT);
		}
		newStart = newStart - INVERSE_PROPERTIES_COUNT;
		return iterateFrom(newStart, instanceMinimalList);
	}
	
	/**
	 * Sets currentIndex to the exclusive end, which is the start plus ten capped at the list size;
	 * a start of 20 in a list of 25 yields entries 20 to 24 and an index of 25.
	 */
	private List<EIInstanceMinimal> iterateFrom(int startIndex, List<EIInstanceMinimal> instanceList){
		int totalSize = instanceList.size();
		int endIndex = startIndex + INVERSE_PROPERTIES_COUNT;
		currentIndex = endIndex;
		
		if(endIndex > totalSize){
			endIndex = totalSize;
			currentIndex = totalSize;
		}
		
		// The returned list is a view backed by the group's list, not a copy.
		List<EIInstanceMinimal> pageList = instanceList.subList(startIndex, endIndex);

		return pageList;

	}
	
}
