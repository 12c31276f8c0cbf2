package org.dorrorix.solr;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;

/**
 * Models an individual change in a resource for some dorrorix application
 * 
 */
public class ResourceChangeEvent
		implements Comparable<ResourceChangeEvent>, Serializable {
	public static final long serialVersionUID = 1L;

	/**
	 * No-argument constructor reachable only by reflection. It leaves entity null, which equals,
	 * hashCode, toString and compareTo all dereference.
	 */
	@SuppressWarnings("unused")
	private ResourceChangeEvent() {
	}

	/**
	 * The change type Id denotes how the resource changed.
	 */
	private String changeId;
	/**
	 * The individual or resource that this change applies to.
	 */
	private EIEntity entity;
	/**
	 * The optional entity type for this changed resource
	 */
	private EIEntity type;
	/**
	 * Optional resource provider
	 */
	private EIURI provider;
	/**
	 * The optional institution associated with this changed resource.
	 */
	private EIEntity institution;
	/**
	 * An optional timestamp to denote the time the change took place. This is
	 * an application-specific use.
	 */
	private String timestamp;
	/**
	 * Optional set of data type properties that have been added or changed with
	 * this resource. This is an application-specific usage.
	 */
	private Map<EIDatatypeProperty, Set<String>> datatypeProperties;
	/**
	 * Optional set of object properties that have been added or changed with
	 * this resource. This is an application-specific usage.
	 */
	private Map<EIObjectProperty, Set<EIURI>> objectProperties;

	/**
	 * changeId is stored as given and may be null. isDelete treats a null id as not a delete.
	 */
	public ResourceChangeEvent(String changeId, EIEntity entity) {
		this.changeId = changeId;
		setEntity(entity);
	}

	/**
	 * Gets the change Id, how the resource has changed.
	 * 
	 * @return The change Id String
	 */
	public String getChangeId() {
		return changeId;
	}

	/**
	 * Is this a delete event.
	 * 
	 * @return true if this is a delete event.
	 */
	public boolean isDelete() {
		// The null check comes first because no path requires a change id.
		return getChangeId() != null
				&& getChangeId().equals(EIREPO.isDeleted.getURI());
	}

	/**
	 * Gets the individual or resource highlighted in this change event.
	 * 
	 * @return The dorrorix entity of the given resource, cannot be null.
	 */
	public EIEntity getEntity() {
		return entity;
	}

	/**
	 * Sets the individual or resource that is highlighted in this change event.
	 * This cannot be null.
	 * 
	 * @param entity
	 *            The resource entity.
	 */
	public void setEntity(EIEntity entity) {
		// Assertions run only with -ea. Without it a null entity is stored silently and later
		// fails in equals or hashCode.
		assert entity != null;
		this.entity = entity;
	}

	/**
	 * Gets the resource's type, if defined.
	 * 
	 * @return The type entity
	 */
	public EIEntity getType() {
		return type;
	}

	/**
	 * Sets the resource's type, this is optional.
	 * 
	 * @param type
	 *            The entity representing the type.
	 */
	public void setType(EIEntity type) {
		this.type = type;
	}

	/**
	 * Gets the optional resource provider
	 * 
	 * @return The uri of the provider
	 */
	public EIURI getProvider() {
		return provider;
	}

	/**
	 * Sets the optional resource provider.
	 * 
	 * @param provider
	 *            The provider uri to set.
	 */
	public void setProvider(EIURI provider) {
		this.provider = provider;
	}

	/**
	 * Gets the optional institution associated with this resource.
	 * 
	 * @return The entity representing the institution
	 */
	public EIEntity getInstitution() {
		return institution;
	}

	/**
	 * Sets the optional institution associated with this resource.
	 * 
	 * @param institution
	 *            The entity representing the institution.
	 */
	public void setInstitution(EIEntity institution) {
		this.institution = institution;
	}

	/**
	 * Sets the timestamp for this change event. This is optional and will be
	 * application-specific.
	 * 
	 * @param timestamp
	 *            The timestamp string.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gets the timestamp for this change event. This is optional and will be
	 * application-specific.
	 * 
	 * @return The timestamp string, may be null.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Gets the data type properties that are attached to this resource. This
	 * can't be null.
	 * 
	 * @return The data property set.
	 */
	public Set<EIDatatypeProperty> getDataTypeProperties() {
		// Returns a shared empty set when nothing was added, otherwise the map's live key set.
		// Removing a key through it drops that property and its values from this event.
		if (datatypeProperties == null) {
			return Collections.emptySet();
		}
		return datatypeProperties.keySet();
	}

	/**
	 * Adds an optional application-specific data property that has been changed
	 * with this resource event.
	 * 
	 * @param property
	 *            The property to set
	 * @param value
	 *            The value of this property to set.
	 */
	public void addDataTypeProperty(EIDatatypeProperty property, String value) {
		assert property != null;
		assert value != null;
		if (datatypeProperties == null) {
			datatypeProperties = new HashMap<EIDatatypeProperty, Set<String>>();
		}
		// The map and each value set are created lazily on first add. A repeated value for the
		// same property is kept once, because the values go in a HashSet.
		Set<String> values = datatypeProperties.get(property);
		if (values == null) {
			values = new HashSet<String>();
			datatypeProperties.put(property, values);
		}
		values.add(value);
	}

	/**
	 * Gets the values associated with this data property.
	 * 
	 * @param property
	 *            The property to look up, cannot be null.
	 * @return The set of values referenced by the given property, may be null.
	 */
	public Set<String> getDataTypeProperty(EIDatatypeProperty property) {
		assert property != null;
		// Null means either that no data property was ever added or that this property was not.
		// This differs from getDataTypeProperties, which never returns null.
		if (datatypeProperties == null) {
			return null;
		}
		return datatypeProperties.get(property);
	}

	/**
	 * Gets the object properties that are attached to this resource. This can't
	 * be null.
	 * 
	 * @return The object property set.
	 */
	public Set<EIObjectProperty> getObjectProperties() {
		if (objectProperties == null) {
			return Collections.emptySet();
		}
		return objectProperties.keySet();
	}

	/**
	 * Adds an optional application-specific object property that has been
	 * changed with this resource event.
	 * 
	 * @param property
	 *            The property to set
	 * @param value
	 *            The resource uri of this property to set.
	 */
	public void addObjectProperty(EIObjectProperty property, EIURI value) {
		assert property != null;
		assert value != null;
		if (objectProperties == null) {
			objectProperties = new HashMap<EIObjectProperty, Set<EIURI>>();
		}
		Set<EIURI> values = objectProperties.get(property);
		if (values == null) {
			values = new HashSet<EIURI>();
			objectProperties.put(property, values);
		}
		values.add(value);
	}

	/**
	 * Gets the values associated with this object property.
	 * 
	 * @param property
	 *            The property to look up, cannot be null.
	 * @return The set of values referenced by the given property, may be null.
	 */
	public Set<EIURI> getObjectProperty(EIObjectProperty property) {
		assert property != null;
		if (objectProperties == null) {
			return null;
		}
		return objectProperties.get(property);
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the entity alone, so two events for the same entity with different change
		// ids, types or properties are equal. A null argument fails the instanceof test and gives
		// false.
		if (!(o instanceof ResourceChangeEvent)) {
			return false;
		}
		ResourceChangeEvent other = (ResourceChangeEvent) o;
		if (!other.getEntity().equals(getEntity())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes only the entity, matching equals.
		return getEntity().hashCode();
	}

	@Override
	public String toString() {
		return getEntity().toString();
	}

	/**
	 * Compares two resource change events naturally by resource label and URI.
	 */
	@Override
	public int compareTo(ResourceChangeEvent o) {
		// Equal entities short-circuit to 0. Otherwise order is by label, then by URI string, both
		// case-sensitive. Two labels "Antibody" fall through to URI order, and "Mouse" sorts
		// before "mouse".
		if (equals(o)) {
			return 0;
		}
		int result = getEntity().getLabel().compareTo(o.getEntity().getLabel());
		if (result != 0) {
			return result;
		}
		return getEntity().getURI().toString().compareTo(o.getEntity().getURI()
				.toString());
	}

	/**
	 * Compares the entity, institution, provider, properties and type of this
	 * event with another one.
	 * 
	 * @param obj
	 *            The other object to compare to
	 * @return True if these objects compare equally or else false.
	 */
	public boolean deepEquals(Object obj) {
		// changeId and timestamp are not part of this comparison.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match is required, so a subclass instance is never deep-equal, even
		// though plain equals would accept it.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ResourceChangeEvent other = (ResourceChangeEvent) obj;
		if (entity == null) {
			if (other.entity != null) {
				return false;
			}
		} else if (!entity.equals(other.entity)) {
			return false;
		}
		if (institution == null) {
			if (other.institution != null) {
				return false;
			}
		} else if (!institution.equals(other.institution)) {
			return false;
		}
		if (provider == null) {
			if (other.provider != null) {
				return false;
			}
		} else if (!provider.equals(other.provider)) {
			return false;
		}
		// Maps exist only after an add, so an event with no properties has a null map. The map
		// comparison covers property keys and every value set.
		if (datatypeProperties == null) {
			if (other.datatypeProperties != null) {
				return false;
			}
		} else if (!datatypeProperties.equals(other.datatypeProperties)) {
			return false;
		}
		if (objectProperties == null) {
			if (other.objectProperties != null) {
				return false;
			}
		} else if (!objectProperties.equals(other.objectProperties)) {
			return false;
		}
		
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!type.equals(other.type)) {
			return false;
		}
		return true;
	}

}
