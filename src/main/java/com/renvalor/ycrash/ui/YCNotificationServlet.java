/*
 * Serves notification-rule requests and moves rules from the older storage to the newer one.
 * doProcess parses the JSON request body into a NotificationRequest and maps its operation to an
 * OperationType. It then calls YCNotificationLSDAO to create, update or delete a rule or change
 * its status, and replies with a JSON Response. convertOldToNewRule reads rules through
 * NotificationLSDAO and turns each into a NotificationEntity through convertToEntities,
 * transformChannels and createChannel. It then stores them all and clears the old storage.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.dao.YCNotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.entity.OperationType;
import com.renvalor.ycrash.entity.notification.Channel;
import com.renvalor.ycrash.entity.notification.ChannelType;
import com.renvalor.ycrash.entity.notification.FilterCriteria;
import com.renvalor.ycrash.entity.notification.NotificationEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCNotificationServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(YCNotificationServlet.class);

    public static final String OPERATION = "operation";

    public static final String FAILED_MSG = "Sorry! Failed to send notification request";


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * doGet and doPost have no catch, so an IOException from getWriter reaches the container.
     * Exceptions after that are caught here, and finally prints the Response on every path,
     * including the early return.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        Gson gson = new Gson();
        try {
            // Gson returns null for an empty body, which the check below reports as FAILED_MSG.
            NotificationRequest notificationRequest = gson.fromJson(HTTPRequestReader.readRequestBody(request), NotificationRequest.class);

            if (notificationRequest == null) {
                s_logger.info(FAILED_MSG);
                res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_MSG);
                return;
            }

            String operationParam = notificationRequest.getOperation();

            YCNotificationLSDAO dao = new YCNotificationLSDAO();

            OperationType operation = OperationType.getOperationType(operationParam);
            // An operation outside the four cases reaches default and still replies with status
            // TRUE without touching the DAO. If the operation maps to null, the switch throws and
            // the catch replies with GENERIC_ERROR.
            switch (operation) {
                case CREATE:
                    dao.insert(new NotificationEntity(notificationRequest.getId(),
                            notificationRequest.getFilterCriteria(), notificationRequest.getChannels(), notificationRequest.getStatus()), request);
                    break;
                case UPDATE:
                    dao.update(new NotificationEntity(notificationRequest.getId(),
                            notificationRequest.getFilterCriteria(), notificationRequest.getChannels(), notificationRequest.getStatus()), request);
                    break;
                case DELETE:
                    // DELETE and STATUS need an id; a missing id makes intValue() throw, which
                    // ends in the GENERIC_ERROR reply.
                    dao.delete(notificationRequest.getId().intValue(), request);
                    break;
                case STATUS:
                    dao.updateStatus(Integer.valueOf(notificationRequest.getId().intValue()), notificationRequest.getStatus(), request);
                    break;
                default:
                    break;
            }
            res.setStatus(Boolean.TRUE);

        } catch (Exception e) {
            // Failures after parsing reply with SignupServletInternal.GENERIC_ERROR rather than
            // FAILED_MSG.
            res.setStatus(Boolean.FALSE);
            res.setMessage(SignupServletInternal.GENERIC_ERROR);
            s_logger.error("Failed to update the notification details: " + ExceptionUtil.getDetails(e));
            return;
        } finally {
            // Generate json output.
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * Does nothing when there are no old rules. The old storage is deleted only after insertAll
     * returns, so if conversion or insertion throws, the old rules are still there.
     */
    public static void convertOldToNewRule(HttpServletRequest request) {
        List<NotificationRule> rules = new NotificationLSDAO().selectAll(request);
        YCNotificationLSDAO notificationEntityLSDAO = new YCNotificationLSDAO();

        s_logger.info("Old Notification Lists: "+ rules);
        if (rules != null && rules.size() > 0) {
            List<NotificationEntity> entities = convertToEntities(rules);
            s_logger.info("Converted old to new Notification Lists: "+ entities);

            if (entities != null && !entities.isEmpty()) {
                notificationEntityLSDAO.insertAll(entities, request);
            }
            s_logger.info("notificationEntityLSDAO#insertAll() invoked");

            NotificationLSDAO dao = new NotificationLSDAO();
            dao.deleteStorage(request);
        }
    }

    /**
     * Builds one entity per rule and keeps the rule id. The boolean active flag becomes the string
     * "true" or "false", the form that status takes in NotificationEntity.
     */
    private static List<NotificationEntity> convertToEntities(List<NotificationRule> rules) {
        List<NotificationEntity> entities = new ArrayList<>();

        for (NotificationRule rule : rules) {
            NotificationEntity entity = new NotificationEntity();
            entity.setId(rule.getId());
            entity.setFilterCriteria(new FilterCriteria(rule.getHost(), rule.getApp(), rule.getTags()));
            entity.setChannels(transformChannels(rule));
            entity.setStatus(rule.isActive() ? "true" : "false");

            entities.add(entity);
        }
        return entities;
    }

    /**
     * Each rule yields at most one channel, chosen by its notification type. A null type, or a
     * type not listed in the switch, gives an empty list.
     */
    private static List<Channel> transformChannels(NotificationRule rule) {
        List<Channel> channels = new ArrayList<>();
        NotificationType notificationType = rule.getNotificationType();

        if (notificationType != null) {
            switch (notificationType) {
                case SLACK:
                    channels.add(createChannel(ChannelType.SLACK, rule.getEndPoints()));
                    break;
                case MS_TEAM:
                    channels.add(createChannel(ChannelType.MS_TEAM, rule.getEndPoints()));
                    break;
                case WEBHOOK:
                    channels.add(createChannel(ChannelType.WEBHOOK, rule.getEndPoints()));
                    break;
                case GOOGLE_CHAT:
                    channels.add(createChannel(ChannelType.GOOGLE_CHAT, rule.getEndPoints()));
                    break;
                case EMAIL:
                    channels.add(createChannel(ChannelType.EMAIL, rule.getEndPoints()));
                    break;
            }
        }
        return channels;
    }

    /**
     * Only the first endpoint is used; with two webhook URLs, the second is dropped. For EMAIL it
     * becomes the email address and the other text fields are set to empty strings; for other
     * types it becomes the endpoint. With null or empty endpoints, the channel carries only its
     * type.
     */
    private static Channel createChannel(ChannelType channelType, List<String> endPoints) {
        Channel channel = new Channel();
        channel.setChannelType(channelType);

        if (endPoints != null && !endPoints.isEmpty()) {
            if (channelType == ChannelType.EMAIL) {
                channel.setEmailAddress(endPoints.get(0));
                channel.setSubject("");
                channel.setBody("");
                channel.setMessage("");
                channel.setEndPoint("");

                s_logger.info("Email Channel: "+ channel);
            } else {
                channel.setEndPoint(endPoints.get(0));
            }
        }
        return channel;
    }

    /**
     * Shape of the JSON body read by doProcess. Gson fills the fields by name, and any field
     * absent from the body stays null.
     */
    public static class NotificationRequest {
        /**
         * Boxed, so an absent id is null; DELETE and STATUS unbox it.
         */
        private Integer id;
        private List<Channel> channels;
        private String status;
        private String operation;
        private FilterCriteria filterCriteria;

        public NotificationRequest() { }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public List<Channel> getChannels() {
            return channels;
        }

        public void setChannels(List<Channel> channels) {
            this.channels = channels;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public FilterCriteria getFilterCriteria() {
            return filterCriteria;
        }

        public void setFilterCriteria(FilterCriteria filterCriteria) {
            this.filterCriteria = filterCriteria;
        }
    }
}
