/*
 * Holds the help texts for the sections of a JVM crash report, one per constant; the constructor
 * sets each text, and getHelpText or the public field reads it. Line breaks inside the literals
 * are written as CRLF sequences. These show as breaks only where the text is displayed as plain or
 * preformatted text; inserted as HTML, they collapse to spaces. EVENTS_INFO bundles copies of four
 * individual event texts, and DEFAULT_VALUE overrides the getter with a body of its own.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextHsErrPid {
    /**
     * Each "\r\n" is part of the stored text, so these line breaks stay at fixed positions
     * whatever the display width.
     */
    REASON_TO_CRASH("Reports high-level reason that led to the JVM crash. Common crash reasons include: SIGSEGV, SIGBUS,\r\n" +
            "EXCEPTION_ACCESS_VIOLATION, EXCEPTION_STACK_OVERFLOW, Out of Memory Error. For\r\n" +
            "explanations of these reasons, refer to this post."),
    HEAP_SIZE("Provides a breakdown of the allocated and consumed memory of the JVM's internal memory regions. In\r\n"
            +
            "the case of memory leaks, you may observe the used size approaching its maximum capacity."),
    EXECUTED_CODE_LIBRARY("In this section, you will either find exact line of code or library that your JVM was executing when the\r\n"
            +
            "crash occurred."),
    ACTIVE_THREAD("This section is probably the most important section in the report as it reveals the thread that was\r\n"
            +
            "actively executing during the JVM crash, along with its accompanying stack trace. In many instances, the\r\n"
            +
            "thread actively executing at the time of the crash is a key focal point for identifying the root cause.\r\n" +
            "Examine the stack trace with care."),
    DEVICE_AGENT("IP address of the device from where the yc-360 script captured the troubleshooting artifacts."),
    CORE_DUMP_LOCATION(
            "In the event of a JVM crash, core dumps may be generated. This section informs you about the specific\r\n"
                    +
                    "file path where these core dumps are written."),
    ALL_THREADS("This section offers insights into the threads within the JVM at the time of the crash. It includes details on\r\n"
            +
            "the number of threads, their names, states, and types. The number of threads in the JVM can be a\r\n" +
            "critical factor to consider. The names of the threads often provide valuable clues regarding their origin\r\n"
            +
            "or association with specific thread pools."),
    JVM_ARGUMENTS("This section reveals the System properties (i.e. -'D') and JVM arguments (-i.e. -'X' and '-XX:') with which\r\n"
            +
            "your application was launched."),
    ENVIRONMENT_VARIABLES("This section contains a list of the environment variables that were in effect when the JVM was launched.\r\n"
            +
            "These variables can include critical elements like 'PATH,' 'SHELL,' 'JAVA_HOME,' 'CLASSPATH,' and more.\r\n"
            +
            "Understanding the environment variables is essential for assessing the context in which your Java\r\n" +
            "application operates."),
    DYNAMIC_LIBRARIES("This section presents a complete list of all the libraries and dependencies, including application libraries,\r\n"
            +
            "3rd party libraries, frameworks, and native libraries, with which application was launched. The inventory\r\n"
            +
            "includes a diverse range of components, such as dynamic libraries (.dll), shared objects (.so), and Java\r\n"
            +
            "archives (*.jar)."),
    SYSTEM("This section provides system-level details pertaining to your application: Operating System,\r\n" +
            "Memory, CPU, JVM Version."),
    /**
     * The next four event texts are repeated word for word as bullets in EVENTS_INFO.
     */
    INTERNAL_EXCEPTIONS("Most recent exception that are thrown in JVM are reported here."),
    DEOPTIMIZATION_EVENTS("Sometimes JVM converts compiled (or more optimized) stack frame\r\n"
            +
            "into an interpreted (or less optimized) stack frame. Example: A compiler initially assumes a\r\n"
            +
            "reference value is never null, and tests for it using a trapping memory access. Later on, the\r\n"
            +
            "application uses null values, and the method is deoptimized and recompiled to use an explicit\r\n"
            +
            "test-and-branch idiom to detect such nulls. Most recent such deoptimized events are reported\r\n"
            +
            "in this section."),
    CLASSES_REDEFINED(
            "Most recent classes that are redefined are reported in this section. Sometimes\r\n" +
                    "classes get redfined by the APM agents and by other agent technologies."),
    EVENTS("Shows thread and VM Events Log."),
    COMPILATION_EVENTS("Shows which methods have been recently compiled from Java bytecode to\r\n"
            +
            "native code."),
    /**
     * Holds literal copies of the four event texts above, each prefixed by a bullet character and
     * a label. These are separate literals, not references to the other constants, so editing one
     * of those constants does not update this combined text. The final item ends with a trailing
     * space.
     */
    EVENTS_INFO("• Internal Exceptions: Most recent exception that are thrown in JVM are reported here.\r\n" +
            "• DeOptimization Events: Sometimes JVM converts compiled (or more optimized) stack frame\r\n" +
            "into an interpreted (or less optimized) stack frame. Example: A compiler initially assumes a\r\n" +
            "reference value is never null, and tests for it using a trapping memory access. Later on, the\r\n" +
            "application uses null values, and the method is deoptimized and recompiled to use an explicit\r\n" +
            "test-and-branch idiom to detect such nulls. Most recent such deoptimized events are reported\r\n" +
            "in this section.\r\n" +
            "• Class Redefined: Most recent classes that are redefined are reported in this section. Sometimes\r\n" +
            "classes get redfined by the APM agents and by other agent technologies.\r\n" +
            "• Compilation Events: Shows which methods have been recently compiled from Java bytecode to\r\n" +
            "native code. "),
    /**
     * The constant body makes DEFAULT_VALUE an instance of an anonymous subclass of the enum. Its
     * getClass() therefore differs from HelpTextHsErrPid.class, while getDeclaringClass() still
     * returns the enum. The override reads the same field as the base getter and returns the same
     * text.
     */
    DEFAULT_VALUE("Default help text for unspecified cases.") {
        @Override
        public String getHelpText() {
            return helpText;
        }
    };

    /**
     * The field is public and not final, so callers can read it directly or assign it. getHelpText
     * returns whatever the field holds at the time of the call.
     */
    public String helpText;

    /**
     * Stores the argument unchanged. It is implicitly private, so only the constant declarations
     * call it.
     */
    HelpTextHsErrPid(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Every constant except DEFAULT_VALUE uses this getter. DEFAULT_VALUE's override returns the
     * same field, so all constants behave alike.
     */
    public String getHelpText() {
        return helpText;
    }
}
