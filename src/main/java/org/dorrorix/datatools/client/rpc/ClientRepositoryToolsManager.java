package org.dorrorix.datatools.client.rpc;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.datatools.User;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.security.Session;

/**
 * Client side access to the repository through {@link RepositoryToolsModelService}. The manager
 * holds the session itself: the first call logs in with the account the server is configured with,
 * and a failed login is reported to the callback as loginRequired.
 */
public class ClientRepositoryToolsManager {

	public static final ClientRepositoryToolsManager INSTANCE = new ClientRepositoryToolsManager();

	private final RepositoryToolsModelServiceAsync repositoryService = GWT.create(RepositoryToolsModelService.class);

	/**
	 * Null until the first successful login in withSession, then kept for the life of the page.
	 */
	private Session session;

	private ClientRepositoryToolsManager() {
	}

	/**
	 * Answers of the repository calls that return an instance.
	 */
	public interface EIInstanceCallback {
		void onSuccess(EIInstance instance);

		void loginRequired();

		void onFailure();
	}

	/**
	 * Answers of the repository calls that return a list of resources.
	 */
	public interface ResourceListCallback {
		void onSuccess(List<EIInstanceMinimal> resources);

		void loginRequired();

		void onFailure();
	}

	/**
	 * Answers of save calls.
	 */
	public interface SaveCallback {
		void onSuccess();

		void onFailure(String message);
	}

	/** A new instance of the class with a new URI from the repository and an empty label. */
	public void getEmptyEIInstance(final EIURI classUri, final EIInstanceCallback callback) {
		withSession(callback, new Runnable() {
			public void run() {
				repositoryService.getEmptyEIInstance(session, classUri, instanceCallback(callback));
			}
		});
	}

	/** The stored instance; a missing one is a failure. */
	public void getInstance(final EIURI instanceUri, final EIInstanceCallback callback) {
		withSession(callback, new Runnable() {
			public void run() {
				repositoryService.getInstanceWithWorkflowState(session, instanceUri, instanceCallback(callback));
			}
		});
	}

	/** A copy of the stored instance under a new URI, not yet saved. */
	public void deepCopyInstance(final EIURI instanceUri, final EIInstanceCallback callback) {
		withSession(callback, new Runnable() {
			public void run() {
				repositoryService.deepCopy(session, instanceUri, instanceCallback(callback));
			}
		});
	}

	/** The resources of the class (null: of every class) with their workflow state. */
	public void listResources(final EIURI classUri, final ResourceListCallback callback) {
		// Adapts the list callback to what withSession expects. Only loginRequired and onFailure
		// are reached; onSuccess is never called.
		final EIInstanceCallback login = new EIInstanceCallback() {
			public void onSuccess(EIInstance instance) {
			}

			public void loginRequired() {
				callback.loginRequired();
			}

			public void onFailure() {
				callback.onFailure();
			}
		};
		withSession(login, new Runnable() {
			public void run() {
				// Null state and lab: resources in any state and of any lab.
				repositoryService.getFilterQuery(session, classUri, null, null, new AsyncCallback<List<EIInstanceMinimal>>() {
					public void onSuccess(List<EIInstanceMinimal> result) {
						callback.onSuccess(result);
					}

					public void onFailure(Throwable caught) {
						Log.error("listing resources failed", caught);
						callback.onFailure();
					}
				});
			}
		});
	}

	/** Stores a new instance in the default workspace. */
	public void createInstance(EIInstance instance, SaveCallback callback) {
		// createInstance and updateInstance use session as it stands and never log in first. It is
		// still null if no other call has logged in.
		repositoryService.createInstance(session, instance, null, saveCallback(callback));
	}

	/** Stores the changed instance over the stored one. */
	public void updateInstance(EIInstance instance, SaveCallback callback) {
		// Passes a null token.
		repositoryService.updateInstance(session, instance, null, saveCallback(callback));
	}

	private void withSession(final EIInstanceCallback callback, final Runnable call) {
		if (session != null) {
			call.run();
			return;
		}
		// Null user and password. Calls made while the login is pending each log in, and the last
		// answer's session is kept.
		repositoryService.login(null, null, new AsyncCallback<User>() {
			public void onSuccess(User user) {
				session = new Session(user.getSessionId(), null, user.getUserName(), user.getUserURI().toString());
				Log.info("logged in as " + user);
				call.run();
			}

			public void onFailure(Throwable caught) {
				Log.error("login failed", caught);
				callback.loginRequired();
			}
		});
	}

	private AsyncCallback<EIInstance> instanceCallback(final EIInstanceCallback callback) {
		return new AsyncCallback<EIInstance>() {
			public void onSuccess(EIInstance result) {
				// A null answer, as for a URI that is not stored, is reported as a failure.
				if (result == null) {
					callback.onFailure();
				} else {
					callback.onSuccess(result);
				}
			}

			public void onFailure(Throwable caught) {
				Log.error("repository call failed", caught);
				callback.onFailure();
			}
		};
	}

	/**
	 * The result, such as the String of updateInstance, is dropped.
	 */
	private <T> AsyncCallback<T> saveCallback(final SaveCallback callback) {
		return new AsyncCallback<T>() {
			public void onSuccess(T result) {
				callback.onSuccess();
			}

			public void onFailure(Throwable caught) {
				// Only the message is passed on, and it may be null.
				callback.onFailure(caught.getMessage());
			}
		};
	}
}
