/*
 * Immutable pair of flags that decides whether a chat draws on RAG and on report context;
 * forSource picks the pair from the context type.
 */
package ai.brivetix.dto;

import ai.brivetix.context.BriveTixContextType;

public final class ChatProfile {
    private final boolean useRag;
    private final boolean useReportContext;

    /**
     * The one-flag form copies the flag into both fields, so new ChatProfile(false) turns off RAG
     * and report context together.
     */
    public ChatProfile(boolean useRag) {
        this(useRag, useRag);
    }

    public ChatProfile(boolean useRag, boolean useReportContext) {
        this.useRag = useRag;
        this.useReportContext = useReportContext;
    }

    /**
     * Any type other than APP_LOG_ERROR, null included, fails the equality check and gets both
     * flags on.
     */
    public static ChatProfile forSource(BriveTixContextType ctxType) {
        // App log errors are kept lightweight: both RAG and report context are disabled.
        if (ctxType == BriveTixContextType.APP_LOG_ERROR) {
            return new ChatProfile(false, false);
        } else {
            return new ChatProfile(true, true);
        }
    }

    public boolean isUseRag() { return useRag; }
    public boolean isUseReportContext() { return useReportContext; }
}
