/*
 * One-method contract implemented by the mail writers that GenEmailFactory returns.
 */
package com.renvalor.framework.fm.genemail;

import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;

/**
 * Builds one follow-up mail: el0 the subject, el1 the HTML body; null when the report gets none.
 */
public interface GenEmail {
    /**
     * Receives the sequence and the mail type as well as the report, so one writer can vary its
     * text by both.
     */
    Pair<String, String> content(UserReportDetail userReport, FMEmailSequence emailSequence, FMType fmType);
}
