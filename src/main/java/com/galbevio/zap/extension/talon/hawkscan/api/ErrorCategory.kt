package com.galbevio.zap.extension.talon.hawkscan.api

/**
 Nest > HawkScan > TOADS error categories

 The following error codes and categories are emitted by the scanner.
 They correspond to different types of problems that occur during scan execution.

 | Error Category | Description |
 | -------------- | ----------- |
 | `unknown` | Unknown error occurred |
 | `config-verify` | Something about the configuration is not right and keeps the scanner from running |
 | `config-verify.linting` | The scan cannot load the YAML configuration file for parsing |
 | `config-verify.linting.missing-file` | The configuration file is missing |
 | `config-verify.linting.missing-property` | The scan configuration is missing a required configuration property |
 | `config-verify.linting.parse` | YAML parsing failed. This means your YAML is malformed. Schema? Indentation errors? |
 | `config-verify.linting.validation` | Configuration properties failed validation against the schema |
 | `config-verify.unsupported` | Unsupported operation |
 | `app-discovery` | Generic app discovery error
 | `app-discovery.connection` | Connection refused |
 | `app-discovery.spider` | Spider connection or other error |
 | `app-discovery.api` | API scan configuration or spec lookup problem |
 | `app-discovery.host-not-available` | Host not available. Check application status. Is it running? |
 | `app-discovery.external-command.nonzero-exit` | A command that was called externally exits non-zero. Exit Code Notes at Bottom |
 | `app-discovery.external-command.not-found` | Command not found. Make sure your PATH includes the command your scan depends on |
 | `scan.authentication` | Authentication scripts failed for any number of reasons. security, parse, etc |
 | `scan.scripting` | A scripting error occurred |
 | `scan.policy` | Default scan policies could not be loaded from disk |
 | `scan.invalid-scan-id` | Unable to find a running scan with provided ID |
 | `scan.log-stream` | Virtual console not available on a stopped scan |
 | `scan.log-not-available` | Scan completed, view console log |
 | `platform` | Related to GalbeVio platform communication |
 | `platform.invalid-credentials` | Unable to complete platform authentication |
 | `platform.invalid-app-id` | Provided app id is not associated with the current organization |
 | `platform.communication-error` | Unspecified issue during platform communication |
 | `plugin` | Related to custom plugins |
 | `plugin.registriation-error` | Custom plugin failed to register as an active scan rule |
 | `plugin.invalid-error` | Plugin file path is either not absolute or points to a missing file |
 | `feature-flag` | Related to feature-flags |
 | `feature-flag.not-enabled-error` | Requested Feature is not enabled |
 | `script` | Related to scripts |
 | `script.invalid-format` | Script format is not supported (or mis-detected) |
 | `rescan` | Related to rescanning |
 | `rescan.no-alerts` | No valid alerts found for rescan |
 | `rescan.no-parent` | Unable to find parent scan for rescan |


 | Command Exit Code | Note |
 | ----------------- | ---- |
 | 1 | General Error. |
 | 126 | Command cannot be executed. Permission problem or command is not an executable. |
 | 127 | Command not found. Possible problem with the `$PATH` or misspelling. |
 | 128 + `n` | Fatal Error signal: generated with `kill -signal`, where `n` is a signal number. |
 | 130 | Command terminated with Ctrl+c. |
 | 255* | Exit status out of range. |
 */
object ErrorCategory {

    /**
     * The string values, not the constant names, are what get emitted. Changing a value changes
     * the category seen downstream.
     */
    const val UNKNOWN = "unknown"

    // Configuration related categories
    const val CONFIG_VERIFY = "config-verify"
    /**
     * Each child is its parent plus "." plus a suffix, so a prefix match on a parent covers all
     * its children.
     */
    const val CONFIG_VERIFY_LINTING = "$CONFIG_VERIFY.linting"
    const val CONFIG_VERIFY_AUTHENTICATION = "$CONFIG_VERIFY.authentication"
    const val CONFIG_VERIFY_SCRIPT_LOADING = "$CONFIG_VERIFY.script-loading"
    const val CONFIG_VERIFY_POLICY = "$CONFIG_VERIFY.policy"
    /**
     * Two levels deep, e.g. "config-verify.linting.missing-file".
     */
    const val CONFIG_VERIFY_LINTING_MISSING_FILE = "$CONFIG_VERIFY_LINTING.missing-file"
    const val CONFIG_VERIFY_LINTING_MISSING_PROP = "$CONFIG_VERIFY_LINTING.missing-property"
    const val CONFIG_VERIFY_LINTING_PARSE = "$CONFIG_VERIFY_LINTING.parse"
    const val CONFIG_VERIFY_LINTING_VALIDATION = "$CONFIG_VERIFY_LINTING.validation"
    const val CONFIG_VERIFY_UNSUPPORTED = "$CONFIG_VERIFY.unsupported"

    // App discovery related categories
    const val APP_DISCOVERY = "app-discovery"
    const val APP_DISCOVERY_CONNECTION = "$APP_DISCOVERY.connection"
    const val APP_DISCOVERY_SPIDER = "$APP_DISCOVERY.spider"
    const val APP_DISCOVERY_API = "$APP_DISCOVERY.api"
    const val APP_DISCOVERY_HOST_NOT_AVAILABLE = "$APP_DISCOVERY.host-not-available"
    /**
     * Expands to "app-discovery.external-command.nonzero-exit". The external-command level has no
     * constant of its own.
     */
    const val APP_DISCOVERY_EXTERNAL_COMMAND_NONZERO_EXIT = "$APP_DISCOVERY.external-command.nonzero-exit"
    const val APP_DISCOVERY_EXTERNAL_COMMAND_NOT_FOUND = "$APP_DISCOVERY.external-command.not-found"

    // Scan related categories
    const val SCAN = "scan"
    const val SCAN_AUTHENTICATION = "$SCAN.authentication"
    const val SCAN_SCRIPTING = "$SCAN.scripting"
    const val SCAN_POLICY = "$SCAN.policy"
    /**
     * The name differs from the value, which is "scan.invalid-scan-id".
     */
    const val SCAN_ID = "$SCAN.invalid-scan-id"
    const val SCAN_LOG_STREAM = "$SCAN.log-stream"
    const val SCAN_LOG_NOT_AVAILABLE = "$SCAN.log-not-available"

    // Platform related categories
    const val PLATFORM = "platform"
    const val PLATFORM_INVALID_CREDENTIALS = "$PLATFORM.invalid-credentials"
    const val PLATFORM_INVALID_APP_ID = "$PLATFORM.invalid-app-id"
    const val PLATFORM_COMMUNICATION_ERROR = "$PLATFORM.communication-error"

    // Plugin related categories
    const val PLUGIN = "plugin"
    /**
     * The value text is used exactly as written, including its spelling.
     */
    const val PLUGIN_REGISTRATION_ERROR = "$PLUGIN.registriation-error"
    const val PLUGIN_INVALID = "$PLUGIN.invalid-error"

    // Feature flag related categories
    const val FEATURE_FLAG = "feature-flag"
    const val FEATURE_FLAG_NOT_ENABLED = "$FEATURE_FLAG.not-enabled-error"

    // Script related categories
    const val SCRIPT = "script"
    const val SCRIPT_INVALID_FORMAT = "$SCRIPT.invalid-format"

    // Rescan
    const val RESCAN = "rescan"
    const val RESCAN_NO_ALERTS = "$RESCAN.no-alerts"
    /**
     * The name differs from the value, which is "rescan.no-parent".
     */
    const val RESCAN_PARENT_NOT_FOUND = "$RESCAN.no-parent"
}
