/*
 * Builds the GWT panels used to create, edit, duplicate and view repository resources, and
 * supplies the redisplay callbacks that decide what the data panel shows after a form action.
 * URI-based builders ask ClientRepositoryToolsManager for an EIInstance and add the resulting
 * EditFormsPanel or ViewFormsPanel to a VerticalPanel once the callback succeeds. Every form is
 * built with the lab URI held by the shared ApplicationState singleton. The redisplay objects
 * close the loop: save switches ApplicationState to view mode, promote and cancel refetch the
 * instance, and duplicate deep-copies it on the server before showing a new form.
 */
package org.dorrorix.datatools.client.ui;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.dorrorix.datatools.client.Datatools;
import org.dorrorix.datatools.client.rpc.ClientRepositoryToolsManager;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

public class FormsPanelFactory {

	/**
	 * The private constructor blocks instantiation; every member is static.
	 */
	@Deprecated
	private FormsPanelFactory(){
	}

	/**
	 * Shorthand for a full-page (non-dialog) new form whose save, promote and cancel use the
	 * new-form redisplay.
	 */
	public static VerticalPanel generateNewForm(final EIURI classUri) {
		return FormsPanelFactory.generateNewForm(classUri,false,FormsPanelFactory.getNewFormRedisplay());
	}

	public static VerticalPanel generateNewForm(EIURI classUri,
			final boolean isdialog, final EditFormRedisplay redisplay) {

		// The panel may still be empty when returned; the form is added only when onSuccess runs,
		// so callers place this container and let it fill later.
		final VerticalPanel vp = new VerticalPanel();
		ClientRepositoryToolsManager.INSTANCE.getEmptyEIInstance(classUri, new ClientRepositoryToolsManager.EIInstanceCallback() {
			@Override
			public void onSuccess(EIInstance newInstance) {
				EIClass resourceClass = newInstance.getInstanceClass();
				Log.info("Class from new empty instance was " + resourceClass);

				EIFormsPanel formsPanel;
				// The dialog and page variants receive the same lab URI and redisplay; only the
				// factory method differs.
				if (isdialog) {
					formsPanel = EditFormsPanel.createDialogForm(newInstance,
							ApplicationState.getInstance().getLabUri(),redisplay);
				} else {
					formsPanel = EditFormsPanel.createNewForm(newInstance,
							ApplicationState.getInstance().getLabUri(), redisplay);
				}
				vp.add(formsPanel);

			}

			@Override
			public void loginRequired() {
				handleLoginRequired();
			}

			@Override
			public void onFailure() {
				// On failure or login prompt nothing is added, so the returned panel stays empty.
				Window.alert("Repository appears to be unavailable. Logout and try again.");
			}
		});

		return vp;
	}
	
	/**
	 * Returns the bare EIFormsPanel with no styled wrapper, unlike the URI-based overload that
	 * fetches first.
	 */
	public static EIFormsPanel generateEditForm(EIInstance instance) {
		Log.info("generating edit form from instance");
		return FormsPanelFactory.generateEditContents(instance);

	}

	public static VerticalPanel generateDuplicateForm(EIInstance instance) {
		Log.info("generating new form from (duplicated) instance");
		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName("formPanel");

		// A duplicated instance goes through createNewForm with the new-form redisplay, so promote
		// and cancel behave as for an unsaved new instance.
		EIFormsPanel formsPanel =  EditFormsPanel.createNewForm(instance,
				ApplicationState.getInstance().getLabUri(), FormsPanelFactory.getNewFormRedisplay());

		vp.add(formsPanel);
		return vp;

	}
	
