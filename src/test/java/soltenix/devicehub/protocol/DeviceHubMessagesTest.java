package soltenix.devicehub.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DeviceHubMessagesTest {
	private static final String UUID_TEXT = "123e4567-e89b-12d3-a456-426614174000";

	/** Builds a JSON object from alternating keys and values. */
	private static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return object;
	}

	private static void refused(String message, Executable call) {
		assertTrue(assertThrows(IllegalArgumentException.class, call).getMessage().contains(message),
			"expected a refusal mentioning: " + message);
	}

	private static JSONObject request(String op, String jobId, JSONObject payload) {
		return DeviceHubMessages.phoneDescribeRequest("r1", op, jobId, payload);
	}

	private static void refusedRequest(String message, String op, String jobId, JSONObject payload) {
		refused(message, () -> request(op, jobId, payload));
	}

	@Test
	void sessionFrames() {
		JSONObject auth = DeviceHubMessages.authenticate(" dev-1 ", " secret ", null, "tok");
		assertEquals(1, auth.get("protocolVersion"));
		assertEquals("authenticate", auth.get("type"));
		assertEquals("dev-1", auth.get("deviceId"));
		assertEquals("secret", auth.get("credential"));
		assertFalse(auth.has("runtime"));
		assertEquals("tok", auth.get("access_token"));
		assertFalse(DeviceHubMessages.authenticate("d", "c", json("os", "x"), "").has("access_token"));
		refused("credential is required", () -> DeviceHubMessages.authenticate("d", "  ", null, null));

		JSONObject enrolled = DeviceHubMessages.enrolled("d", "t", "group-1", " s3 ");
		assertEquals("group-1", enrolled.get("deviceGroupId"));
		assertEquals("s3", enrolled.get("credential"));
		assertFalse(DeviceHubMessages.enrolled("d", "t", "g", "   ").has("credential"));
		assertEquals("g", DeviceHubMessages.authenticated("d", "t", "g").get("deviceGroupId"));
		refused("deviceGroupId is required", () -> DeviceHubMessages.authenticated("d", "t", null));

		assertEquals("DeviceHub request failed", DeviceHubMessages.error("E1", null).get("message"));
		refused("code is required", () -> DeviceHubMessages.error(" ", "m"));
		JSONObject command = DeviceHubMessages.command("r", "runtime.health", null);
		assertEquals("runtime.health", command.get("command"));
		assertEquals(0, command.getJSONObject("payload").length());
		assertEquals(0, DeviceHubMessages.result("r", null).getJSONObject("payload").length());

		DeviceHubMessages.validate(auth);
		DeviceHubMessages.validate(json("protocolVersion", 1.0, "type", "x"));
		refused("message is required", () -> DeviceHubMessages.validate(null));
		refused("protocol version", () -> DeviceHubMessages.validate(json("protocolVersion", 2, "type", "x")));
		refused("protocol version", () -> DeviceHubMessages.validate(json("protocolVersion", "1", "type", "x")));
		refused("type is required", () -> DeviceHubMessages.validate(json("protocolVersion", 1, "type", " ")));
	}

	@Test
	void phoneDescribeRequestJobId() {
		JSONObject created = request("create", null, json("description", "Find the menu"));
		assertEquals(DeviceHubMessages.PHONE_DESCRIBE_REQUEST, created.get("type"));
		assertFalse(created.has("jobId"));
		refusedRequest("cannot supply a jobId", "create", "j1", json("description", "d"));
		refusedRequest("cannot supply a jobId", "warmup", "j1", json("warmupId", UUID_TEXT));
		refusedRequest("cannot supply a jobId", "releaseWarmup", "j1", json("warmupId", UUID_TEXT));
		request("releaseWarmup", null, json("warmupId", UUID_TEXT));
		refusedRequest("jobId is required", "status", null, json());
		refusedRequest("Unsupported phone describe operation", "reboot", "j1", json());
		refusedRequest("payload is required", "cancel", "j1", null);
		JSONObject extra = request("cancel", "j1", json()).put("extra", 1);
		refused("Unexpected", () -> DeviceHubMessages.validatePhoneDescribeRequest(extra));
		refused("Expected a phone describe request", () -> DeviceHubMessages.validatePhoneDescribeRequest(
			DeviceHubMessages.base("command")));
	}

	@Test
	void phoneDescribeRequestPayloads() {
		refusedRequest("description is required", "create", null, json("locale", "en"));
		refusedRequest("locale is required", "create", null, json("description", "d", "locale", " "));
		refusedRequest("Unexpected", "create", null, json("description", "d", "colour", "red"));

		request("status", "j1", json("afterSequence", 0));
		refusedRequest("afterSequence must be a nonnegative integer", "status", "j1", json("afterSequence", 1.5));
		assertThrows(IllegalArgumentException.class, () -> request("warmup", null, json("warmupId", "not-a-uuid")));
		request("quote", "j1", json("expectedVersion", 2));
		refusedRequest("expectedVersion must be", "review", "j1", json());

		JSONObject consent = json("pageContent", true, "images", false);
		request("start", "j1", json("expectedVersion", 1, "reviewId", "rv", "billingQuoteId", "bq", "consent", consent));
		refusedRequest("consent", "start", "j1", json("expectedVersion", 1, "reviewId", "rv", "billingQuoteId", "bq",
			"consent", json("pageContent", "true", "images", false)));
		refusedRequest("consent", "start", "j1", json("expectedVersion", 1, "reviewId", "rv", "billingQuoteId", "bq",
			"consent", json("pageContent", true, "images", true)));
		refusedRequest("Unexpected", "start", "j1", json("expectedVersion", 1, "reviewId", "rv", "billingQuoteId", "bq",
			"consent", json("pageContent", true, "images", false, "audio", false)));

		request("answer", "j1", json("expectedVersion", 1, "questionSetId", "q", "message", "yes"));
		refusedRequest("message is required", "answer", "j1", json("expectedVersion", 1, "questionSetId", "q"));
		JSONObject decide = json("authorizationId", "a", "attemptId", "t", "epoch", 0, "nonce", "n", "decision", "allow");
		request("decide", "j1", decide);
		refusedRequest("epoch must be", "decide", "j1", new JSONObject(decide.toString()).put("epoch", -1));
		refusedRequest("nonce is required", "decide", "j1", new JSONObject(decide.toString()).put("nonce", 5));
		JSONObject visibility = json("authorizationId", "a", "attemptId", "t", "epoch", 1, "nonce", "n", "visible", true);
		request("visibility", "j1", visibility);
		refusedRequest("Visibility must be boolean", "visibility", "j1",
			new JSONObject(visibility.toString()).put("visible", "true"));
		refusedRequest("Unexpected", "cancel", "j1", json("reason", "x"));
		request("save", "j1", json("candidateId", "c", "digest", "d"));
		refusedRequest("name is required", "save", "j1", json("candidateId", "c", "digest", "d", "name", ""));
		refusedRequest("revisionId is required", "download", "j1", json());
	}

	@Test
	void phoneDescribeReplies() {
		JSONObject success = DeviceHubMessages.phoneDescribeResult("r1", json("jobId", "j1"));
		DeviceHubMessages.validatePhoneDescribeReply(success);
		assertEquals(true, success.get("ok"));
		JSONObject refusal = DeviceHubMessages.phoneDescribeRefusal("r1", "BUSY");
		DeviceHubMessages.validatePhoneDescribeReply(refusal);
		assertFalse(refusal.has("result"));
		refused("result is required", () -> DeviceHubMessages.phoneDescribeResult("r1", null));
		refused("reasonCode is required", () -> DeviceHubMessages.phoneDescribeRefusal("r1", " "));

		String neither = "either a result or a refusal";
		refused(neither, () -> DeviceHubMessages.validatePhoneDescribeReply(
			new JSONObject(success.toString()).put("reasonCode", "X")));
		refused(neither, () -> DeviceHubMessages.validatePhoneDescribeReply(
			new JSONObject(refusal.toString()).put("result", json())));
		refused(neither, () -> DeviceHubMessages.validatePhoneDescribeReply(
			new JSONObject(success.toString()).put("ok", "true")));
		refused("reasonCode is required", () -> DeviceHubMessages.validatePhoneDescribeReply(
			new JSONObject(refusal.toString()).put("reasonCode", " ")));
		refused("Unexpected", () -> DeviceHubMessages.validatePhoneDescribeReply(
			new JSONObject(success.toString()).put("note", "x")));
		refused("Expected a phone describe reply", () -> DeviceHubMessages.validatePhoneDescribeReply(
			DeviceHubMessages.result("r1", null)));
	}

	@Test
	void androidExploration() {
		JSONObject frame = DeviceHubMessages.androidExploreCommand("r1", "owner", "j1", "a1", 4L, "op-1", "snapshot",
			json("depth", 2));
		assertEquals("command", frame.get("type"));
		assertEquals(DeviceHubMessages.ANDROID_EXPLORE, frame.get("command"));
		JSONObject payload = frame.getJSONObject("payload");
		assertEquals("snapshot", payload.get("op"));
		assertEquals(4L, payload.getLong("epoch"));
		for (String verb : new String[]{"open", "prepare", "input", "read", "stop", "outcome"}) {
			DeviceHubMessages.validateAndroidExplore(new JSONObject(payload.toString()).put("op", verb));
		}
		refused("Invalid Android exploration command", () -> DeviceHubMessages.validateAndroidExplore(
			new JSONObject(payload.toString()).put("op", "tap")));
		refused("Invalid Android exploration command", () -> DeviceHubMessages.androidExploreCommand("r1", "owner",
			"j1", "a1", 4L, "op-1", "open", null));
		refused("epoch must be", () -> DeviceHubMessages.androidExploreCommand("r1", "owner", "j1", "a1", -1L,
			"op-1", "open", json()));
		refused("ownerId is required", () -> DeviceHubMessages.androidExploreCommand("r1", null, "j1", "a1", 1L,
			"op-1", "open", json()));

		JSONObject refusal = DeviceHubMessages.androidExploreRefusal(DeviceHubMessages.PHONE_SCREEN_BLOCKED);
		assertEquals(false, refusal.get("success"));
		refused("errorCode is required", () -> DeviceHubMessages.androidExploreRefusal(null));
		DeviceHubMessages.validateAndroidExploreResult(json("success", true, "result", json("screen", "home")));
		char[] longText = new char[513];
		java.util.Arrays.fill(longText, 'x');
		DeviceHubMessages.validateAndroidExploreResult(json("success", false, "errorCode", "E",
			"errorMessage", new String(longText, 0, 512)));
		refused("too long", () -> DeviceHubMessages.validateAndroidExploreResult(json("success", false,
			"errorCode", "E", "errorMessage", new String(longText))));
		String neither = "either a result or a refusal";
		refused(neither, () -> DeviceHubMessages.validateAndroidExploreResult(json("success", true, "result", json(),
			"errorMessage", "m")));
		refused(neither, () -> DeviceHubMessages.validateAndroidExploreResult(json("success", false, "errorCode", "E",
			"result", json())));
		refused("result is required", () -> DeviceHubMessages.validateAndroidExploreResult(null));
	}

	@Test
	void phoneReceipts() {
		byte[] root = DeviceHubMessages.phoneReceiptRoot("proof");
		assertEquals("0bf26fd95195959bd4a5ba41d593fe16e615418a8e5aa6075e0a1a906d5c5381", hexOf(root));
		byte[] key = DeviceHubMessages.phoneAttemptKey(root, "t", "u", "d", "j", "a", 3L);
		JSONObject frame = json("b", 1, "a", "x");
		String mac = DeviceHubMessages.phoneReceiptMac(key, frame);
		assertEquals("fe92f5ade463007b1ce275e66c1227e710318a4a410d691d8e33ec22b66394b7", mac);
		assertFalse(frame.has("mac"));
		frame.put("mac", mac);
		assertEquals(mac, DeviceHubMessages.phoneReceiptMac(key, frame));
		assertTrue(DeviceHubMessages.verifyPhoneReceipt(key, frame));
		assertTrue(DeviceHubMessages.verifyPhoneReceipt(key, json("mac", mac, "a", "x", "b", 1)));

		byte[] otherEpoch = DeviceHubMessages.phoneAttemptKey(root, "t", "u", "d", "j", "a", 4L);
		assertFalse(DeviceHubMessages.verifyPhoneReceipt(otherEpoch, frame));
		byte[] swapped = DeviceHubMessages.phoneAttemptKey(root, "u", "t", "d", "j", "a", 3L);
		assertFalse(DeviceHubMessages.verifyPhoneReceipt(swapped, frame));
		assertFalse(DeviceHubMessages.verifyPhoneReceipt(key, new JSONObject(frame.toString()).put("b", 2)));
		assertFalse(DeviceHubMessages.verifyPhoneReceipt(key, json("b", 1, "a", "x")));
		assertFalse(DeviceHubMessages.verifyPhoneReceipt(key, new JSONObject(frame.toString())
			.put("mac", mac.toUpperCase())));
	}

	@Test
	void phoneRequestDigest() {
		byte[] root = DeviceHubMessages.phoneReceiptRoot("proof");
		JSONObject request = json("op", "input", "text", "hello");
		String digest = DeviceHubMessages.phoneRequestDigest(root, request);
		assertEquals("693a166483f3c561c2b2c9d5afd2bd587e16256d748c81d20e1de9ba5f0a8d89", digest);
		assertEquals("hello", request.get("text"));
		assertEquals(digest, DeviceHubMessages.phoneRequestDigest(root,
			new JSONObject(request.toString()).put("permit", "p-1")));
		assertNotEquals(digest, DeviceHubMessages.phoneRequestDigest(root, json("op", "input", "text", "hello!")));
		assertNotEquals(digest, DeviceHubMessages.phoneRequestDigest(DeviceHubMessages.phoneReceiptRoot("other"),
			request));
		assertEquals(DeviceHubMessages.sha256(DeviceHubMessages.canonicalBytes(json("op", "read"))),
			DeviceHubMessages.phoneRequestDigest(root, json("op", "read")));
	}

	@Test
	void canonicalJson() {
		JSONObject value = json("b", new JSONArray().put(new BigDecimal("1.50")).put(new BigDecimal("2.0")).put(100)
			.put(new BigDecimal("1.0E+3")).put(JSONObject.NULL).put(true), "a", json("z", 1, "y", "</x/>"));
		assertEquals("{\"a\":{\"y\":\"<\\/x/>\",\"z\":1},\"b\":[1.5,2,100,1.0E+3,null,true]}",
			new String(DeviceHubMessages.canonicalBytes(value), StandardCharsets.UTF_8));
		assertEquals("\"q\\\"b\\\\n\\nt\\t\\u0001\\u0085\\u2028\u00e9\"", new String(
			DeviceHubMessages.canonicalBytes("q\"b\\n\nt\t\u0001\u0085\u2028\u00e9"), StandardCharsets.UTF_8));
		assertArrayEquals(DeviceHubMessages.canonicalBytes(json("a", 1, "b", 2)),
			DeviceHubMessages.canonicalBytes(json("b", 2, "a", 1)));
		assertThrows(IllegalArgumentException.class, () -> DeviceHubMessages.canonicalBytes(new Object()));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
			DeviceHubMessages.sha256("abc".getBytes(StandardCharsets.UTF_8)));
	}

	private static String hexOf(byte[] bytes) {
		StringBuilder output = new StringBuilder();
		for (byte b : bytes) output.append(String.format("%02x", b));
		return output.toString();
	}
}
