/*
 * Two audit event kinds, opening and closing the module, each holding a fixed string key.
 */
package com.valdador.businesstrip.audit;

public enum AuditTypes {
	AUDIT_OPEN_MODULE("business.trip.audit.open.module"),
	AUDIT_CLOSE_MODULE("business.trip.audit.close.module");

	private final String value;

	AuditTypes(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
