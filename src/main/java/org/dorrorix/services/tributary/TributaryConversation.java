package org.dorrorix.services.tributary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.BasicContactBean;
import org.dorrorix.services.repository.ContactBean;
import org.dorrorix.services.repository.ContactBean.ResourceFacet;
import org.dorrorix.services.repository.ContactRequestDetailInfo;
import org.dorrorix.services.repository.TributaryBean;
import org.dorrorix.services.repository.TributaryRequestDetailInfo;
import org.dorrorix.services.util.EmailMessage;
import org.dorrorix.services.util.EmailMessage.Recipient;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlType(name="conversation")
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement
public class TributaryConversation extends Abstract implements Serializable {

	private static final long serialVersionUID = -6296859183217730713L;

	/** The logger */
	public static final Logger logger = LoggerFactory
			.getLogger(TributaryConversation.class);
	
	/**
	 * Read once when the class loads, so later changes to the log level are not reflected.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	@XmlElement protected State currentState;			// of the conversation  
	
	@XmlElementWrapper(name="events") 
	@XmlElement(name="event")
	protected Set<Event> events;						// the list of all events having to do with this conversation
	
	/**
	 * Not annotated, and the access type is NONE, so its data reaches XML only through
	 * getTopicUri, getTopicLabel and getRequestor.
	 */
	protected TributaryBean tributaryBean;
	@XmlElement private String providerContactEmail;
	@XmlElement private String providerContactName;
	@XmlElement	private Date reminderDate = null;  		// next time we need to remind people about this conversation
	@XmlElement	private int numRemindersSentForFeedback = 0;		// number of times we have sent reminders for this conversation
	@XmlElement	private int numRemindersSentToProvider = 0;
	@XmlElement	private int numRemindersSentToRequestor = 0;
	
	/**
	 * Not annotated, so it is never marshalled; an unmarshalled conversation starts with false.
	 */
	private boolean testing = false;

	
/*______________ Constructors ______________*/

	public TributaryConversation() {
		this.events = new HashSet<Event>();
		// Used when unmarshalling: the conversation starts IN_ERROR with an empty bean until the
		// XML values are set.
		this.currentState = State.IN_ERROR;
		this.tributaryBean = new TributaryBean();
	}
	
	public TributaryConversation(final ContactBean contactBean, final State currentState
								, final EIURI conversationUri, final String conversationLabel) {
		super(conversationUri, conversationLabel);
		if( contactBean == null)   throw new java.lang.IllegalArgumentException();
		// The contact bean's request detail must be a TributaryRequestDetailInfo, or this cast
		// throws ClassCastException.
		this.tributaryBean = new TributaryBean(contactBean.getRequester()
				, (TributaryRequestDetailInfo)contactBean.getRequestDetailInfo(), contactBean.getSubject());
		this.currentState = currentState;
		this.events = new HashSet<Event>();		
	}
	
	public TributaryConversation(final TributaryBean tributaryBean, final State currentState
								, final EIURI conversationUri, final String conversationLabel) {
		super(conversationUri, conversationLabel);
		if( tributaryBean == null )   throw new java.lang.IllegalArgumentException();		
		this.tributaryBean = tributaryBean;
		this.currentState = currentState;
		this.events = new HashSet<Event>();
	}
	
	public TributaryConversation(final TributaryBean tributaryBean, final State currentState) {
		// The label argument is evaluated before the delegated constructor's null check, so a null
		// tributaryBean throws here. A label "Microscope" gives "Conversation re: Microscope". A
		// null label falls back to the resource URI id.
		this(tributaryBean, currentState, null
			, (tributaryBean.getResourceLabel() == null) 
				? "Conversation re: resource with URI = " + tributaryBean.getResourceURI().getId()
				: "Conversation re: " + tributaryBean.getResourceLabel());
	}
	
	
/*______________ General Protocol "in" ______________*/

	
	/** When an Event occurs while having to do with a Conversation: 
	 * 0) add the Event to the conversation
	 * 1) update the currentState of the Conversation, if a new state is given
	 */
	public TributaryConversation addEvent(Event event, State newState) {
		// Events is a HashSet, so an event equal to one already held is not stored twice. The new
		// state is still applied in that case.
		this.events.add(event);
		if (newState != null) {
			this.currentState = newState;
		}
		return this;
	}

