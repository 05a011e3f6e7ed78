/*
 * Builds and checks the JSON frames of the DeviceHub wire protocol and derives the keyed hashes
 * that sign and check phone receipts. Every builder starts from base, which stamps the version, a
 * random message id, the type and the current time; several builders then run the matching
 * validator before returning, so a malformed frame throws IllegalArgumentException instead of
 * being returned. Validators combine checkKeys, which rejects keys outside an allowed list, with
 * field, integer and require for per-value rules. The hashing path goes root to attempt key to
 * receipt MAC or request digest, and every hashed structure first passes through canonicalBytes,
 * so equal JSON content gives equal bytes whatever its key order. All members are static and share
 * no mutable state.
 */
package soltenix.devicehub.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict DeviceHub wire contract. */
public final class DeviceHubMessages {
	/**
	 * validate accepts a frame only when its protocolVersion equals this value numerically, so 1
	 * and 1.0 both pass.
	 */
	public static final int PROTOCOL_VERSION = 1;
        public static final String PHONE_DESCRIBE_REQUEST = "phone.describe.request";
        public static final String PHONE_DESCRIBE_REPLY = "phone.describe.reply";
        public static final String PHONE_DESCRIBE_WARMUP = "phoneDescribeWarmup";
        public static final String WARM_DESCRIBE = "warmup";
        public static final String RELEASE_DESCRIBE_WARMUP = "releaseWarmup";
	public static final String ANDROID_EXPLORE = "android.explore";
	public static final String PHONE_SCREEN_BLOCKED = "PHONE_SCREEN_BLOCKED";
	public static final String PHONE_OUTCOME_CHECK_LABEL = "Check again";

	private DeviceHubMessages() {
	}

	/**
	 * credential and deviceId are trimmed and must be non-blank. A null runtime leaves no runtime
	 * key, because org.json's put with a null value removes the key. The access token is added
	 * untrimmed and only when non-empty.
	 */
	public static JSONObject authenticate(String deviceId, String credential, JSONObject runtime,
	                                      String accessToken) {
		JSONObject frame = base("authenticate");
		frame.put("deviceId", require("deviceId", deviceId));
		frame.put("credential", require("credential", credential));
		frame.put("runtime", runtime);
		if (accessToken != null && !accessToken.isEmpty()) {
			frame.put("access_token", accessToken);
		}
		return frame;
	}

        public static JSONObject phoneDescribeRequest(String requestId, String op, String jobId,
                                                      JSONObject payload) {
                JSONObject frame = base(PHONE_DESCRIBE_REQUEST);
                frame.put("requestId", require("requestId", requestId));
                frame.put("op", require("op", op));
                // A null jobId leaves the key absent, which create, warmup and release need, since
                // validation rejects any jobId key for them.
                frame.put("jobId", jobId);
                frame.put("payload", payload);
                // Validating the built frame makes a bad op, a missing payload or bad payload
                // fields throw here rather than at the receiver.
                validatePhoneDescribeRequest(frame);
                return frame;
        }

        public static JSONObject phoneDescribeResult(String requestId, JSONObject result) {
                // A success reply carries ok=true with a result object and no reasonCode, which is
                // the shape validatePhoneDescribeReply accepts.
                if (result == null) throw new IllegalArgumentException("Phone describe result is required");
                return base(PHONE_DESCRIBE_REPLY).put("requestId", require("requestId", requestId))
                                .put("ok", true).put("result", result);
        }

        /**
         * A refusal carries ok=false and a non-blank reasonCode and no result.
         */
        public static JSONObject phoneDescribeRefusal(String requestId, String reasonCode) {
                return base(PHONE_DESCRIBE_REPLY).put("requestId", require("requestId", requestId))
                                .put("ok", false).put("reasonCode", require("reasonCode", reasonCode));
        }

