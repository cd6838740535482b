/*
 * Works out where a thread's current call comes from and returns a CallOrigin typed as a DAO
 * method, the first user-code method, a backend system or a front-end container. find first tries
 * to read a host out of the thread name. Failing that, it walks the stack lines in list order and
 * classifies each lower-cased class name by prefix against the Backend and Frontend enums and the
 * standard and connectivity library lists. A fixed priority then picks the result, and the
 * onlyBackendFrontEnd flag suppresses the DAO and user-code outcomes. isBackendOrigin wraps this
 * as a yes/no check.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.CallOrigin;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.IPAddressDetective;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallOriginFinder {

    private static final Logger s_logger = LogManager.getLogger(CallOriginFinder.class);

    /**
     * Compared against lower-cased class names, so entries must be lower case; Backend is checked
     * before this list, so sun.rmi and com.ibm.db2 frames count as backends even though "sun." and
     * "com.ibm." are listed here.
     */
    private static final List<String> IGNORE_LIB_PREFIXES = Arrays.asList(new String[]{"java.", "javax.", "jdk.internal.", "sun.", "com.sun.", "com.ibm.", "weblogic."});

    // Add external connectivity libraries prefixes which are not to be ignored as std libs
    private static final List<String> CONNECTIVITY_LIB_PREFIXES = Arrays.asList(new String[]{"org.hibernate.", "org.mortbay.",
            "okio.", "okhttp3.", "com.trilead", "org.jgroups.", "com.rabbitmq.", "atg.", "net.sourceforge.jtds.",
            "org.springframework", "org.apache.xerces.", "com.intellij.", "com.tailf.", "io.kubernetes.", "com.mchange.",
            "net.bull.", "feign.", "org.apache.http.", "org.jboss.jca.", "org.jboss.as."});

    /**
     * Matched as substrings anywhere in the lower-cased whole stack line, so for example any frame
     * mentioning "http" is skipped; these words only stop a frame from becoming the first
     * user-code method.
     */
    private static final List<String> IGNORABLES = Arrays.asList(new String[] {"inputstream","http","executeupdate","executequery","execute(","common.","framework.",".dofilter"});

    // The string contains mapped database prefix to recognize & db display text
    protected enum Backend {
        // Key is class prefix and value is database name
        MySQL("com.mysql.", "MySQL DB"),
        Oracle("oracle.", "Oracle DB"),
        Postgres("org.postgresql.", "Postgresql DB"),
        MariaDB("org.mariadb.", "Maria DB"),
        MongoDB("com.mongodb.", "Mongo DB"),
        DB2("com.ibm.db2.", "DB2"),
        CAMEL("org.apache.camel.", "Apache Camel"),
        KAFKA("org.apache.kafka.", "Apache Kafka"),
        RMI("sun.rmi.", "RMI System"),
        RABBIT_MQ("com.rabbitmq", "Rabbit MQ"),
        ACTIVE_MQ("org.apache.activemq", "Active MQ"),
        JGroups("org.jgroups.", "JGroups"),
        C3PO("com.mchange.v2.c3p0", "c3p0"),
        Netscape("netscape.ldap.", "Netscape Directory Server");


        private String classPrefix;
        private String displayText;

        Backend(String prefix, String text) {
            this.classPrefix = prefix;
            this.displayText = text;
        }

        public String getClassPrefix() {
            return classPrefix;
        }

        public String displayText() {
            return displayText;
        }

        /**
         * Returns the first constant in declaration order whose prefix starts the name, or null
         * when none matches.
         */
        public static Backend isBackend(String className) {
            for (Backend db : Backend.values()) {
                if (className.startsWith(db.getClassPrefix())) {
                    return db;
                }
            }
            return null;
        }
    }

    /**
     * Unlike Backend, each container can be recognised by several prefixes.
     */
    protected enum Frontend {
        Tomcat(new String[]{"org.apache.coyote.", "org.apache.tomcat"}, "Tomcat Server"),
        GlassFish(new String[]{"org.glassfish."}, "GlassFish Server");

        private String[] classPrefixes;
        private String displayText;

        Frontend(String[] prefixes, String text) {
            this.classPrefixes = prefixes;
            this.displayText = text;
        }

        public String[] getClassPrefixes() {
            return classPrefixes;
        }

        public String displayText() {
            return displayText;
        }

        /**
         * Tries every prefix of each constant in declaration order and returns null when none
         * matches.
         */
        public static Frontend isFrontend(String className) {
            for (Frontend fe : Frontend.values()) {
                for (String classPrefix : fe.getClassPrefixes()) {
                    if (className.startsWith(classPrefix)) {
                        return fe;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Asks find for the backend/frontend-only classification; a Frontend origin, no origin, or an
     * exception all give false.
     */
    public static boolean isBackendOrigin(FThread thread) {
        try {
            CallOrigin origin = find(thread, true);

            if (origin == null) { return false; }
            if (origin.getOriginType() == CallOrigin.Type.Backend || origin.getOriginType() == CallOrigin.Type.DAO) {
                return true;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isBackendOrigin: " + ExceptionUtil.getDetails(e));
        }

        return false;
    }

    /**
     * Full classification, so DAO and user-code origins can be returned.
     */
    public static CallOrigin find(FThread thread){
       return find(thread,false);
    }

    public static CallOrigin find(FThread thread, boolean onlyBackendFrontEnd) {
        if( thread == null){
            return null;
        }
        return find(thread.getName(), thread.getStackTrace(), thread.isForcedFormatted(), onlyBackendFrontEnd);
    }

    protected static CallOrigin find(String threadName, StackTrace stackTrace, boolean isForcedFormat, boolean onlyBackendFrontEnd) {
        if (stackTrace == null) {
            return null;
        }

        List<String> stackLines = stackTrace.getStackLines();
        // A trace with fewer than two lines is never classified.
        if (stackLines == null || stackLines.isEmpty() || stackLines.size() <= 1) {
            return null;
        }

        try {
            Backend backend = null;
            Frontend frontend = null;
            String dao = null;
            String firstUserCode = null;
            boolean isConnectivityLibrary = false;

            // A host named in the thread name is taken as the backend
            String extractedHost = extractHostFromThreadName(threadName);
            // A host in the thread name ends the search before the stack is read and is returned
            // whatever onlyBackendFrontEnd says.
            if (extractedHost != null) {
                return new CallOrigin(extractedHost, CallOrigin.Type.Backend);
            }

            for (String stackLine : stackLines) {
                if (!StringUtil.isValid(stackLine)) {
                    continue;
                }

                stackLine = stackLine.trim();
                String lowerCaseStackLine = stackLine.toLowerCase();
                // The class name comes from the lower-cased line, which is why every prefix list
                // holds lower-case text.
                String fullClassName = ThreadUtil.getClassName(lowerCaseStackLine); // In lower case
                if (!StringUtil.isValid(fullClassName)) {
                    continue;
                }

                fullClassName = fullClassName.trim();

                boolean isStandardLibraryLine = false;
                // Backend database/framework
                Backend db = Backend.isBackend(fullClassName);
                // Backend frames only record the backend and are never considered as DAO or user
                // code; each later match overwrites, so the last backend frame in list order wins.
                if (db != null) {
                    backend = db;
                } else {
                    // Presentation layer containers
                    Frontend fe = Frontend.isFrontend(fullClassName);
                    if (fe != null) {
                        // As with backends, the last front-end frame seen wins.
                        frontend = fe;
                        continue;
                    } else if (isStandardLibraryLine(fullClassName)) {
                        // Ignore standard java and others libraries line from the stack trace
                        continue;
                    } else if (isConnectivityLibraryLine(fullClassName)) {
                        // Connectivity frames are skipped as user code, but their presence lets
                        // later user code be reported as a backend.
                        isConnectivityLibrary = true;
                        continue;
                    } else if (dao == null) {
                        // The simple class name is lower case, so a class named OrderDAO matches;
                        // finding a DAO ends the scan, so frames after it are never classified.
                        String className = ThreadUtil.extractNameFromFullyQualifiedClassName(fullClassName);
                        // find the line with keyword 'dao'
                        if (className != null && className.contains("dao")) {
                            dao = stackLine;
                            break;
                        }
                    }

                    // do not capture bootstrap and ignorable methods
                    if (shouldIgnoreClass(lowerCaseStackLine)){
                        continue;
                    }

                    // Consider the first method as the judge
                    if (firstUserCode == null) {
                        // Takes the method name from the trimmed original-case line, not the
                        // lower-cased one.
                        firstUserCode = ThreadUtil.getMethodName(stackLine, isForcedFormat);
                    }
                }
            }

            // Example: a MySQL driver frame followed by an ordinary service frame yields a
            // userCode origin naming the service method, but with onlyBackendFrontEnd it yields a
            // Backend origin reading "MySQL DB".
            if (dao != null && !onlyBackendFrontEnd) {
                return new CallOrigin(ThreadUtil.getMethodName(dao, isForcedFormat), CallOrigin.Type.DAO);
            } else if (firstUserCode != null && !onlyBackendFrontEnd) {
                return new CallOrigin(firstUserCode, CallOrigin.Type.userCode);
            } else if (backend != null) {
                return new CallOrigin(backend.displayText(), CallOrigin.Type.Backend);
            } else if (firstUserCode != null && isConnectivityLibrary) {
                return new CallOrigin(firstUserCode, CallOrigin.Type.Backend);
            } else if (frontend != null) {
                return new CallOrigin(frontend.displayText(), CallOrigin.Type.Frontend);
            } else {
                return null;
            }
        } catch (Exception e) {
            s_logger.error("Failed to find external call originator: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    protected static String extractHostFromThreadName(String threadName) {
        try {
            if (!StringUtil.isValid(threadName)) {
                return null;
            }

            // Splits on single spaces, so tokens separated by other whitespace stay joined.
            String[] tokens = threadName.split(" ");

            // An OkHttp thread's second token is accepted on the dot test alone, without the
            // IPAddressDetective check applied below.
            if (tokens.length > 1 && tokens[0].equalsIgnoreCase("OkHttp")) {
                String potentialHost = tokens[1].trim();
                if (isPotentialHostname(potentialHost)) {
                    return potentialHost;
                }
            }

            for (String token : tokens) {
                token = token.trim();
                if (!token.isEmpty() && isPotentialHostname(token)) {
                    // Other tokens must contain a dot and also pass IPAddressDetective.isHost; the
                    // first such token is returned.
                    if (IPAddressDetective.isHost(token)) {
                        return token;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in extractHostFromThreadName: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static boolean isPotentialHostname(String text) {
        // A cheap pre-filter: the text must contain a dot and no space.
        return text.contains(".") && !text.contains(" ");
    }

    /**
     * Receives the whole lower-cased stack line, not just a class name, and matches IGNORABLES as
     * substrings.
     */
    private static boolean shouldIgnoreClass(String stackLine) {
        for (String ignoreClass: IGNORABLES) {
            if (stackLine.contains(ignoreClass)) {
                return true;
            }
        }
        return false;
    }

    // Check if a stack trace line belongs to standard Java or other frequently used libraries
    private static boolean isStandardLibraryLine(String className) {
        for (String p: IGNORE_LIB_PREFIXES) {
            if (className.startsWith(p)) {
                return true;
            }
        }
        return false;
    }
    // Check if provided class name starts with connectivity library prefixes
    private static boolean isConnectivityLibraryLine(String className) {
        for (String p: CONNECTIVITY_LIB_PREFIXES) {
            if (className.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

}
