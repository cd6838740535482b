/*
 * Holds one help text per settings topic, each read through getDescription. Each text is a
 * plain-language explanation followed by a link whose target opens a new browser tab. The strings
 * contain markup, so they show as links only when inserted unescaped.
 */
package com.renvalor.ycrash.EE.settings;

/**
 * Seven constant names match the names of the file-name constants in EESettings, but this enum
 * holds no file names and nothing in either type links the two.
 */
public enum EESettingsDescription {
    /**
     * Explains the discard rules file, which suppresses false positives and known or non-critical
     * problems.
     */
    DISCARD("The Discard Settings feature in yCrash allows you to suppress specific false positives, non-critical issues, or known problems by configuring discard rules in a discard-settings.json file. For more details <a href=\"https://docs.vendor.example/server/app-settings/discard-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Built by concatenation across lines, with the escape rendering as a degree sign. The text
     * explains limiting a full artifact capture to selected errors found in the application log.
     */
    LOG_ERROR(
            "The application log file captures various events, errors, and information during execution. " +
                    "The yc-360 script monitors this log for critical errors and, upon detection, triggers a comprehensive 360\u00b0 " +
                    "capture of troubleshooting artifacts from the application stack. You can configure \"Log error settings\" JSON " +
                    "to do this 360\u00b0 capture only when certain sensitive errors surface in your application log. For more details" +
                    " <a href=\"https://docs.vendor.example/server/app-settings/log-error-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains automatic removal of incident reports older than a configured period.
     */
    AUTO_DELETE("The auto-delete feature automatically removes incident reports older than a specified time period, helping to manage storage efficiently. This ensures your dashboard remains clutter-free while retaining only relevant information. For more details <a href=\"https://docs.vendor.example/server/app-settings/delete-incidents.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains restricting selected resources so that only users who give the administrator
     * password can view them.
     */
    ADMIN_ACCESS(
            "In certain situations, you might want to limit access to specific yCrash resources, allowing only administrators to view them. " +
                    "The 'Restricting Resources Access' feature in yCrash enables you to implement this restriction. By requiring a valid " +
                    "administrator password, you can ensure that only authorized users access these sensitive areas. For more details " +
                    "<a href=\"https://docs.vendor.example/server/app-settings/restricting-resources-access.html\" target='_blank' " +
                    "style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains overriding the metric thresholds whose breach raises alerts.
     */
    THRESHOLD("The yCrash application monitors various macro and micro metrics to identify potential problems. When these metric values exceed predefined thresholds, alerts are generated. Through threshold settings, yCrash allows users to customize these values based on the specific needs of their application. For more details <a href=\"https://docs.vendor.example/server/app-settings/threshold-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains the Google Cloud Storage credentials file used when several nodes behind a load
     * balancer share uploaded files; the escape renders as a typographic apostrophe.
     */
    GOOGLE_STORAGE(
            "When deploying the yCrash server application across multiple nodes behind a load balancer, it\u2019s essential to utilize " +
                    "a common storage solution like Google Cloud Storage (GCS) for uploaded files. While the default setting stores " +
                    "files locally, the application supports GCS storage, which is beneficial for customers facing space limitations or " +
                    "availability concerns; this file specifies the GCS credentials you have configured. " +
                    "For more details <a href=\"https://docs.vendor.example/server/storage/google-cloud-storage.html\" " +
                    "target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * The same explanation as the Google storage entry, here for AWS S3 credentials.
     */
    STORAGE_XML(
            "When deploying the yCrash server application across multiple nodes behind a load balancer, it\u2019s essential to utilize a " +
                    "common storage solution like AWS S3 for uploaded files. While the default setting stores files locally, the application" +
                    " also supports S3 storage, making it ideal for customers facing space limitations or availability concerns; this file " +
                    "specifies the AWS S3 credentials you have configured. For more details, click here. For more details <a href=\"https://docs.vendor.example/server/storage/aws-s3-storage.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains the H2 database that caches incident data for the calendar dashboard, and running
     * it in server mode on shared storage across nodes.
     */
    H2_CONNECTOR_XML(
            "To improve the performance of the calendar dashboard page, incident information is cached in an H2 database. " +
                    "Whenever the yCrash server is installed across multiple nodes, you need to set up the H2 database in server mode on " +
                    "a centralized storage. For more details " +
                    "<a href=\"https://docs.vendor.example/features/faq/h2-database.html\" target='_blank'" +
                    " style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains the connector file holding the settings for connecting to a SQL Server database.
     */
    MSSQL_CONNECTOR(
            "MS SQL simplifies and standardizes database connectivity, ensuring that applications can securely and reliably access SQL " +
                    "Server. The mssql-connector.xml file contains configuration settings needed to establish a connection to a " +
                    "Microsoft SQL Server database. For more details " +
                    "<a href=\"https://docs.vendor.example/features/faq/ms-sql-server-database.html\" target='_blank'" +
                    " style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains issuing a separate API key per organization instead of one global key, so that
     * access can be granted or revoked per organization.
     */
    KEY_REGISTRY_PROPERTIES_LOCATION(
            "In Enterprise Edition GCeasy, FastThread, HeapHero, yCrash APIs are invoked with one global API key. If you are " +
                    "planning to roll out our service enterprise-wide, you might want to give a unique API key for each organization " +
                    "in the enterprise. This approach will provide you with more granular control. If you decide to grant access or " +
                    "revoke an organization from accessing the service, then this granular control will be of help. For more details " +
                    "<a href=\"https://docs.vendor.example/server/administration/key-registry.html\" target='_blank' " +
                    "style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains single sign-on through a SAML identity provider configured in saml.xml.
     */
    SAML_PROPERTIES(
            "The SAML authentication feature in yCrash enables integration with identity providers for Single Sign-On (SSO), requiring " +
                    "configuration of the saml.xml file and appropriate SAML settings. For more details " +
                    "<a href=\"https://docs.vendor.example/server/administration/single-sign-on.html\" " +
                    "target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains the view of the arguments given in the launch file together with the arguments the
     * application adds at startup.
     */
    LAUNCH_SETTINGS(
            "The launch settings file captures all the arguments specified by the user in the launch file, as well as any " +
                    "additional arguments used by the application. This file provides a comprehensive view of the configuration options " +
                    "applied during the application's startup. For more details " +
                    "<a href=\"https://docs.vendor.example/server/administration/application-arguments.html\" target='_blank' " +
                    "style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains the mail settings used to send email notifications when new incidents are reported.
     */
    MAIL_PROPERTIES_LOCATION(
            "yCrash can be configured to send notification emails whenever new incidents are reported, streamlining the email " +
                    "sending process. The mail.xml file contains essential configuration settings for email functionality, ensuring " +
                    "consistent and secure email communications within applications." +
                    "For more details <a href=\"https://docs.vendor.example/integration/notifications/email-notification.html#step-1-smtp-host-configuration\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
    /**
     * Explains why application logs matter; the linked page covers discard settings for log
     * errors.
     */
    DISCARD_APP_LOG(
            "Application logs act as the backbone for understanding what is happening inside your application. They capture errors, performance anomalies, and security activities in real time, making them essential for diagnosing and resolving issues in production. For more details <a href=\"https://docs.vendor.example/server/app-settings/log-error-discard-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>");


    /**
     * Set only by the constructor and never reassigned, so each constant's text is fixed.
     */
    private String description;
    /**
     * Enum constructors are implicitly private, so this runs once per constant, with the text
     * given above.
     */
    EESettingsDescription(String description) {
        this.description = description;
    }
    /**
     * Returns the stored fragment unchanged, so callers receive the markup together with its link.
     */
    public String getDescription() {
        return description;
    }
}
