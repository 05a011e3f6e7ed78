/*
 * Tests the hosted-run side of the protocol: route builders, building and validating the
 * registration, the enroll and authenticate frames, and result manifest validation. Each refusal
 * check goes through refused, which requires an IllegalArgumentException whose message contains
 * the given fragment. The manifest tests start from the one valid manifest built by manifest() and
 * apply a single change through refusedManifest, so each failing case differs from the passing one
 * by that change alone. Each test builds fresh JSON; they share only the two constants.
 */
package soltenix.devicehub.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class HostedRunProtocolTest {
	/**
	 * Sixty-four lowercase hex characters; the uppercase form is refused as a plugin digest.
	 */
	private static final String DIGEST = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
	/**
	 * run_output artifact refs must be "run-output-" followed by a full 64-hex digest; a shorter
	 * suffix such as "12" is refused.
	 */
	private static final String OUTPUT_REF = "run-output-" + DIGEST;

	/**
	 * Matches a substring only, so messages that carry extra text, such as an index prefix like
	 * "files[3]", still match.
	 */
	private static void refused(String message, Executable call) {
		assertTrue(assertThrows(IllegalArgumentException.class, call).getMessage().contains(message),
			"expected a refusal mentioning: " + message);
	}

	/**
	 * Fixes every other argument so each test varies only the phases.
	 */
	private static JSONObject registration(JSONObject phases) {
		return HostedRunProtocol.registration("run-1", "inst-1", "1.2.3", "default-1", phases);
	}

	@Test
	void routes() {
		assertEquals("/hosted-device/v1/runs/run-1/package", HostedRunProtocol.packagePath("run-1"));
		assertEquals("/hosted-device/v1/runs/run-1/plugins/" + DIGEST,
			HostedRunProtocol.pluginPackagePath("run-1", DIGEST));
		assertEquals("/hosted-device/v1/runs/run-1/plugin-http/invoke", HostedRunProtocol.pluginHttpInvokePath("run-1"));
		assertEquals("/hosted-device/v1/runs/run-1/result", HostedRunProtocol.resultPath("run-1"));
		// Only lowercase hex is accepted, and a null digest is refused with the same message.
		refused("Invalid plugin digest", () -> HostedRunProtocol.pluginPackagePath("run-1", DIGEST.toUpperCase()));
		refused("Invalid plugin digest", () -> HostedRunProtocol.pluginPackagePath("run-1", null));
		// A dot, a leading hyphen and null are all refused as run ids, whichever route builder is
		// used.
		refused("runId is missing or invalid", () -> HostedRunProtocol.packagePath("run.1"));
		refused("runId is missing or invalid", () -> HostedRunProtocol.resultPath(null));
		refused("runId is missing or invalid", () -> HostedRunProtocol.pluginHttpInvokePath("-run"));
	}

	@Test
	void registrationRules() {
		JSONObject phases = new JSONObject().put("boot.kernel", 40);
		JSONObject registration = registration(phases);
		assertEquals(HostedRunProtocol.REGISTRATION_KIND, registration.get("kind"));
		// Changing the caller's object after the build must not reach the registration, so the
		// builder keeps its own copy of the phases.
		phases.put("later", 1);
		assertFalse(registration.getJSONObject("startupPhasesMs").has("later"));
		// Null phases become an empty object rather than a missing field.
		assertEquals(0, registration(null).getJSONObject("startupPhasesMs").length());

		// Shows each field's pattern: a slash in instanceId, a leading dot in templateVersion and
		// an uppercase letter in capabilityProfile are each refused.
		refused("instanceId", () -> HostedRunProtocol.registration("run-1", "inst/1", "1.2.3", "default", null));
		refused("templateVersion", () -> HostedRunProtocol.registration("run-1", "inst", ".1", "default", null));
		refused("capabilityProfile", () -> HostedRunProtocol.registration("run-1", "inst", "1", "Default", null));
		refused("runId", () -> HostedRunProtocol.registration(null, "inst", "1", "default", null));
		JSONObject tooMany = new JSONObject();
		// Keys p0 to p32 make 33 phases, one over the limit; removing p32 leaves exactly 32, which
		// is accepted.
		for (int i = 0; i < 33; i++) tooMany.put("p" + i, i);
		refused("at most 32 phases", () -> registration(tooMany));
		tooMany.remove("p32");
		registration(tooMany);
		refused("startup phase is missing or invalid", () -> registration(new JSONObject().put("1st", 1)));
		// Phase values must be JSON integers of zero or more: a negative number, a fraction and a
		// numeric string all fail.
		refused("must be a non-negative integer", () -> registration(new JSONObject().put("boot", -3)));
		refused("must be a non-negative integer", () -> registration(new JSONObject().put("boot", 12.5)));
		refused("must be a non-negative integer", () -> registration(new JSONObject().put("boot", "40")));
		// A startupPhasesMs that is not an object is refused with the phase-count message.
		refused("at most 32 phases", () -> HostedRunProtocol.validateRegistration(
			new JSONObject(registration.toString()).put("startupPhasesMs", "none")));
		refused("kind must be hosted-run", () -> HostedRunProtocol.validateRegistration(
			new JSONObject(registration.toString()).put("kind", "device")));
		refused("registration is required", () -> HostedRunProtocol.validateRegistration(null));
		// validateRegistration accepts a registration with no startupPhasesMs, although the
		// builder always adds one.
		JSONObject noPhases = new JSONObject(registration.toString());
		noPhases.remove("startupPhasesMs");
		HostedRunProtocol.validateRegistration(noPhases);

		// Only an object under "registration" whose kind is hosted-run counts; a string, an empty
		// object or a null frame do not.
		assertTrue(HostedRunProtocol.isHostedRegistration(new JSONObject().put("registration", registration)));
		assertFalse(HostedRunProtocol.isHostedRegistration(new JSONObject().put("registration", "hosted-run")));
		assertFalse(HostedRunProtocol.isHostedRegistration(new JSONObject().put("registration", new JSONObject())));
		assertFalse(HostedRunProtocol.isHostedRegistration(null));
	}

	@Test
	void enrollAndAuthenticate() {
		JSONObject registration = registration(new JSONObject().put("boot", 5));
		// A null runtime becomes an empty object, and the full registration is embedded unchanged.
		JSONObject enroll = HostedRunProtocol.enroll(" token-1 ", null, registration);
		assertEquals("enroll", enroll.get("type"));
		assertEquals("token-1", enroll.get("token"));
		assertEquals(0, enroll.getJSONObject("runtime").length());
		assertEquals(registration.toString(), enroll.getJSONObject("registration").toString());
		refused("token is required", () -> HostedRunProtocol.enroll(" ", null, registration));
		// enroll validates the registration, so an empty object fails on its kind.
		refused("kind must be hosted-run", () -> HostedRunProtocol.enroll("t", null, new JSONObject()));

		JSONObject authenticate = HostedRunProtocol.authenticate(" dev ", "cred", new JSONObject().put("os", "x"),
			registration);
		// The frame must also pass the base message check, so it carries protocolVersion and type.
		DeviceHubMessages.validate(authenticate);
		assertEquals("authenticate", authenticate.get("type"));
		assertEquals("dev", authenticate.get("deviceId"));
		assertEquals("x", authenticate.getJSONObject("runtime").get("os"));
		JSONObject binding = authenticate.getJSONObject("registration");
		// Authenticate carries a reduced binding of three fields, of which the test checks runId
		// and instanceId.
		assertEquals(3, binding.length());
		assertEquals("run-1", binding.get("runId"));
		assertEquals("inst-1", binding.get("instanceId"));
		assertTrue(HostedRunProtocol.isHostedRegistration(authenticate));
		refused("credential is required", () -> HostedRunProtocol.authenticate("dev", null, null, registration));
	}

	private static JSONObject file(String path, long size) {
		return new JSONObject().put("path", path).put("contentType", "application/json").put("size", size)
			.put("sha256", DIGEST);
	}

	/**
	 * Covers the three artifact shapes: an available run_output stored at artifacts/<ref> with a
	 * step, a trace-report pointing at the declared trace-report.json, and an expired
	 * trace-evidence entry with no path or digest.
	 */
	private static JSONObject manifest() {
		JSONObject step = new JSONObject().put("stepId", "s1").put("globalSequence", 3);
		return new JSONObject()
			.put("schema", HostedRunProtocol.RESULT_SCHEMA).put("runId", "run-1").put("taskId", "task:1")
			.put("status", "succeeded").put("lastSequence", 7)
			.put("files", new JSONArray().put(file("execution.json", 10)).put(file("events.json", 10))
				.put(file("trace-report.json", 10)))
			.put("artifacts", new JSONArray()
				.put(new JSONObject().put("artifactRef", OUTPUT_REF).put("kind", "run_output")
					.put("contentType", "image/png").put("size", 20).put("screenshot", true)
					.put("availability", "available").put("sha256", DIGEST)
					.put("path", "artifacts/" + OUTPUT_REF).put("step", step))
				.put(new JSONObject().put("artifactRef", "trace-report").put("kind", "trace-report")
					.put("contentType", "application/json").put("size", 10).put("screenshot", false)
					.put("availability", "available").put("sha256", DIGEST).put("path", "trace-report.json"))
				.put(new JSONObject().put("artifactRef", "trace-evidence-1").put("kind", "trace-evidence")
					.put("contentType", "text/plain").put("size", 0).put("screenshot", false)
					.put("availability", "expired")));
	}

	private static void refusedManifest(String message, Consumer<JSONObject> change) {
		JSONObject manifest = manifest();
		change.accept(manifest);
		refused(message, () -> HostedRunProtocol.validateResultManifest(manifest));
	}

	private static JSONObject artifact(JSONObject manifest, int index) {
		return manifest.getJSONArray("artifacts").getJSONObject(index);
	}

	@Test
	void resultManifest() {
		HostedRunProtocol.validateResultManifest(manifest());
		refused("Result manifest is required", () -> HostedRunProtocol.validateResultManifest(null));
		refusedManifest("Unsupported result manifest schema", m -> m.put("schema", "soltenix.hosted-run.result/2"));
		refusedManifest("Result status must be terminal", m -> m.put("status", "running"));
		refusedManifest("taskId", m -> m.put("taskId", ""));
		refusedManifest("lastSequence", m -> m.put("lastSequence", "7"));
		// remove(1) drops events.json and remove(0) drops execution.json; either one missing is
		// refused.
		refusedManifest("requires execution.json and events.json", m -> m.getJSONArray("files").remove(1));
		refusedManifest("requires execution.json and events.json", m -> m.getJSONArray("files").remove(0));
		refusedManifest("files must be an array", m -> m.remove("files"));
		refusedManifest("cannot be stored under artifacts/", m -> m.getJSONArray("files").put(file("artifacts/x", 1)));
		// A repeated path is refused even when its size differs.
		refusedManifest("Duplicate result path", m -> m.getJSONArray("files").put(file("events.json", 1)));
		refusedManifest("Invalid result path", m -> m.getJSONArray("files").put(file("a..b", 1)));
		refusedManifest("Invalid result path", m -> m.getJSONArray("files").put(file("manifest.json", 1)));
		refusedManifest("Invalid result path", m -> m.getJSONArray("files").put(file("a/b/c", 1)));
		// Index 3 because the new entry follows the three base files.
		refusedManifest("files[3].size", m -> m.getJSONArray("files").put(file("extra.json", 1).put("size", 1.5)));
		refusedManifest("files[0].sha256", m -> m.getJSONArray("files").getJSONObject(0).put("sha256", "x"));

		refusedManifest("Duplicate artifactRef", m -> m.getJSONArray("artifacts")
			.put(new JSONObject(artifact(m, 2).toString())));
		refusedManifest("artifacts[0].artifactRef", m -> artifact(m, 0).put("artifactRef", "run-output-12"));
		refusedManifest("artifacts[0].kind is not supported", m -> artifact(m, 0).put("kind", "run-output"));
		refusedManifest("screenshot must be a boolean", m -> artifact(m, 0).put("screenshot", "yes"));
		refusedManifest("availability is required", m -> artifact(m, 2).remove("availability"));
		refusedManifest("artifacts[0].path must be artifacts/" + OUTPUT_REF,
			m -> artifact(m, 0).put("path", "artifacts/other"));
		// Removing files[2] drops trace-report.json, which the trace-report artifact still names.
		refusedManifest("refers to an undeclared file", m -> m.getJSONArray("files").remove(2));
		// An expired artifact must not name a path, even one of the right form.
		refusedManifest("must not carry a path", m -> artifact(m, 2).put("path", "artifacts/trace-evidence-1"));
		refusedManifest("artifacts[0].step.stepId must be a short string",
			m -> artifact(m, 0).getJSONObject("step").put("stepId", 4));
		refusedManifest("artifacts[0].step.globalSequence must be a non-negative integer",
			m -> artifact(m, 0).getJSONObject("step").put("globalSequence", -1));
		refusedManifest("artifacts[0].step.note is not a step field",
			m -> artifact(m, 0).getJSONObject("step").put("note", "x"));
	}

	@Test
	void resultManifestLimits() {
		long limit = HostedRunProtocol.MAX_RESULT_BYTES;
		JSONObject atLimit = manifest();
		// Files total 30 bytes and the run_output artifact 20; with files[0] at limit-40 the sum
		// is (limit-40)+10+10+20 = limit, which passes.
		atLimit.getJSONArray("files").getJSONObject(0).put("size", limit - 40);
		HostedRunProtocol.validateResultManifest(atLimit);
		// At limit-39 the same sum is one byte over.
		refusedManifest("exceeds the 64 MiB limit",
			m -> m.getJSONArray("files").getJSONObject(0).put("size", limit - 39));
		// 30 bytes of files plus limit-29 bytes of artifact is limit+1.
		refusedManifest("exceeds the 64 MiB limit", m -> artifact(m, 0).put("size", limit - 29));

		JSONObject full = manifest();
		JSONArray artifacts = full.getJSONArray("artifacts");
		// After removing the run_output entry, index 0 holds trace-report and index 1 holds the
		// expired trace-evidence-1, which every loop copies.
		artifacts.remove(0);
		// Adds trace-evidence-3 up to trace-evidence-MAX, so trace-report plus the evidence
		// entries number MAX.
		for (int i = 2; i < HostedRunProtocol.MAX_RESULT_ARTIFACTS; i++) {
			artifacts.put(new JSONObject(artifact(full, 1).toString())
				.put("artifactRef", "trace-evidence-" + (i + 1)).put("kind", "trace-evidence"));
		}
		// Adds MAX expired run_output entries whose refs have distinct 64-hex suffixes, giving
		// 2×MAX artifacts in all, which passes.
		for (int i = 0; i < HostedRunProtocol.MAX_RESULT_ARTIFACTS; i++) {
			artifacts.put(new JSONObject(artifact(full, 1).toString())
				.put("artifactRef", String.format("run-output-%064x", i)).put("kind", "run_output"));
		}
		HostedRunProtocol.validateResultManifest(full);
		// One more entry makes 2×MAX+1, and the message must match exactly.
		artifacts.put(new JSONObject(artifact(full, 1).toString())
			.put("artifactRef", String.format("run-output-%064x", 99999)).put("kind", "run_output"));
		assertEquals("Too many result artifacts", assertThrows(IllegalArgumentException.class,
			() -> HostedRunProtocol.validateResultManifest(full)).getMessage());
		// Drops the extra entry and one run_output, leaving 2×MAX-1; the added trace entry brings
		// the total back to 2×MAX but makes MAX+1 entries of the trace kinds, which is refused per
		// category.
		artifacts.remove(artifacts.length() - 1);
		artifacts.remove(artifacts.length() - 1);
		artifacts.put(new JSONObject(artifact(full, 1).toString()).put("artifactRef", "trace-evidence-99999"));
		refused("Too many result artifacts of one category", () -> HostedRunProtocol.validateResultManifest(full));
	}
}