        /**
         * Checks a request in two passes over op: the first settles whether jobId is forbidden or
         * required, the second checks the payload keys for that op. Any unknown op throws in the
         * first switch.
         */
        public static void validatePhoneDescribeRequest(JSONObject frame) {
                validate(frame);
                if (!PHONE_DESCRIBE_REQUEST.equals(frame.opt("type")))
                        throw new IllegalArgumentException("Expected a phone describe request");
                // checkKeys only forbids keys outside the list; it does not require any of them,
                // so presence is enforced by the field and integer calls below.
                checkKeys(frame, "protocolVersion messageId timestamp type requestId op jobId payload");
                field(frame, "requestId");
                String operation = field(frame, "op");
                switch (operation) {
                        case "create":
                        case WARM_DESCRIBE:
                        case RELEASE_DESCRIBE_WARMUP:
                                if (frame.has("jobId")) throw new IllegalArgumentException(
                                           "This operation cannot supply a jobId");
                                break;
                        case "status":
                        case "review":
                        case "quote":
                        case "start":
                        case "answer":
                        case "decide":
                        case "visibility":
                        case "cancel":
                        case "save":
                        case "download":
                                field(frame, "jobId");
                                break;
                        default:
                                throw new IllegalArgumentException("Unsupported phone describe operation");
                }
                // The payload must be a JSON object for every op, even cancel, whose payload must
                // be empty.
                if (frame.optJSONObject("payload") == null) {
                        throw new IllegalArgumentException("Phone describe payload is required");
                }
                JSONObject p = frame.optJSONObject("payload");
                switch (operation) {
                        case "create":
                                checkKeys(p, "description locale");
                                field(p, "description");
                                if (p.has("locale")) field(p, "locale");
                                break;
                        case "status":
                                checkKeys(p, "afterSequence");
                                if (p.has("afterSequence")) integer(p, "afterSequence");
                                break;
                        case WARM_DESCRIBE:
                        case RELEASE_DESCRIBE_WARMUP:
                                checkKeys(p, "warmupId");
                                // warmupId must parse as a UUID; UUID.fromString throws
                                // IllegalArgumentException on a malformed value, matching the
                                // other checks.
                                UUID.fromString(field(p, "warmupId"));
                                break;
                        case "review":
                        case "quote":
                                checkKeys(p, "expectedVersion");
                                integer(p, "expectedVersion");
                                break;
                        case "start":
                                checkKeys(p, "expectedVersion reviewId billingQuoteId consent");
                                integer(p, "expectedVersion");
                                field(p, "reviewId");
                                field(p, "billingQuoteId");
                                JSONObject consent = p.optJSONObject("consent");
                                // Consent must be an object with pageContent exactly Boolean true
                                // and images exactly Boolean false; strings such as "true" fail
                                // the equals checks.
                                if (consent == null || !Boolean.TRUE.equals(consent.opt("pageContent"))
                                                || !Boolean.FALSE.equals(consent.opt("images"))) {
                                        throw new IllegalArgumentException(
                                                  "Phone describe requires page-content consent without images");
                                }
                                // This runs after the value checks, so a consent object that also
                                // carries other keys is rejected here.
                                checkKeys(consent, "pageContent images");
                                break;
                        case "answer":
                                checkKeys(p, "expectedVersion questionSetId message");
                                integer(p, "expectedVersion");
                                field(p, "questionSetId");
                                field(p, "message");
                                break;
                        case "decide":
                                // The nonce, decision and the two ids must be non-blank strings,
                                // and epoch a nonnegative Integer or Long.
                                checkKeys(p, "authorizationId attemptId epoch nonce decision");
                                for (String name : new String[]{"authorizationId", "attemptId", "nonce", "decision"})
                                        field(p, name);
                                integer(p, "epoch");
                                break;
                        case "visibility":
                                checkKeys(p, "authorizationId attemptId epoch nonce visible");
                                for (String name : new String[]{"authorizationId", "attemptId", "nonce"})
                                        field(p, name);
                                integer(p, "epoch");
                                if (!(p.opt("visible") instanceof Boolean)) {
                                        throw new IllegalArgumentException("Visibility must be boolean");
                                }
                                break;
                        case "cancel":
                                // Splitting an empty string yields a single empty entry, so in
                                // practice a cancel payload must have no keys.
                                checkKeys(p, "");
                                break;
                        case "save":
                                checkKeys(p, "candidateId digest name");
                                field(p, "candidateId");
                                field(p, "digest");
                                // name is optional on save, but when present it must be a
                                // non-blank string.
                                if (p.has("name")) field(p, "name");
                                break;
                        case "download":
                                checkKeys(p, "revisionId");
                                field(p, "revisionId");
                                break;
                        default:
                                throw new IllegalArgumentException("Unsupported phone describe operation");
                }
        }

        /**
         * A reply passes in exactly two shapes: ok true with a result object and no reasonCode, or
         * ok false with no result and a non-blank reasonCode. Anything else, including a missing
         * or non-Boolean ok, falls through to the throw.
         */
        public static void validatePhoneDescribeReply(JSONObject frame) {
                validate(frame);
                if (!PHONE_DESCRIBE_REPLY.equals(frame.opt("type")))
                        throw new IllegalArgumentException("Expected a phone describe reply");
                checkKeys(frame, "protocolVersion messageId timestamp type requestId ok result reasonCode");
                field(frame, "requestId");
                if (Boolean.TRUE.equals(frame.opt("ok")) && !frame.has("reasonCode")
                                && frame.optJSONObject("result") != null) return;
                if (Boolean.FALSE.equals(frame.opt("ok")) && !frame.has("result")) {
                        field(frame, "reasonCode");
                        return;
                }
                throw new IllegalArgumentException(
                          "Phone describe reply must carry either a result or a refusal");
        }