	/** adds an event when loading a conversation.  This has no state side-effects! */
	public TributaryConversation loadEvent(Event event) {
		this.events.add(event);
		return this;
	}
	
	
/*______________ Getters / Setters ______________*/

	public final EIEntity getAbout() {   return this.isAbout();   }

	public final EIEntity isAbout() {   return this.getTopic();   }
	
	public void setAbout(EIEntity topicResource) {   this.setTopic(topicResource);   } 
	
	public final EIEntity getTopic() {  
		if ((this.tributaryBean.getResourceEntity() != null) && (this.tributaryBean.getResourceEntity().getURI() != null)) {
			return this.tributaryBean.getResourceEntity();
		} else  {
			return EIEntity.create(EIURI.NULL_EIURI, "<none>");
		}
	}
	
	/**
	 * A null entity is ignored and the current topic stays.
	 */
	public void setTopic(EIEntity topicResource) {   if (topicResource != null) this.tributaryBean.setResourceEntity(topicResource);   }
	
	@XmlElement
	public EIURI getTopicUri() {   return this.getTopic().getURI();   }
	
	public void setTopicUri(EIURI uri) {   this.tributaryBean.getRequestDetailInfo().setResourceURI(uri);   }
	
	@XmlElement
	public String getTopicLabel() {   return this.tributaryBean.getRequestDetailInfo().getResourceLabel();   }
	
	public void setTopicLabel(String label) {   this.tributaryBean.getRequestDetailInfo().setResourceLabel(label);   }
	
	@XmlElement
	public final Person getRequestor() {   return this.tributaryBean.getRequester();   }
	
	public void setRequestor(Person requestor) {   this.tributaryBean.setRequester(requestor);   }
	
	/** get the email of the contact for a Provider-Response event */
	public String getProviderContactEmail() {  return this.providerContactEmail; }
	
	public void setProviderContactEmail(String email) {   this.providerContactEmail = email;   }
	
	/** get the name of the contact for a Provider-Response event */
	public String getProviderContactName() {  return this.providerContactName; }
	
	public void setProviderContactName(String name) {   this.providerContactName = name;   }

	public final State getCurrentState() {   return this.currentState;   }
	
	public void setCurrentState(State newState) {  this.currentState = newState;   }

	/**
	 * is the next state permissible
	 * ... or is it an error (should go to State.IN_ERROR)?
	 */
	public boolean isPermissibleNextState(State candidateNewState) {  

		// A null currentState throws here. States not listed (for instance CLOSED, CANCELLED,
		// IN_ERROR) permit no transition at all.
		switch (this.currentState) {
		case DENIED :
		case WAITING_FOR_FEEDBACK :
			// the only option is close
			return candidateNewState.equals(State.CLOSED);
			
		case WAITING_FOR_PROVIDER :
			// the provider my comply (send to requestor for feedback) 
			// or deny
			return (candidateNewState.equals(State.WAITING_FOR_REQUESTOR)
					|| candidateNewState.equals(State.DENIED));

		case WAITING_FOR_REQUESTOR :
			// the requestor my feedback (send to provider) 
			// or cancel
			return (candidateNewState.equals(State.WAITING_FOR_PROVIDER)
					|| candidateNewState.equals(State.CANCELLED));
 
		default :
			return false;   // any other source state is illegal 
		}
	}
	
	/**
	 * does the conversation use reminders?   True if 
	 * it is in a waiting state (waiting for feedback, provider, or requestor)
	 * and False if not.
	 */
	public boolean stateUsesReminders() {
		State state = this.getCurrentState();
		if ((state == State.WAITING_FOR_FEEDBACK)
			|| (state == State.WAITING_FOR_PROVIDER)
			|| (state == State.WAITING_FOR_REQUESTOR)) {
			// this is the state we are looking for:
			return true;
		} 
		// the default out of this method
		return false;
	}
	
	/** gets the date on which reminders should next be sent for this
	 * conversation, or null if no reminder is set
	 */
	public Date getReminderDate() {   return this.reminderDate;   }
	
	/** clear the reminder, ie. so that no reminders will be set  */
	public void clearReminder() {   this.setReminderDate(null);  }

