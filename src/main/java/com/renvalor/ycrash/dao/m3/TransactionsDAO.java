/*
 * Declares how HTTP transaction details for a process are stored and read back. Inserts, single or
 * batched, are tagged with an organisation ID, timestamps, timezone, the request, and the process
 * name and ID. Range queries select by application, organisation, start and end time, optionally
 * narrowed to one host.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.ycrash.entity.accesslog.analysis.TransactionDetails;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface TransactionsDAO {

    void insert(final String ouid, final String[] timestamps, final String timezoneID, 
                final HttpServletRequest req, final String processName, 
                final String processID, final TransactionDetails transactionDetails);

    /**
     * Takes the same context as insert but a list of details, so one call stores several records
     * that share the same timestamps, timezone and process.
     */
    void insertBatch(final String ouid, final String[] timestamps, final String timezoneID, 
                     final HttpServletRequest req, final String processName, 
                     final String processID, final List<TransactionDetails> transactionDetailsList);

    List<TransactionDetails> selectAllByStartEndDateAndApp(final String appName, final String org, 
                                                           final String startTime, final String endTime, 
                                                           final String timezoneID);

    /**
     * The same range query as selectAllByStartEndDateAndApp with an extra host argument that
     * narrows the results to one host.
     */
    List<TransactionDetails> selectAllByStartEndDateAndAppAndHost(final String appName, final String org, 
                                                                  final String startTime, final String endTime, 
                                                                  final String timezoneID, final String host);
}