	/**
	 * Assembles the exploration payload, validates it and wraps it in a command frame. Null string
	 * arguments drop their keys, which makes validation throw; a negative epoch fails the integer
	 * check.
	 */
	public static JSONObject androidExploreCommand(String requestId, String ownerId, String jobId,
	                                               String attemptId, long epoch, String operationId,
	                                               String operation, JSONObject nested) {
		JSONObject payload = new JSONObject();
		payload.put("ownerId", ownerId);
		payload.put("jobId", jobId);
		payload.put("attemptId", attemptId);
		payload.put("epoch", epoch);
		payload.put("operationId", operationId);
		payload.put("op", operation);
		payload.put("request", nested);
		validateAndroidExplore(payload);
		return command(requestId, ANDROID_EXPLORE, payload);
	}

	public static void validateAndroidExplore(JSONObject payload) {
		checkKeys(payload, "ownerId jobId attemptId epoch operationId op request");
		field(payload, "ownerId");
		field(payload, "jobId");
		field(payload, "attemptId");
		field(payload, "operationId");
		integer(payload, "epoch");
		String operationKind = field(payload, "op");
		// op must be one of seven fixed verbs, and request must be a JSON object, so a null nested
		// argument is rejected.
		if (!java.util.Arrays.asList("open", "snapshot", "prepare", "input",
		     "read", "stop", "outcome").contains(operationKind)
		     || payload.optJSONObject("request") == null) {
			throw new IllegalArgumentException("Invalid Android exploration command");
		}
	}