	/** set the reminder date to the given date.  Probably shouldn't
	 * do this -- instead use the snooze() methods
	 */
	public void setReminderDate(Date reminderDate) {   this.setReminderDate(reminderDate, this.testing);   }
		
	private void setReminderDate(Date reminderDate, boolean noDateRounding) {
		this.reminderDate = reminderDate;
	}
	
	//NOTE:  How to Snooze a reminder:  
	//       compute and set reminderDate to the <i>next</i> date by which the conversation
	//       must be responded to -- ie. this method should be used.
	/** set the reminderDate to the interval in the given unit, from now
	 */
	public void snooze(int interval, TimeUnit unit) {   
		
		// For example, snooze(3, TimeUnit.DAYS) sets the reminder 259,200,000 ms from now.
		this.snooze(unit.toMillis(interval), this.testing);   
	}

	/** set the reminderDate to the given number of milliseconds from now
	 */
	public void snooze(long interval) {   this.snooze(interval, this.testing);   }

	/** set the reminderDate to the given number of milliseconds from now
	 */
	private void snooze(long interval, boolean noDateRounding) {
		
		Date now = new Date();
		// A negative interval puts the reminder in the past.
		Date newReminder = new Date(now.getTime() + interval);

		this.setReminderDate(newReminder, noDateRounding);
	}

	public int getNumRemindersSentForFeedback() {  return this.numRemindersSentForFeedback; }

	public void setNumRemindersSentForFeedback(int num) {  this.numRemindersSentForFeedback = num; }

	/** this is called to record another reminder that is being sent. */
	public void incrementNumRemindersSentForFeedback() {
		int num = getNumRemindersSentForFeedback();
		num++;
		this.setNumRemindersSentForFeedback(num);
	}
	
	public int getNumRemindersSentToProvider() {  return this.numRemindersSentToProvider; }
	
	public void setNumRemindersSentToProvider(int num) {  this.numRemindersSentToProvider = num; }

	/** this is called to record another reminder that is being sent. */
	public void incrementNumRemindersSentToProvider() {
		int num = getNumRemindersSentToProvider();
		num++;
		this.setNumRemindersSentToProvider(num);
	}
	
	public int getNumRemindersSentToRequestor() {  return this.numRemindersSentToRequestor; }

	public void setNumRemindersSentToRequestor(int num) {  this.numRemindersSentToRequestor = num; }

	/** this is called to record another reminder that is being sent. */
	public void incrementNumRemindersSentToRequestor() {
		int num = getNumRemindersSentToRequestor();
		num++;
		this.setNumRemindersSentToRequestor(num);
	}
	
	/** get all the events so far for this conversation */
	public Collection<Event> getEvents() {
		// This is the live set, not a copy. Changes made through it alter the event count that
		// sendsMessage checks.
		return this.events;
	}
	
	/** gets the most recent event */
	public Event getLatestEvent() {   
		// Returns null when there are no events. Dates must be non-null once there is more than
		// one event, or after() throws. Events is a HashSet, so when two events share the latest
		// date, which one wins is not fixed.
		Event latest = null;
		Date latestDate = null;
		if (events != null) {
			for (Event event : this.getEvents()) {
				if (latest == null) {
					latest = event;
					latestDate = latest.getEventDate();
				} else if (event.getEventDate().after(latestDate)) {
					latest = event;
					latestDate = latest.getEventDate();
				}
			}
		}
		return latest;
	}

	/** clear the number of reminders sent by this
	 * conversation, depending on its current state.  This can probably be done
	 * with better polymorphism such as having proper SubClasses of 
	 * Conversation!
	 */
	public void clearNumReminders() {
		
		// Cases fall through. WAITING_FOR_FEEDBACK sets the feedback count to 1 and also zeroes
		// the provider and requestor counts. WAITING_FOR_PROVIDER zeroes both the provider and
		// requestor counts. Only WAITING_FOR_REQUESTOR stops at the break, touching just its own
		// count.
		switch (getCurrentState()) {
		case WAITING_FOR_FEEDBACK:
			// only one-chance to notify a requestor... just ensure this is set to a 1
			this.setNumRemindersSentForFeedback(1);
		case WAITING_FOR_PROVIDER:
			this.setNumRemindersSentToProvider(0);
		case WAITING_FOR_REQUESTOR:
			this.setNumRemindersSentToRequestor(0);
			break;
		default:
			// no-op... and no reminders needed in the first place
		}
	}

