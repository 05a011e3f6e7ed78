/*
 * Builds and checks the JSON messages and route paths a device uses for a hosted run: routes for
 * package, plugin, plugin-invoke and result transfer; a registration object that enroll and
 * authenticate wrap; and validation of a terminal result-bundle manifest. Public builders check
 * identifiers against fixed regex patterns through match and requireRunId and throw
 * IllegalArgumentException on the first bad field, so a malformed run id never reaches a route
 * string. registration builds and validates the object, while enroll and authenticate validate
 * again whatever object they are handed. The class keeps no per-call state; its sets and patterns
 * are static constants that are only read.
 */
package soltenix.devicehub.protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-side helpers for managed hosted-run authentication and package transfer.
 */
public final class HostedRunProtocol {
    public static final String REGISTRATION_KIND = "hosted-run";
    public static final String COMMAND_RESULT_UPLOAD = "hosted.run.result.upload";

    /**
     * LinkedHashSet keeps the listed order on iteration, and the unmodifiable wrapper makes this
     * public set read-only for callers.
     */
    public static final Set<String> HOSTED_COMMANDS = Collections.unmodifiableSet(
        new LinkedHashSet<>(Arrays.asList(
            "runtime.health",
            "runtime.execute",
            "runtime.execution.stop",
            "runtime.execution.events",
            "runtime.artifact.fetch",
            COMMAND_RESULT_UPLOAD
        ))
    );
    public static final String ATTRIBUTE_HOSTED_TRANSFER = "hostedTransfer";
    public static final String ATTRIBUTE_BROWSER_POLLING_WAIT = "browserPollingWait";
    public static final int HOSTED_TRANSFER_VERSION = 1;

    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_DEVICE_ID = "X-SolteNix-Device-Id";
    public static final String HEADER_SHA256 = "X-SolteNix-Sha256";
    public static final String HEADER_TASK_ID = "X-SolteNix-Task-Id";
    public static final String DEVICE_ROUTE_PREFIX = "/hosted-device/v1/runs/";
    /**
     * These work out to 104,857,600, 2,097,152 and 67,108,864 bytes; of the byte caps, only
     * MAX_RESULT_BYTES is enforced in this class, by validateResultManifest.
     */
    public static final long MAX_PACKAGE_BYTES = 100L * 1024L * 1024L;
    public static final long MAX_PLUGIN_PACKAGE_BYTES = 2L * 1024L * 1024L;
    public static final long MAX_RESULT_BYTES = 64L * 1024L * 1024L;
    /**
     * Cap per artifact category (run_output versus every other kind), so a manifest may list up to
     * twice this many artifacts in total.
     */
    public static final int MAX_RESULT_ARTIFACTS = 4096;
    public static final String RESULT_SCHEMA = "soltenix.hosted-run.result/1";
    public static final String RESULT_MANIFEST = "manifest.json";
    public static final String RESULT_EXECUTION = "execution.json";
    public static final String RESULT_EVENTS = "events.json";
    public static final String RESULT_TRACE_REPORT = "trace-report.json";
    public static final String RESULT_ARTIFACT_DIRECTORY = "artifacts/";

