/*
 * Replacement: the printer SDK's SNMP client (SNMPv1, community "public", UDP port 161), handing
 * on to snmp4j.
 */
package a.a.a.a.a.a;

import java.io.IOException;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpClient {
	private static final String IF_PHYS_ADDRESS = "1.3.6.1.2.1.2.2.1.6.1";
	private static final String BROADCAST = "255.255.255.255";
	private static final long TIMEOUT = 3000L;

	private static CommunityTarget target(String ip) {
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString("public"));
		target.setAddress(new UdpAddress(ip + "/161"));
		target.setVersion(SnmpConstants.version1);
		target.setRetries(0);
		target.setTimeout(TIMEOUT);
		return target;
	}

	private static PDU request(String oid) {
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		pdu.add(new VariableBinding(new OID(oid)));
		return pdu;
	}

	/**
	 * A six-byte string is a hardware address and reads "00:80:77:31:01:07"; other binary strings
	 * read "0x" followed by their hex digits; anything else reads as its value.
	 */
	private static String format(Variable value) {
		if (value instanceof OctetString) {
			OctetString octets = (OctetString) value;
			if (octets.length() == 6) {
				return octets.toHexString(':');
			}
			if (!octets.isPrintable()) {
				return "0x" + octets.toHexString().replace(":", "");
			}
		}
		return value.toString();
	}

	/**
	 * The value of one object on the device at ip, or "" when it does not answer.
	 */
	public String get(String ip, String oid) {
		Snmp snmp = null;
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			ResponseEvent event = snmp.get(request(oid), target(ip));
			PDU response = event == null ? null : event.getResponse();
			if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0) {
				return "";
			}
			Variable value = response.get(0).getVariable();
			if (value == null || value.isException()) {
				return "";
			}
			return format(value);
		} catch (IOException | RuntimeException e) {
			return "";
		} finally {
			close(snmp);
		}
	}

	/**
	 * Asks every device on the local network for its hardware address and returns those whose
	 * address equals mac, ignoring case.
	 */
	public Vector searchByMac(String mac) {
		final Vector<SnmpResult> found = new Vector<SnmpResult>();
		final String wanted = mac;
		Snmp snmp = null;
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			ResponseListener listener = new ResponseListener() {
				@Override
				public void onResponse(ResponseEvent event) {
					// The request is not cancelled, so every device that answers is heard until
					// the timeout ends it.
					PDU response = event.getResponse();
					Address peer = event.getPeerAddress();
					if (response == null || response.size() == 0 || !(peer instanceof IpAddress)) {
						return;
					}
					Variable value = response.get(0).getVariable();
					if (value != null && format(value).equalsIgnoreCase(wanted)) {
						found.add(new SnmpResult(((IpAddress) peer).getInetAddress().getHostAddress()));
					}
				}
			};
			snmp.send(request(IF_PHYS_ADDRESS), target(BROADCAST), null, listener);
			Thread.sleep(TIMEOUT);
		} catch (IOException | RuntimeException e) {
			return found;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			close(snmp);
		}
		return found;
	}

	private static void close(Snmp snmp) {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