	/** gets the email to send for the given event, as if it were the last
	 * event to occur.
	 */
	public EmailMessage getMessage(Event event) {
		
		EmailMessage message = null;
		String subject = null;
		Recipient replyTo = null;
		Recipient to = null;
		Recipient postmaster = null;
		Recipient bounce = null;
		Recipient from = null;
		
		// 1) only proceed if it really sends a message
		if (this.sendsMessage(event)) {
				
			// 2) who to send to
			if (event.getEventLabel().equals(Event.EventLabel.REQUESTER_RESPONSE) 
					|| event.getEventLabel().equals(Event.EventLabel.INITIAL_REQUEST_VIA_REPOSITORY)) {
				// send to the provider, as if we sent a request
				try {
					// Requester responses and initial repository requests go to the provider
					// contact, whose name and email come only from setProviderContactName/Email.
					to = new Recipient(this.getProviderContactName(), this.getProviderContactEmail());
					subject = "Re-sending email from resource-searcher";   
				} catch (AddressException ex) {
					throw new RuntimeException("Address exception: " + this.getProviderContactEmail());
				}
			} else if (event.getEventLabel().equals(Event.EventLabel.PROVIDER_RESPONSE)) {
				// send to the requestor
				try {
					// Provider responses go back to the requestor held in the tributary bean.
					to = new Recipient(
							this.getRequestor().getName(), this.getRequestor().getEmail());
					subject = "Resending email from resource-provider";   
				} catch (AddressException ex) {
					throw new RuntimeException(
							"Address exception: " + this.getRequestor().getEmail());
				}
			} else {
				logger.info("Uh?  sending to neither provider nor requestor!!!");
				return null;	// no recipient and no subject: nothing to send
			}
			
			// 3) who from
			EIAppsConfiguration config = null;
			try {
				// Configuration is fetched on every call, so a missing or unreadable properties
				// file fails each message build with a RuntimeException.
				config = EIAppsConfigurationManager.getInstance().getConfiguration();
			} catch (EIAppsConfigurationException e) {
				throw new RuntimeException("Failed to find/read configuration " +
						"eagle-i-apps.properties:" + e.getMessage());
			}

			try {
				postmaster = new Recipient(
						config.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_NAME)
						, new InternetAddress(
							config.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_ADDRESS)));
				// The postmaster serves as both sender and bounce address.
				bounce = postmaster;
				from = postmaster;	// assume from postmaster to begin with
			} catch (AddressException ex) {
				throw new RuntimeException(
					"Address exception: "  
					+ config.getConfigurationProperty(EIAppsPropertyKeys.EMAIL_POSTMASTER_ADDRESS));
			}		
					
			// Reply-to is a fixed no-reply recipient, so replies do not reach the postmaster.
			try {  replyTo = new Recipient("Do not reply", new InternetAddress("noreply@notifications.example"));  } 
			catch (AddressException ex) {   throw new RuntimeException("Address exception: "  + "noreply@notifications.example");  }
			
			List<Recipient> toList = new ArrayList<Recipient>(1);
			toList.add(to);
			List<Recipient> ccRecipients = null;
			message =  new EmailMessage(
					subject, from, toList, replyTo, bounce, ccRecipients);
			