    /**
     * 1 to 128 characters, starting with a letter or digit and containing no slash or dot, so a
     * valid run id always stays a single segment when spliced into a route.
     */
    private static final Pattern RUN_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,127}");
    private static final Pattern INSTANCE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]{0,127}");
    private static final Pattern TEMPLATE_VERSION = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");
    /**
     * Lowercase only, so "Default" is rejected while "default-1" passes.
     */
    private static final Pattern PROFILE = Pattern.compile("[a-z0-9][a-z0-9-]{0,63}");
    private static final Pattern PHASE = Pattern.compile("[A-Za-z][A-Za-z0-9_.-]{0,63}");
    /**
     * Unlike the other identifiers, task ids may start with any allowed character, including '.',
     * ':' or '-', and may be up to 200 characters long.
     */
    private static final Pattern TASK_ID = Pattern.compile("[A-Za-z0-9._:-]{1,200}");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * matches() must cover the whole string, so a ref is exactly one of: a kind prefix plus a
     * 64-hex digest, the literal "trace-report", or "trace-evidence-" followed by 1 to 10 digits.
     */
    private static final Pattern ARTIFACT_REF = Pattern.compile(
        "(run-output|trace-attachment|file-binding)-[0-9a-f]{64}"
            + "|trace-report"
            + "|trace-evidence-[0-9]{1,10}"
    );
    private static final Pattern CONTENT_TYPE =
        Pattern.compile("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+");
    /**
     * One or two segments, each starting with a letter or digit; "artifacts/run-output-" plus 64
     * hex digits (85 characters) fits. Dots are allowed inside segments, so ".." is rejected
     * separately in entryPath.
     */
    private static final Pattern ENTRY_PATH = Pattern.compile(
        "[A-Za-z0-9][A-Za-z0-9._-]{0,199}"
            + "(/[A-Za-z0-9][A-Za-z0-9._-]{0,199}){0,1}"
    );
    private static final Set<String> TERMINAL = new HashSet<>(
        Arrays.asList("succeeded", "failed", "cancelled")
    );
    private static final Set<String> ARTIFACT_KINDS = new HashSet<>(Arrays.asList(
        "trace-report",
        "trace-evidence",
        "trace_attachment",
        "run_output",
        "file_binding_output"
    ));
    /**
     * Together with STEP_NUMBER these are the only keys a step object may carry; validateStep
     * rejects any other key.
     */
    private static final Set<String> STEP_TEXT = new HashSet<>(Arrays.asList(
        "evidenceId", "stepId", "operationPath", "operationType", "capturePhase",
        "errorCode", "traceEventId", "eventType", "outcome"
    ));
    private static final Set<String> STEP_NUMBER = new HashSet<>(Arrays.asList(
        "globalSequence", "eventSequence", "operationIndex"
    ));
    /**
     * Bound on the number of startupPhasesMs entries; the error text in validateRegistration
     * repeats the value 32 literally.
     */
    private static final int MAX_PHASES = 32;
    public static final String PLUGIN_HTTP_INVOKE_SUFFIX = "/plugin-http/invoke";

    private HostedRunProtocol() {
    }

    /** Returns the package download route for the run. */
    public static String packagePath(String runId) {
        // For example, packagePath("run-1") gives "/hosted-device/v1/runs/run-1/package"; an
        // invalid id throws before any string is built.
        return DEVICE_ROUTE_PREFIX + requireRunId(runId) + "/package";
    }

    /** Returns the content-addressed plugin package route for the run. */
    public static String pluginPackagePath(String runId, String sha256) {
        // The null check comes first because matcher(null) would throw a NullPointerException
        // instead of the intended IllegalArgumentException.
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            throw new IllegalArgumentException("Invalid plugin digest");
        }
        return DEVICE_ROUTE_PREFIX + requireRunId(runId) + "/plugins/" + sha256;
    }

    /** Returns the plugin HTTP invoke route for the run. */
    public static String pluginHttpInvokePath(String runId) {
        return DEVICE_ROUTE_PREFIX + requireRunId(runId) + PLUGIN_HTTP_INVOKE_SUFFIX;
    }

    /** Returns the result upload route for the run. */
    public static String resultPath(String runId) {
        return DEVICE_ROUTE_PREFIX + requireRunId(runId) + "/result";
    }

    /**
     * Phases are copied by serialising and reparsing, so later edits to the caller's object do not
     * change the registration. A null phase object becomes an empty one. A null identifier leaves
     * its key absent, and validation then rejects it.
     */
    public static JSONObject registration(String runId, String instanceId, String templateVersion,
                                          String capabilityProfile, JSONObject startupPhasesMs) {
        JSONObject registration = new JSONObject()
            .put("kind", REGISTRATION_KIND)
            .put("runId", runId)
            .put("instanceId", instanceId)
            .put("templateVersion", templateVersion)
            .put("capabilityProfile", capabilityProfile)
            .put("startupPhasesMs", startupPhasesMs != null
                ? new JSONObject(startupPhasesMs.toString()) : new JSONObject());
        validateRegistration(registration);
        return registration;
    }

    /**
     * The registration is checked before anything is built. The token is trimmed, a null runtime
     * becomes an empty object, and both runtime and registration are sent as reparsed copies.
     */
    public static JSONObject enroll(String token, JSONObject runtime, JSONObject registration) {
        validateRegistration(registration);
        return DeviceHubMessages.base("enroll")
            .put("token", require("token", token))
            .put("runtime", runtime != null ? new JSONObject(runtime.toString()) : new JSONObject())
            .put("registration", new JSONObject(registration.toString()));
    }

    /**
     * After full validation, only kind, runId and instanceId are forwarded in the binding;
     * templateVersion, capabilityProfile and phases are not sent here.
     */
    public static JSONObject authenticate(String deviceId, String credential, JSONObject runtime,
                                          JSONObject registration) {
        validateRegistration(registration);
        JSONObject binding = new JSONObject()
            .put("kind", REGISTRATION_KIND)
            .put("runId", registration.getString("runId"))
            .put("instanceId", registration.getString("instanceId"));
        return DeviceHubMessages.base("authenticate")
            .put("deviceId", require("deviceId", deviceId))
            .put("credential", require("credential", credential))
            .put("runtime", runtime != null ? new JSONObject(runtime.toString()) : new JSONObject())
            .put("registration", binding);
    }

    /**
     * Never throws: a null message, a missing or non-object registration, or an absent kind all
     * give false.
     */
    public static boolean isHostedRegistration(JSONObject message) {
        JSONObject registration = message != null ? message.optJSONObject("registration") : null;
        return registration != null && REGISTRATION_KIND.equals(registration.optString("kind", ""));
    }

    /**
     * Checks run in a fixed order (kind, runId, instanceId, templateVersion, capabilityProfile,
     * then phases), and the first failing field determines the error message.
     */
    public static void validateRegistration(JSONObject registration) {
        if (registration == null) {
            throw new IllegalArgumentException("Hosted registration is required");
        }
        if (!REGISTRATION_KIND.equals(registration.optString("kind", ""))) {
            throw new IllegalArgumentException("Hosted registration kind must be hosted-run");
        }
        requireRunId(registration.optString("runId", ""));
        match("instanceId", registration.optString("instanceId", ""), INSTANCE_ID);
        match("templateVersion", registration.optString("templateVersion", ""), TEMPLATE_VERSION);
        match("capabilityProfile", registration.optString("capabilityProfile", ""), PROFILE);
        // opt returns null only when the key is absent, so a registration without startupPhasesMs
        // is accepted, while an explicit non-object value fails the check below.
        Object phases = registration.opt("startupPhasesMs");
        if (phases == null) {
            return;
        }
        if (!(phases instanceof JSONObject) || ((JSONObject) phases).length() > MAX_PHASES) {
            throw new IllegalArgumentException(
                "startupPhasesMs must be an object with at most 32 phases");
        }
        JSONObject values = (JSONObject) phases;
        for (String name : values.keySet()) {
            // Each phase name must start with a letter, for example "boot.kernel"; a name like
            // "1st" is rejected.
            match("startup phase", name, PHASE);
            Object value = values.get(name);
            // Integral check: 12.5 gives longValue 12 and doubleValue 12.5, which differ, so it is
            // rejected; -3 fails the sign test; 40 passes. A string such as "40" is not a Number
            // and is rejected.
            if (!(value instanceof Number) || ((Number) value).longValue() < 0L
                    || ((Number) value).doubleValue() != ((Number) value).longValue()) {
                throw new IllegalArgumentException(
                    "Startup phase " + name + " must be a non-negative integer");
            }
        }
    }

    public static String requireRunId(String runId) {
        return match("runId", runId, RUN_ID);
    }

    /**
     * Validates a terminal result bundle manifest: declared file paths, sizes,
     * digests and artifact entries, and the total declared size.
     */
    public static void validateResultManifest(JSONObject manifest) {
        if (manifest == null) {
            throw new IllegalArgumentException("Result manifest is required");
        }
        // Every precondition on the manifest header must pass before the file and artifact lists
        // are examined.
        if (!RESULT_SCHEMA.equals(manifest.optString("schema", ""))) {
            throw new IllegalArgumentException("Unsupported result manifest schema");
        }
        requireRunId(manifest.optString("runId", ""));
        match("taskId", manifest.optString("taskId", ""), TASK_ID);
        if (!TERMINAL.contains(manifest.optString("status", ""))) {
            throw new IllegalArgumentException("Result status must be terminal");
        }
        // The value must be a JSON number, not a numeric string, and must not be negative.
        if (!(manifest.opt("lastSequence") instanceof Number)
                || manifest.getLong("lastSequence") < 0L) {
            throw new IllegalArgumentException("lastSequence must be a non-negative integer");
        }
        // Shared between the files loop and the artifacts loop, so a path declared twice across
        // both lists is rejected, and artifacts can check that a referenced top-level file exists.
        Set<String> paths = new HashSet<>();
        long total = 0L;
        JSONArray files = requireArray(manifest, "files");
        boolean execution = false;
        boolean events = false;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) {
                throw new IllegalArgumentException("files[" + i + "] must be an object");
            }
            String path = entryPath(file.optString("path", ""));
            // The artifacts/ prefix is reserved for artifact entries, which add their own paths in
            // the second loop.
            if (path.startsWith(RESULT_ARTIFACT_DIRECTORY)) {
                throw new IllegalArgumentException(
                    "Top-level files cannot be stored under artifacts/");
            }
            if (!paths.add(path)) {
                throw new IllegalArgumentException("Duplicate result path: " + path);
            }
            // Flags only record presence; duplicates were already rejected above, so each required
            // file appears at most once.
            execution |= RESULT_EXECUTION.equals(path);
            events |= RESULT_EVENTS.equals(path);
            match("files[" + i + "].contentType",
                file.optString("contentType", ""), CONTENT_TYPE);
            // Top-level file sizes all count toward the bundle total checked at the end, each capped
            // just past the limit so that the sum cannot overflow.
            total += Math.min(size(file, "files[" + i + "]"), MAX_RESULT_BYTES + 1L);
            match("files[" + i + "].sha256", file.optString("sha256", ""), SHA256);
        }
        if (!execution || !events) {
            throw new IllegalArgumentException(
                "Result bundle requires execution.json and events.json");
        }

        JSONArray artifacts = requireArray(manifest, "artifacts");
        // With two categories each capped at 4096, an array longer than 8192 can never pass, so it
        // is rejected before any entry is examined.
        if (artifacts.length() > MAX_RESULT_ARTIFACTS * 2) {
            throw new IllegalArgumentException("Too many result artifacts");
        }
        int outputArtifacts = 0;
        int otherArtifacts = 0;
        Set<String> refs = new HashSet<>();
        for (int i = 0; i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.optJSONObject(i);
            String label = "artifacts[" + i + "]";
            if (artifact == null) {
                throw new IllegalArgumentException(label + " must be an object");
            }
            String ref = match(
                label + ".artifactRef", artifact.optString("artifactRef", ""), ARTIFACT_REF);
            if (!refs.add(ref)) {
                throw new IllegalArgumentException("Duplicate artifactRef: " + ref);
            }
            if (!ARTIFACT_KINDS.contains(artifact.optString("kind", ""))) {
                throw new IllegalArgumentException(label + ".kind is not supported");
            }
            if ("run_output".equals(artifact.optString("kind"))) {
                outputArtifacts += 1;
            } else {
                otherArtifacts += 1;
            }
            // Checked after each increment, so the failure is raised at the 4097th entry of a
            // category, not after the loop.
            if (outputArtifacts > MAX_RESULT_ARTIFACTS
                    || otherArtifacts > MAX_RESULT_ARTIFACTS) {
                throw new IllegalArgumentException(
                    "Too many result artifacts of one category");
            }
            match(label + ".contentType", artifact.optString("contentType", ""), CONTENT_TYPE);
            // Size is validated for every artifact but is added to the total only for entries
            // stored under artifacts/.
            long size = size(artifact, label);
            if (!(artifact.opt("screenshot") instanceof Boolean)) {
                throw new IllegalArgumentException(label + ".screenshot must be a boolean");
            }
            String availability = artifact.optString("availability", "");
            if (availability.isEmpty()) {
                throw new IllegalArgumentException(label + ".availability is required");
            }
            if ("available".equals(availability)) {
                match(label + ".sha256", artifact.optString("sha256", ""), SHA256);
                String path = entryPath(artifact.optString("path", ""));
                // An available artifact must live at "artifacts/" plus its ref, e.g.
                // "artifacts/trace-evidence-7"; the one exception is ref "trace-report", which may
                // instead point at the top-level trace-report.json.
                if (!path.equals(RESULT_ARTIFACT_DIRECTORY + ref)
                        && !("trace-report".equals(ref)
                        && RESULT_TRACE_REPORT.equals(path))) {
                    throw new IllegalArgumentException(
                        label + ".path must be " + RESULT_ARTIFACT_DIRECTORY + ref);
                }
                // A path under artifacts/ is newly claimed here and its size counts once. The
                // trace-report.json case must already be declared in files, where its size was
                // already counted.
                if (path.startsWith(RESULT_ARTIFACT_DIRECTORY)) {
                    if (!paths.add(path)) {
                        throw new IllegalArgumentException("Duplicate result path: " + path);
                    }
                    total += Math.min(size, MAX_RESULT_BYTES + 1L);
                } else if (!paths.contains(path)) {
                    throw new IllegalArgumentException(
                        label + ".path refers to an undeclared file");
                }
            } else if (artifact.has("path")) {
                throw new IllegalArgumentException(
                    label + " is not available and must not carry a path");
            }
            Object step = artifact.opt("step");
            if (step != null) {
                validateStep(label + ".step", step);
            }
        }
        // The limit is checked once, after all file and artifact sizes are summed, against
        // 67,108,864 bytes.
        if (total > MAX_RESULT_BYTES) {
            throw new IllegalArgumentException("Result bundle exceeds the 64 MiB limit");
        }
    }

    /**
     * Every key must belong to one of the two allowed sets, while no key is required, so an empty
     * step object passes. Text fields are limited to 500 characters.
     */
    private static void validateStep(String label, Object value) {
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException(label + " must be an object");
        }
        JSONObject step = (JSONObject) value;
        for (String key : step.keySet()) {
            Object field = step.get(key);
            if (STEP_TEXT.contains(key)) {
                if (!(field instanceof String) || ((String) field).length() > 500) {
                    throw new IllegalArgumentException(
                        label + "." + key + " must be a short string");
                }
            } else if (STEP_NUMBER.contains(key)) {
                if (!(field instanceof Number) || ((Number) field).longValue() < 0L) {
                    throw new IllegalArgumentException(
                        label + "." + key + " must be a non-negative integer");
                }
            } else {
                throw new IllegalArgumentException(label + "." + key + " is not a step field");
            }
        }
    }

    /**
     * Shared by files and artifacts: the value must be an integral, non-negative number. For
     * example, 2048 passes and is returned as 2048L, while 1.5 or "2048" throws with the given
     * label.
     */
    private static long size(JSONObject object, String label) {
        Object value = object.opt("size");
        if (!(value instanceof Number) || ((Number) value).longValue() < 0L
                || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw new IllegalArgumentException(
                label + ".size must be a non-negative integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Besides the pattern, ".." is rejected anywhere in the string (even "a..b"), and the name
     * manifest.json is refused, so no declared entry can take the manifest's own name.
     */
    private static String entryPath(String path) {
        if (!ENTRY_PATH.matcher(path).matches() || path.contains("..")
                || RESULT_MANIFEST.equals(path)) {
            throw new IllegalArgumentException("Invalid result path: " + path);
        }
        return path;
    }

    /**
     * A missing key or a non-array value throws. An empty array passes here, though an empty files
     * array then fails the execution.json/events.json check.
     */
    private static JSONArray requireArray(JSONObject object, String name) {
        JSONArray array = object.optJSONArray(name);
        if (array == null) {
            throw new IllegalArgumentException(name + " must be an array");
        }
        return array;
    }

    /**
     * Returns the value unchanged so callers can check and assign in one step; null and
     * non-matching input produce the same message.
     */
    private static String match(String name, String value, Pattern pattern) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " is missing or invalid");
        }
        return value;
    }

    /**
     * Whitespace-only input counts as missing, and the trimmed value is what callers put into
     * messages.
     */
    private static String require(String name, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