	public static VerticalPanel generateViewForm(EIURI uri){
		Log.info("generating view form from uri " + uri);	
		
		final VerticalPanel vp = new VerticalPanel();
		vp.setStyleName("formPanel");
		
		// The catch only covers exceptions thrown while issuing the request; repository errors
		// reported later arrive through onFailure.
		try {
			ClientRepositoryToolsManager.INSTANCE.getInstance(uri, new ClientRepositoryToolsManager.EIInstanceCallback() {
				@Override
				public void onSuccess(EIInstance instance) {
					// The instance overload returns its own "formPanel" VerticalPanel, so the view
					// form ends up nested inside this styled container.
					vp.add(FormsPanelFactory.generateViewForm(instance));
				}

				@Override
				public void loginRequired() {
					handleLoginRequired();
				}

				@Override
				public void onFailure() {
					Window.alert("Resource was not found in the repository. Select <create new> to add a new resource.");
				}
			});
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return vp;
	}
	
	@Deprecated
	public static VerticalPanel generateEditForm(String eiuri) {
		// Converts the string to an EIURI and reuses the URI overload.
		return generateEditForm(EIURI.create(eiuri));
	}
		
	public static VerticalPanel generateEditForm(EIURI uri) {
		Log.info("generating edit form from uri");
		final VerticalPanel vp = new VerticalPanel();
		
		vp.setStyleName("formPanel");
			
		try {
			
			ClientRepositoryToolsManager.INSTANCE.getInstance(uri, new ClientRepositoryToolsManager.EIInstanceCallback() {
				@Override
				public void onSuccess(EIInstance instance) {
					// Unlike the view path, the edit contents are added directly, with only this
					// one styled wrapper.
					vp.add(FormsPanelFactory.generateEditContents(instance));
				}

				@Override
				public void loginRequired() {
					handleLoginRequired();
				}

				@Override
				public void onFailure() {
					Window.alert("Resource was not found in the repository. Select <create new> to add a new resource.");
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return vp; 
	}
	
	/**
	 * Shared by both edit entry points so every edit form gets the edit redisplay and the current
	 * lab URI.
	 */
	private static EIFormsPanel generateEditContents(EIInstance instance){
		
		Log.info("generating edit contents");
		EIFormsPanel formsPanel = EditFormsPanel.createEditForm(instance,
				ApplicationState.getInstance().getLabUri(), FormsPanelFactory.getEditFormRedisplay());

		return formsPanel;
	}
	
	public static VerticalPanel generateViewForm(EIInstance instance){

		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName("formPanel");

		EIFormsPanel formsPanel = new ViewFormsPanel(instance, FormsPanelFactory.getViewFormRedisplay());

		vp.add(formsPanel);
		return vp;

	}
	
	/**
	 * Login prompts only alert; no navigation or retry happens here.
	 */
	private static void handleLoginRequired() {
		Window.alert("Please log in.");
	}

	/**
	 * Edit redisplay: after save, ApplicationState switches to view mode for the saved entity and
	 * its own type, keeping the current lab.
	 */
	protected static EditFormRedisplay getEditFormRedisplay() {
		return new EditFormRedisplay() {
			@Override
			public void drawAfterSave(EIInstance instance) {
				ApplicationState.getInstance().updateApplicationState(
						QueryTokenObject.Mode.view,
						instance.getEntity(),
						instance.getInstanceType(),
						ApplicationState.getInstance().getLabEntity());
			}

			@Override
			public void drawAfterPromote(final EIInstance instance) {
				// The data panel is cleared first and refilled only when the refetch succeeds, so
				// the edit form is rebuilt from the repository copy rather than the in-memory
				// instance.
				Datatools.clearDataPanel();
				try {
					ClientRepositoryToolsManager.INSTANCE.getInstance(instance.getInstanceURI(), new ClientRepositoryToolsManager.EIInstanceCallback() {
						@Override
						public void onSuccess(EIInstance fetchedInstance) {
							Datatools.showData(FormsPanelFactory.generateEditForm(fetchedInstance));
						}

						@Override
						public void loginRequired() {
							handleLoginRequired();
						}

						@Override
						public void onFailure() {
							Window.alert("Resource was not found in the repository. Select <create new> to add a new resource.");
						}
					});
					
				} catch (Exception e) {
					Log.error("could not (re-) get instance");
				}
			}

			@Override
			public void drawAfterCancel(EIInstance instance) {
				// Cancel refetches to drop unsaved edits; if the fetch fails the passed instance
				// is used instead, so the view is still restored.
				Datatools.clearDataPanel();
				try {
					ClientRepositoryToolsManager.INSTANCE.getInstance(instance.getInstanceURI(), new ClientRepositoryToolsManager.EIInstanceCallback() {
						@Override
						public void onSuccess(EIInstance fetchedInstance) {
							FormsPanelFactory.viewAfterUpdate(fetchedInstance);
						}

						@Override
						public void loginRequired() {
							handleLoginRequired();
						}

						@Override
						public void onFailure() {
							// Fallback uses the captured instance, which may hold the discarded
							// edits.
							FormsPanelFactory.viewAfterUpdate(instance);
						}
					});
					
				} catch (Exception e) {
					Log.error("could not (re-) get instance");
				}
			}

			@Override
			public void drawAfterDuplicate(EIInstance instance) {
				copyResource(instance.getInstanceURI());
			}
		};
	}
	
	protected static ViewFormRedisplay getViewFormRedisplay() {
		// View redisplay has no save or cancel; promote refetches and reshows a view form, and
		// drawEdit swaps to an edit form without refetching.
		return new ViewFormRedisplay() {

			@Override
			public void drawAfterPromote(final EIInstance instance) {
				Datatools.clearDataPanel();
				try {
					ClientRepositoryToolsManager.INSTANCE.getInstance(instance.getInstanceURI(), new ClientRepositoryToolsManager.EIInstanceCallback() {
						@Override
						public void onSuccess(EIInstance fetchedInstance) {
							Datatools.showData(FormsPanelFactory.generateViewForm(fetchedInstance));
						}

						@Override
						public void loginRequired() {
							handleLoginRequired();
						}

						@Override
						public void onFailure() {
							Window.alert("Resource was not found in the repository. Select <create new> to add a new resource.");
						}
					});
					
				} catch (Exception e) {
					Log.error("could not (re-) get instance");
				}
			}

			@Override
			public void drawAfterDuplicate(EIInstance instance) {
				copyResource(instance.getInstanceURI());
			}

			@Override
			public void drawEdit(EIInstance instance) {				
				Datatools.clearDataPanel();
				// Edits the in-memory instance passed in; no repository round trip occurs.
				Datatools.showData(FormsPanelFactory.generateEditForm(instance));			
			}
		};
	}
	
	public static void copyResource(EIURI instanceId) {
		// The server makes the deep copy; the instance returned to onSuccess is the copy, shown as
		// a duplicate (new) form.
		ClientRepositoryToolsManager.INSTANCE.deepCopyInstance(instanceId, new ClientRepositoryToolsManager.EIInstanceCallback() {
			@Override
			public void loginRequired() {
				handleLoginRequired();
			}

			@Override
			public void onSuccess(EIInstance eiInstance) {
				Datatools.showData(FormsPanelFactory.generateDuplicateForm(eiInstance));
			}

			@Override
			public void onFailure() {
				Window.alert("Unable to duplicate resource. Logout and try again.");
			}
		});	
	}


	protected static EditFormRedisplay getNewFormRedisplay() {
		// New-form redisplay: save matches the edit redisplay, while promote and cancel only alert
		// because the instance has not been stored.
		return new EditFormRedisplay() {
			@Override
			public void drawAfterSave(EIInstance instance) {
				ApplicationState.getInstance().updateApplicationState(
						QueryTokenObject.Mode.view,
						instance.getEntity(),
						instance.getInstanceType(),
						ApplicationState.getInstance().getLabEntity());
			}

			@Override
			public void drawAfterPromote(EIInstance instance) {
				Window.alert("Cannot promote an unsaved new instance");
			}

			@Override
			public void drawAfterCancel(EIInstance instance) {
				Window.alert("shouldn't get here (I think)");
			}

			@Override
			public void drawAfterDuplicate(EIInstance instance) {
				copyResource(instance.getInstanceURI());
			}
		};
	}



	/*---------------------------------------------------------*
	 * static utility methods 
	 *---------------------------------------------------------*/

	/**
	 * 
	 * @param instance The instance whose WFState is read
	 * @return A string value of WFState or the empty string if WFState is null. 
	 */
	public static String getWFStateString(EIInstance instance) {
		// A null WFState gives "" and otherwise its toString(), so callers can compare or display
		// without a null check.
		return (instance.getWFState()==null)?"":instance.getWFState().toString();
	}

	/**
	 * Clears the data panel, optionally shows a saved message, and switches the
	 * application state to view the given instance.
	 */
    public static void viewAfterSave(boolean showSuccessMsg, EIInstance instance) {
		Datatools.clearDataPanel();
		if(showSuccessMsg){
			HTML msg = new HTML("<font color='green'>Resource has been saved.</font>");
			Datatools.showData(msg);
		}
		// Passes the application's current type entity, not the instance's type as drawAfterSave
		// does, so the type shown stays as it was before the save.
		ApplicationState.getInstance().updateApplicationState(QueryTokenObject.Mode.view, instance.getEntity(), 
				ApplicationState.getInstance().getTypeEntity(),ApplicationState.getInstance().getLabEntity());

	}
	
	/**
	 * Same state switch as viewAfterSave but without clearing the data panel or showing a message.
	 */
	public static void viewAfterUpdate(EIInstance fetchedInstance) {
		   ApplicationState.getInstance().updateApplicationState(QueryTokenObject.Mode.view, 
				   fetchedInstance.getEntity(),
				   ApplicationState.getInstance().getTypeEntity(), 
				   ApplicationState.getInstance().getLabEntity());
	}

}
