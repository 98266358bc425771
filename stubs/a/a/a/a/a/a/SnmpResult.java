/*
 * Replacement: one answer to the printer SDK's SNMP search, the address of the device that
 * answered.
 */
package a.a.a.a.a.a;

public class SnmpResult {
	private final String address;

	SnmpResult(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
