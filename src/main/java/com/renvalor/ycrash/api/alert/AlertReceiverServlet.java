/*
 * Receives alert webhooks from monitoring tools over GET or POST, turns each payload into Action
 * API requests, and answers with a JSON status. The source query parameter picks a transformer,
 * the body is read fully into memory, and the transformer converts it into a list of ActionRequest
 * objects. Outside test mode each request goes through ActionAPIInvoker in order, and the code of
 * the last response decides between the success and error replies. Any exception inside doProcess
 * is logged and turned into one generic error response.
 */
package com.renvalor.ycrash.api.alert;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;
import com.renvalor.ycrash.entity.alert.AlertSource;
import com.renvalor.ycrash.orchestrator.action.ActionAPIInvoker;
import com.renvalor.ycrash.orchestrator.alert.AlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.DynatraceAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ELKAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.GrafanaAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.InstanaAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NewRelicAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NoOpAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.PrometheusAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ZabbixAlertSourceTransformer;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertReceiverServlet extends HttpServlet {
    /**
     * Entries from this servlet are written under the YCRemoteCaptureServlet logger name, so
     * search that category when tracing alert handling.
     */
    private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServlet.class);
    public static final String SOURCE = "source";
    /**
     * Response code that counts as success when checking the final ActionResponse; it is also the
     * code of the default response.
     */
    public static final int ZERO = 0;
    public static final String FAILED_TO_HANDLE = "Failed to handle request";
    /**
     * Root element name handed to the response builder for both success and error replies.
     */
    public static final String ALERT_XML_ROOT = "alertEventResponse";
    public static final String UNKNOWN_SOURCE = "Unknown source!";
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // GET and POST share one path, so a webhook sender may use either method with the same
        // parameters.
        doProcess(req, resp);
    }
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doProcess(req, resp);
    }
    /**
     * 1) read source type - use query string param
     * 2) create transformer based on source type
     * 3) read request payload into memory - use PayloadReaderOne with Mode.READ_TO_MEMORY
     * 4) build action requests from the payload using the transformer
     * 5) in test mode, put the request count into TContext and return success
     * 6) invoke the Action API for each action request
     * 7) return success response if the last response code is zero, else an error response
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // 1) read source type - use query string param
            String sourceParam = request.getParameter(SOURCE);
            s_logger.info("Source - "+sourceParam);
            // Without a usable source there is no way to choose a transformer, so the request is
            // rejected before the body is read.
            if(!StringUtil.isValid(sourceParam)) {
                sendErrorResponse(response, SOURCE + " parameter is missing");
                return;
            }
            // 2) create transformer based on source type
            AlertSource source = AlertSource.fromName(sourceParam);
            // A name that does not resolve to a mapped source raises an exception here, which ends
            // in the catch block, so the caller gets the generic failure message rather than
            // UNKNOWN_SOURCE.
            AlertSourceTransformer transformer = getTransformer(source);
            // 3) read request payload into memory - use PayloadReaderOne with Mode.READ_TO_MEMORY
            FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.READ_TO_MEMORY, false, null);
            s_logger.info("Webhook request payload: " + fid.getContent());
            // 4) build action requests from the payload using the transformer
            List<ActionRequest> aRequests = transformer.buildActionRequest(request, fid.getContent());
            // Starting from a code-zero response means an alert that yields no action requests is
            // still answered with success.
            ActionResponse aResponse = setDefaultResponse();
            // 5) in test mode, put the request count into TContext and return success
            if(TContext.isTest()) {
                TContext.getTContext().put("count", aRequests.size());
                sendSuccessResponse(response);
                return;
            }
            s_logger.info("Invoking Action API");
            s_logger.info("Total requests - " + aRequests.size());
            // Each invocation overwrites aResponse, so only the last result counts: with three
            // requests where the first fails and the third returns code 0, the caller still sees
            // success.
            for(ActionRequest aRequest : aRequests) {
                aResponse = ActionAPIInvoker.invoke(aRequest);
            }
            if(aResponse != null && aResponse.getCode() == ZERO) {
                sendSuccessResponse(response);
                return;
            }
            sendErrorResponse(response, aResponse.getMsg());
        } catch (Exception e) {
            s_logger.error(FAILED_TO_HANDLE + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, FAILED_TO_HANDLE);
        }
    }
    /**
     * Builds a new transformer on every call; APPD and DATADOG both map to the no-op transformer,
     * and a null or unmapped source throws IllegalStateException, which doProcess catches.
     */
    private static AlertSourceTransformer getTransformer(AlertSource source) {
        if (source == null) {
            throw new IllegalStateException(UNKNOWN_SOURCE);
        }
        switch (source) {
            case APPD:
                return new NoOpAlertSourceTransformer();
            case DATADOG:
                return new NoOpAlertSourceTransformer();
            case PROMETHEUS:
                return new PrometheusAlertSourceTransformer();
            case GRAFANA:
                return new GrafanaAlertSourceTransformer();
            case NEW_RELIC:
                return new NewRelicAlertSourceTransformer();
            case ELK:
                return new ELKAlertSourceTransformer();
            case DYNATRACE:
                return new DynatraceAlertSourceTransformer();
            case INSTANA:
                return new InstanaAlertSourceTransformer();
            case ZABBIX:
                return new ZabbixAlertSourceTransformer();
            default:
                throw new IllegalStateException(UNKNOWN_SOURCE);
        }
    }
    /**
     * Use BaseAPIResponseBuilder
     * @param response
     */
    public static void sendErrorResponse(HttpServletResponse response, String reason) {
        String content = (String)BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), reason, null, AcceptType.JSON, ALERT_XML_ROOT, Boolean.FALSE);
        s_logger.info("Response: " + content);
        HttpResponseUtil.writeResponse(response, content, AcceptType.JSON);
    }
    /**
     * Use BaseAPIResponseBuilder
     * @param response
     */
    public static void sendSuccessResponse(HttpServletResponse response) {
        // Uses the same builder as the error path, but with no reason and a TRUE success flag,
        // which makes the body a success reply.
        String content = (String)BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), null, null, AcceptType.JSON, ALERT_XML_ROOT, Boolean.TRUE);
        s_logger.info("Response: " + content);
        HttpResponseUtil.writeResponse(response, content, AcceptType.JSON);
    }
    /**
     * Default result used when no Action API call is made, carrying the success code ZERO.
     */
    private static ActionResponse setDefaultResponse() {
        ActionResponse aResponse = new ActionResponse();
        aResponse.setCode(ZERO);
        return aResponse;
    }
}
