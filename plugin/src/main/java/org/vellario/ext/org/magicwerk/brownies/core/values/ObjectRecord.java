package org.vellario.ext.org.magicwerk.brownies.core.values;

/**
 * A bean together with the record type describing its properties.
 */
public class ObjectRecord {

	private final Object object;
	private final ObjectRecordType recordType;

	public ObjectRecord(Object object) {
		this.object = object;
		this.recordType = new ObjectRecordType(object.getClass());
	}

	public Object getObject() {
		return object;
	}

	public ObjectRecordType getRecordType() {
		return recordType;
	}
}