	/**
	 * Derives the receipt root as HMAC-SHA256 keyed by the UTF-8 pairing proof over a fixed label,
	 * giving 32 bytes that feed phoneAttemptKey and phoneRequestDigest.
	 */
	public static byte[] phoneReceiptRoot(String pairingProof) {
		return hmac(pairingProof.getBytes(StandardCharsets.UTF_8),
			"soltenix/phone-receipt/v1".getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] phoneAttemptKey(byte[] root, String tenantId, String userId, String deviceId,
            String jobId, String attemptId, long epoch) {
		// The six binding values are hashed as a canonical JSON array, so a change in any one of
		// them, or in their order, gives a different attempt key.
		return hmac(root, canonicalBytes(new JSONArray().put(tenantId).put(userId).put(deviceId).put(jobId)
			.put(attemptId).put(epoch)));
	}

	public static String phoneReceiptMac(byte[] key, JSONObject frame) {
		// Copying through toString keeps the caller's frame intact; removing mac means the same
		// frame gives the same MAC before and after its mac field is set.
		JSONObject unsigned = new JSONObject(frame.toString());
		unsigned.remove("mac");
		return hex(hmac(key, canonicalBytes(unsigned)));
	}

	public static boolean verifyPhoneReceipt(byte[] key, JSONObject frame) {
		String actual = frame.optString("mac");
		// The regex requires exactly 64 lowercase hex digits, the length hex produces for a
		// 32-byte HMAC. A missing mac gives an empty string and returns false, and
		// MessageDigest.isEqual compares without stopping at the first differing byte.
		return actual.matches("[0-9a-f]{64}") && MessageDigest.isEqual(
			actual.getBytes(StandardCharsets.UTF_8),
			phoneReceiptMac(key, frame).getBytes(StandardCharsets.UTF_8));
	}

	public static String phoneRequestDigest(byte[] root, JSONObject bridgeRequest) {
		JSONObject normalized = new JSONObject(bridgeRequest.toString());
		// permit is excluded, so it can be attached to or removed from a request without changing
		// its digest.
		normalized.remove("permit");
		// Replace any text with its keyed hash before digesting.
		if (normalized.has("text")) {
			// The text is prefixed with "value" and a newline, then HMAC-keyed with the root, so
			// the digest never covers the raw text and only holders of the root can reproduce it.
			normalized.put("text", hex(hmac(root,
				("value\n" + normalized.getString("text")).getBytes(StandardCharsets.UTF_8))));
		}
		return sha256(canonicalBytes(normalized));
	}

	/**
	 * Returns the SHA-256 digest as 64 lowercase hex characters.
	 */
	public static String sha256(byte[] bytes) {
		try { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
		catch (java.security.GeneralSecurityException error) {
			throw new IllegalStateException("SHA-256 is unavailable", error);
		}
	}

	/**
	 * Serializes a JSON value deterministically and returns it as UTF-8; every MAC and digest in
	 * this class is taken over these bytes.
	 */
	public static byte[] canonicalBytes(Object value) {
		StringBuilder output = new StringBuilder();
		canonical(output, value);
		return output.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void canonical(StringBuilder output, Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			output.append('{');
			boolean first = true;
			// The TreeSet sorts keys in natural String order, so the output does not depend on the
			// insertion order inside JSONObject.
			java.util.TreeSet<String> keys = new java.util.TreeSet<>();
			java.util.Iterator<String> iterator = object.keys();
			while (iterator.hasNext()) keys.add(iterator.next());
			for (String key : keys) {
				if (!first) output.append(',');
				quote(output, key); output.append(':'); canonical(output, object.get(key));
				first = false;
			}
			output.append('}');
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			output.append('[');
			for (int index = 0; index < array.length(); index++) {
				if (index > 0) output.append(',');
				canonical(output, array.get(index));
			}
			output.append(']');
		} else if (value instanceof String) {
			quote(output, (String) value);
		} else if (value instanceof Number) {
			// Drop trailing fractional zeros from plain decimal notation.
			String number = value.toString();
			// Only plain decimals are trimmed: "1.50" becomes "1.5" and "2.0" becomes "2." and
			// then "2". Exponent forms and integers such as "100" are left alone.
			if (number.indexOf('.') >= 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
				number = number.replaceFirst("0+$", "").replaceFirst("\\.$", "");
			}
			output.append(number);
		} else if (value instanceof Boolean || value == JSONObject.NULL || value == null) {
			// true, false, JSONObject.NULL and a Java null all print as their literal text, the
			// last two as null.
			output.append(value);
		} else throw new IllegalArgumentException("Unsupported canonical JSON value");
	}

	private static void quote(StringBuilder output, String value) {
		output.append('"');
		for (int index = 0; index < value.length(); index++) {
			char c = value.charAt(index);
			switch (c) {
			case '"': case '\\': output.append('\\').append(c); break;
			// A slash is escaped only when it follows a less-than sign, so "</" is written as
			// "<\/" and any other slash is written as is.
			case '/': if (index > 0 && value.charAt(index - 1) == '<') output.append('\\'); output.append(c); break;
			case '\n': output.append("\\n"); break;
			case '\r': output.append("\\r"); break;
			case '\t': output.append("\\t"); break;
			case '\b': output.append("\\b"); break;
			case '\f': output.append("\\f"); break;
			default:
				// Other C0 controls, C1 controls from 0x80 to 0x9f and the block 0x2000 to 0x20ff
				// become four-digit lowercase escapes; for 0x1f, 0x1001f gives "1001f", whose
				// substring is "001f".
				if (c < 0x20 || (c >= 0x80 && c < 0xa0) || (c >= 0x2000 && c < 0x2100)) {
					output.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
				} else output.append(c);
			}
		}
		output.append('"');
	}

	/**
	 * Throws IllegalStateException only if the platform lacks HmacSHA256, so callers never handle
	 * a checked exception.
	 */
	private static byte[] hmac(byte[] key, byte[] data) {
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (java.security.GeneralSecurityException error) {
			throw new IllegalStateException("HmacSHA256 is unavailable", error);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder output = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte yields its high nibble then its low nibble as lowercase hex, so 0xAB gives
			// "ab".
			output.append(Character.forDigit((b >>> 4) & 15, 16))
				.append(Character.forDigit(b & 15, 16));
		}
		return output.toString();
	}

	/**
	 * A refusal needs a non-blank errorCode; a null code drops the key and makes the validation
	 * call throw.
	 */
	public static JSONObject androidExploreRefusal(String errorCode) {
		JSONObject payload = new JSONObject();
		payload.put("success", false);
		payload.put("errorCode", errorCode);
		validateAndroidExploreResult(payload);
		return payload;
	}

	/**
	 * A payload passes in exactly two shapes: success true with a result object and neither error
	 * key, or success false with no result, a non-blank errorCode and an optional errorMessage.
	 */
	public static void validateAndroidExploreResult(JSONObject payload) {
		if (payload == null) throw new IllegalArgumentException("Android exploration result is required");
		checkKeys(payload, "success result errorCode errorMessage");
		if (Boolean.TRUE.equals(payload.opt("success")) && !payload.has("errorCode")
		     && !payload.has("errorMessage") && payload.optJSONObject("result") != null) return;
		if (Boolean.FALSE.equals(payload.opt("success")) && !payload.has("result")) {
			field(payload, "errorCode");
			if (payload.has("errorMessage")
			      && field(payload, "errorMessage").length() > 512) {
				throw new IllegalArgumentException("Android exploration error message is too long");
			}
			return;
		}
		throw new IllegalArgumentException(
			"Android exploration result must carry either a result or a refusal");
	}

	public static JSONObject command(String requestId, String command, JSONObject payload) {
		JSONObject frame = base("command");
		frame.put("requestId", require("requestId", requestId));
		frame.put("command", require("command", command));
		// A null payload becomes an empty object, so every command frame carries a payload key.
		frame.put("payload", payload != null ? payload : new JSONObject());
		return frame;
	}

	public static JSONObject result(String requestId, JSONObject payload) {
		JSONObject frame = base("result");
		frame.put("requestId", require("requestId", requestId));
		frame.put("payload", payload != null ? payload : new JSONObject());
		return frame;
	}

	/**
	 * The secret is trimmed and added as credential only when it is non-blank.
	 */
	public static JSONObject enrolled(String deviceId, String tenantId, String deviceGroupId, String secret) {
		JSONObject frame = base("enrolled");
		frame.put("deviceId", require("deviceId", deviceId));
		frame.put("tenantId", require("tenantId", tenantId));
		frame.put("deviceGroupId", require("deviceGroupId", deviceGroupId));
		if (secret != null && !secret.trim().isEmpty()) frame.put("credential", secret.trim());
		return frame;
	}

	public static JSONObject authenticated(String deviceId, String tenantId, String deviceGroupId) {
		JSONObject frame = base("authenticated");
		frame.put("deviceId", require("deviceId", deviceId));
		frame.put("tenantId", require("tenantId", tenantId));
		frame.put("deviceGroupId", require("deviceGroupId", deviceGroupId));
		return frame;
	}

	public static JSONObject error(String code, String message) {
		JSONObject frame = base("error");
		frame.put("code", require("code", code));
		// A null message falls back to a fixed default, but the code must be non-blank.
		frame.put("message", message != null ? message : "DeviceHub request failed");
		return frame;
	}

	public static JSONObject base(String type) {
		JSONObject frame = new JSONObject();
		frame.put("protocolVersion", PROTOCOL_VERSION);
		// Each frame gets a fresh random UUID as messageId and a timestamp in milliseconds since
		// the Unix epoch.
		frame.put("messageId", UUID.randomUUID().toString());
		frame.put("type", require("type", type));
		frame.put("timestamp", System.currentTimeMillis());
		return frame;
	}

	/** Rejects missing messages, unsupported protocol versions and missing types. */
	public static void validate(JSONObject frame) {
		if (frame == null) {
			throw new IllegalArgumentException("DeviceHub message is required");
		}
		if (!(frame.opt("protocolVersion") instanceof Number)
		    || ((Number) frame.opt("protocolVersion")).doubleValue() != PROTOCOL_VERSION) {
			throw new IllegalArgumentException("Unsupported DeviceHub protocol version");
		}
		// type must be a non-blank string; its value is checked by the caller.
		field(frame, "type");
	}

	private static void checkKeys(JSONObject object, String keysText) {
		// allowed is rebuilt from the space-separated text on each call; any key of the object not
		// in that list throws.
		java.util.List<String> allowed = java.util.Arrays.asList(keysText.split(" "));
		java.util.Iterator<String> iterator = object.keys();
		while (iterator.hasNext()) {
			if (!allowed.contains(iterator.next())) {
				throw new IllegalArgumentException("Unexpected DeviceHub frame field");
			}
		}
	}

	private static String field(JSONObject object, String name) {
		Object value = object.opt(name);
		// Anything that is not a String, including numbers and booleans, counts as missing; the
		// returned value is trimmed, though the frame keeps the untrimmed text.
		return require(name, value instanceof String ? (String) value : null);
	}

	private static void integer(JSONObject object, String name) {
		Object value = object.opt(name);
		// Only Integer or Long values pass, so 3.0 or a numeric string is rejected; zero is
		// allowed and negatives throw.
		if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() < 0) {
			throw new IllegalArgumentException(name + " must be a nonnegative integer");
		}
	}

	private static String require(String name, String value) {
		// A whitespace-only value counts as missing, and callers receive the trimmed text.
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException(name + " is required");
		}
		return value.trim();
	}
}
