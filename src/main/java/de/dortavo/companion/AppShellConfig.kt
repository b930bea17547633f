/*
 * Fixed addresses of a web service on a single HTTPS host: page URLs, three endpoints, the bare
 * host name and a user-agent suffix, plus a list of page URLs. Everything is a compile-time
 * constant except offlineSeedUrls, which is built once when the object is first used. In this code
 * AppNotifications reads baseUrl as the target for pushes without a URL, and AppShortcuts reads
 * calendarUrl when no appointment is cached.
 */
package de.dortavo.companion

object AppShellConfig {
    /**
     * Root page with a trailing slash; it is the fallback target for pushes that carry no URL.
     */
    const val baseUrl = "https://app.schedule-portal.example/"
    const val dashboardUrl = "https://app.schedule-portal.example/index.php"
    const val calendarUrl = "https://app.schedule-portal.example/calendar/preview.php"
    const val appointmentsUrl = "https://app.schedule-portal.example/calendar/termine.php"
    const val rulesUrl = "https://app.schedule-portal.example/rule/index.php"
    const val ruleCreateUrl = "https://app.schedule-portal.example/rule/create_rule.php"
    const val ruleCreateBlockUrl = "https://app.schedule-portal.example/rule/create_block.php"
    const val ruleExportAgreementUrl = "https://app.schedule-portal.example/rule/export_agreement.php"
    const val requestsUrl = "https://app.schedule-portal.example/request/manage.php"
    const val requestCreateUrl = "https://app.schedule-portal.example/request/create.php"
    const val requestMakeupUrl = "https://app.schedule-portal.example/request/makeup.php"
    const val requestLockUrl = "https://app.schedule-portal.example/request/lock_create.php"
    const val protocolUrl = "https://app.schedule-portal.example/protocol/index.php"
    const val protocolExportUrl = "https://app.schedule-portal.example/protocol/export.php"
    const val profileUrl = "https://app.schedule-portal.example/profile/index.php"
    /**
     * Same page as profileUrl plus a tab query; these two literals repeat that path instead of
     * building on profileUrl, so a change there does not reach them.
     */
    const val accountSettingsUrl = "https://app.schedule-portal.example/profile/index.php?tab=account"
    /**
     * Selects the section by fragment, not by query; offlineSeedUrls uses the query form
     * tab=notifications and leaves this constant out.
     */
    const val notificationSettingsUrl = "https://app.schedule-portal.example/profile/index.php#notifications"
    const val toolsUrl = "https://app.schedule-portal.example/tools/index.php"
    const val agreementUrl = "https://app.schedule-portal.example/agreement/index.php"
    const val agreementActivateUrl = "https://app.schedule-portal.example/agreement/activate.php"
    const val agreementActivatedUrl = "https://app.schedule-portal.example/agreement/activated.php"
    const val loginUrl = "https://app.schedule-portal.example/auth/login.php"
    const val registerEmailUrl = "https://app.schedule-portal.example/auth/register_email.php"
    const val registerUrl = "https://app.schedule-portal.example/auth/register.php"
    const val forgotPasswordUrl = "https://app.schedule-portal.example/auth/forgot_password.php"
    const val resetPasswordUrl = "https://app.schedule-portal.example/auth/reset_password.php"
    const val setPasswordUrl = "https://app.schedule-portal.example/auth/set_password.php"
    const val joinUrl = "https://app.schedule-portal.example/auth/join.php"
    /**
     * These three endpoints, notificationSettingsUrl, allowedHost and userAgentSuffix are the
     * constants that offlineSeedUrls leaves out.
     */
    const val pushRegisterUrl = "https://app.schedule-portal.example/push/register.php"
    const val pushUnregisterUrl = "https://app.schedule-portal.example/push/unregister.php"
    const val eventsApiUrl = "https://app.schedule-portal.example/calendar/api_events.php"
    /**
     * Bare host without scheme or path; it matches the host of every URL above, so changing the
     * host means editing this value and each literal.
     */
    const val allowedHost = "app.schedule-portal.example"
    const val userAgentSuffix = "dortavo-android-app/1"

    /**
     * 32 entries in a fixed order with no duplicates; a List cannot be const, so this is a plain
     * val. The five profile tab variants are built from profileUrl with string templates, while
     * accountSettingsUrl supplies the tab=account variant.
     */
    val offlineSeedUrls = listOf(
        baseUrl,
        dashboardUrl,
        calendarUrl,
        appointmentsUrl,
        rulesUrl,
        ruleCreateUrl,
        ruleCreateBlockUrl,
        ruleExportAgreementUrl,
        requestsUrl,
        requestCreateUrl,
        requestMakeupUrl,
        requestLockUrl,
        protocolUrl,
        protocolExportUrl,
        profileUrl,
        accountSettingsUrl,
        "$profileUrl?tab=notifications",
        "$profileUrl?tab=calendar",
        "$profileUrl?tab=rules",
        "$profileUrl?tab=group",
        "$profileUrl?tab=license",
        toolsUrl,
        agreementUrl,
        agreementActivateUrl,
        agreementActivatedUrl,
        loginUrl,
        registerEmailUrl,
        registerUrl,
        forgotPasswordUrl,
        resetPasswordUrl,
        setPasswordUrl,
        joinUrl
    )
}
