/*
 * Uses the library as a hosted-run device would and prints each frame it builds. Run it with
 * "mvn -B -q compile exec:exec" from the project root.
 */
import org.json.JSONObject;

import soltenix.devicehub.protocol.DeviceHubMessages;
import soltenix.devicehub.protocol.HostedRunProtocol;

/**
 * Builds each kind of frame the library offers, prints it, and ends by showing a route refused for
 * a bad run id.
 */
public class DeviceHubExample {
	public static void main(String[] args) {
		JSONObject registration = HostedRunProtocol.registration("run-1", "instance-1", "2.4.0",
			"default", new JSONObject().put("boot", 120).put("browser.launch", 340));
		JSONObject runtime = new JSONObject().put("os", "linux");
		System.out.println("registration: " + registration);
		// The token's surrounding spaces are trimmed in the frame, as the tests expect "token-1"
		// from " token-1 ".
		System.out.println("enroll:       " + HostedRunProtocol.enroll(" enroll-token ", runtime, registration));
		System.out.println("authenticate: "
			+ HostedRunProtocol.authenticate("device-1", "device-secret", runtime, registration));
		System.out.println("package route: " + HostedRunProtocol.packagePath("run-1"));
		System.out.println("result route:  " + HostedRunProtocol.resultPath("run-1"));

		System.out.println("describe create: " + DeviceHubMessages.phoneDescribeRequest("request-1",
			"create", null, new JSONObject().put("description", "Open the settings page").put("locale", "en")));

		byte[] root = DeviceHubMessages.phoneReceiptRoot("pairing-proof");
		// The key depends on every id and on the epoch, so a receipt signed for epoch 3 does not
		// verify under the epoch 4 key.
		byte[] key = DeviceHubMessages.phoneAttemptKey(root, "tenant-1", "user-1", "device-1", "job-1",
			"attempt-1", 3L);
		JSONObject receipt = new JSONObject().put("jobId", "job-1").put("attemptId", "attempt-1")
			.put("epoch", 3).put("outcome", "done");
		// The MAC is computed before "mac" is added; the tests show that a "mac" field already
		// present does not change the computed value.
		receipt.put("mac", DeviceHubMessages.phoneReceiptMac(key, receipt));
		System.out.println("signed receipt: " + receipt);
		System.out.println("receipt verifies: " + DeviceHubMessages.verifyPhoneReceipt(key, receipt));

		try {
			// Run ids with dots or a leading hyphen are refused, so this path throws and nothing
			// is printed for it.
			HostedRunProtocol.packagePath("../escape");
		} catch (IllegalArgumentException refused) {
			System.out.println("refused packagePath(\"../escape\"): " + refused.getMessage());
		}
	}
}