			message.setPlainText(event.getEventTextContent());
			message.setHtmlBody(event.getEventHtmlContent());
		}
		
		return message;
	}
	
	/**
	 * gets the ContactBean to send for the given event, either as a
	 * resending of an event from repository, or as sending an event
	 * by unknown sender
	 */
	public ContactBean getContactBean(Event event) {
		
		ContactBean bean = null;
		
		// NOTE: this only works for sending messages via repository...
		//       if it was sent via email, for instance, this is not the right method to call
		
		// 1) only proceed if it *really* sends a message
		if ( this.sendsMessage(event) ) {
			if (event.sendsViaRepository()) {

				// 2) who (from) it is from
				Person from = this.getRequestor();
				
				
				// A CLOSED conversation is re-sent as a BasicContactBean with a
				// ContactRequestDetailInfo; any other state is re-sent as a new TributaryBean. The
				// result stays null when the event sends nothing or does not go via the
				// repository.
				if (this.getCurrentState().equals(State.CLOSED)) {
					String subject = "Re-send of message about eagle-i resouece: " + this.getTopicLabel();
					
					// note: the requestInfo is a bit different in character from the one just below
					ContactRequestDetailInfo requestDetail = new ContactRequestDetailInfo(
							this.getTopicUri(), this.getTopicLabel(), event.getEventHtmlContent());
					ResourceFacet facet = null;
					bean = new BasicContactBean(from, requestDetail, subject, facet);
				} else {
					String subject = "Re-send of request for eagle-i resource: " + this.getTopicLabel();
					String additionalInfo = "maybe something to say here....";
					TributaryRequestDetailInfo requestDetail = new TributaryRequestDetailInfo(
							this.getTopicUri(), this.getTopicLabel(), event.getEventHtmlContent()
							, additionalInfo, true, true);
					bean = new TributaryBean(from, requestDetail, subject);
				}
			}
		}
		return bean;
	}
	
	/** does this event send a message out to its participants (providers, requestors...)? 
	 * (conversation-closed has a margination: it doesn't send a message out if it is the 
	 * second event in this conversation: the first one being whatever we are going to close)   
	 */
	public boolean sendsMessage(Event event) {
		
		// There are only a few Events which do not send messages:
		if (event.getEventLabel().equals(Event.EventLabel.CONVERSATION_CREATED) 
			  || event.getEventLabel().equals(Event.EventLabel.CANCEL_REQUEST_NO_NOTIFICATION)
			  || event.getEventLabel().equals(Event.EventLabel.CANCEL_REQUEST_WITH_NOTIFICATION)
			  || event.getEventLabel().equals(Event.EventLabel.REQUESTER_FEEDBACK)
			  || (event.getEventLabel().equals(Event.EventLabel.CONVERSATION_CLOSED)
					  && (getEvents().size() <= 2))
				) {
			// CONVERSATION_CLOSED is silent only while the set holds at most two events, e.g.
			// CONVERSATION_CREATED plus the close itself. Once a third event exists, a close does
			// send.
			return false;	// it does not get sent.
		} else {
			return true;
		}
	}
	
	
/*______________ Manipulation ______________*/

	public boolean isTesting() {  return this.testing;  }
	public void setTesting(boolean testing) {  this.testing = testing;  }
	
	
/*______________ Inherited from Object ______________*/
	
	@Override
	public String toString() {
		// Only a null resource entity is guarded here; a null bean throws.
		return "TributaryConversation [topicUri=" 
				+ ((this.tributaryBean.getResourceEntity() == null) ? null : this.tributaryBean.getResourceURI())
				+ ", topicLabel=" 
				+ ((this.tributaryBean.getResourceEntity() == null) ? null : this.tributaryBean.getResourceLabel())
				+ ", requestor=" + getRequestor() 
				+ ", currentState = " + this.currentState 
				+ ", events.size = " + this.events.size() 
				+ ", reminderDate = " + this.reminderDate 
				+ ", testing=" + this.testing 
				+ "]";
	}
	
	/** These conversations are equal if the base Abstract class
	 * is equal, if the Requestor is equal, and if the topicURI 
	 * is equal
	 */
	@Override
	public int hashCode() {
		// Requestor and resource URI feed the hash, so Person must supply a hashCode consistent
		// with its equals.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((getRequestor() == null) ? 0 : getRequestor().hashCode());
		result = prime * result + ((this.tributaryBean.getResourceEntity() == null) ? 0 
				: ((this.tributaryBean.getResourceURI() == null) ? 0 : this.tributaryBean.getResourceURI().hashCode()));
		return result;
	}

	/** These conversations are equal if the base Abstract class
	 * is equal, if the Requestor is equal, and if the topicURI 
	 * is equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if ( ! super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		TributaryConversation other = (TributaryConversation) obj;
		if (getRequestor() == null) {   if (other.getRequestor() != null) return false;   } 
		else if ( ! getRequestor().equals(other.getRequestor())) {  return false;  }
		if (this.tributaryBean.getResourceEntity() == null) {  if (other.tributaryBean.getResourceEntity() != null) return false;  } 
		else if ( ! this.tributaryBean.equals(other.tributaryBean)) {  return false;  }
		return true;
	}
}
