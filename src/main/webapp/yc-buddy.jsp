<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="ai.brivetix.context.BriveTixContextServlet" %>
<%-- AI assistant page: conversations (/conversations) and streamed chat (/chat). --%>
<% ai.brivetix.context.BriveTixContext reportContext = ai.brivetix.context.BriveTixContextRegistry.get(request, request.getParameter("ctxId")); %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>yCrash Buddy</title></head>
<body>
<h1>yCrash Buddy</h1>
<div style="display:flex;gap:2em">
  <div>
    <h3>Conversations</h3>
    <button id="newConv">New</button>
    <ul id="convs"></ul>
  </div>
  <div style="flex:1">
    <pre id="log" style="white-space:pre-wrap;min-height:20em;border:1px solid #ccc;padding:.5em"></pre>
    <form id="chat">
      <textarea id="message" rows="3" cols="80"></textarea><br>
      <input type="file" id="files" multiple>
      <button type="submit">Send</button>
      <button type="button" id="stop">Stop</button>
    </form>
  </div>
</div>
<script>
var ctx = '<%= request.getContextPath() %>';
var userId = parseInt('<%= request.getParameter("userId") != null ? request.getParameter("userId").replaceAll("[^0-9]", "")
    : session.getAttribute("user") instanceof com.renvalor.entity.User ? ((com.renvalor.entity.User) session.getAttribute("user")).getUserId() : "" %>' || '0', 10);
// a report opened from /brivetix-context: its conversation carries the report's session key, under the appName that
// /brivetix-context was given (kept in the context it registered)
var appName = new URLSearchParams(location.search).get('appName') || '<%= org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(
    reportContext == null ? "" : java.util.Objects.toString(reportContext.getData().get("appName"), "")) %>';
var reportName = new URLSearchParams(location.search).get('reportName') || '';
var reportSessionKey = new URLSearchParams(location.search).get('reportSessionKey') || '';
var applogStacktrace = `<%= BriveTixContextServlet.getApplogStacktrace(request) %>`;
var conversationId = 0;
var log = document.getElementById('log');

function listConversations() {
  fetch(ctx + '/conversations?userId=' + userId).then(function (r) { return r.json(); }).then(function (data) {
    var ul = document.getElementById('convs');
    ul.innerHTML = '';
    (data.data || []).forEach(function (c) {
      var li = document.createElement('li');
      var a = document.createElement('a');
      a.href = '#';
      a.textContent = c.title || ('#' + c.conversationId);
      a.onclick = function () { openConversation(c.conversationId); return false; };
      var del = document.createElement('button');
      del.textContent = 'x';
      del.onclick = function () {
        fetch(ctx + '/conversations/' + c.conversationId + '?userId=' + userId, {method: 'DELETE'}).then(listConversations);
      };
      li.appendChild(a);
      li.appendChild(del);
      ul.appendChild(li);
    });
  });
}

function openConversation(id) {
  conversationId = id;
  fetch(ctx + '/conversations/' + id + '/messages?userId=' + userId).then(function (r) { return r.json(); }).then(function (data) {
    log.textContent = '';
    ((data.data && data.data.messages) || []).forEach(function (m) { log.textContent += m.role + ': ' + m.content + '\n\n'; });
  });
}

document.getElementById('newConv').onclick = function () { conversationId = 0; log.textContent = ''; };
document.getElementById('stop').onclick = function () {
  fetch(ctx + '/chat/stop', {method: 'POST', headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({conversationId: conversationId, userId: userId})});
};

document.getElementById('chat').onsubmit = function (e) {
  e.preventDefault();
  var message = document.getElementById('message').value;
  if (applogStacktrace && conversationId === 0) { message += '\n\n' + applogStacktrace; }
  var files = document.getElementById('files').files;
  if ((files.length > 0 || reportSessionKey) && conversationId === 0) {
    // a multipart chat carries no appName, and no chat carries the report, so its conversation is created first
    fetch(ctx + '/conversations', {method: 'POST', headers: {'Content-Type': 'application/json'},
      body: JSON.stringify({userId: userId, appName: appName || 'yc', title: message.substring(0, 60) || (files.length > 0 ? files[0].name : reportName),
        reportName: reportName, reportSessionKey: reportSessionKey})})
      .then(function (r) { return r.json(); })
      .then(function (c) { conversationId = c.data.conversationId; send(message, files); });
  } else {
    send(message, files);
  }
  document.getElementById('message').value = '';
};

function send(message, files) {
  var options = {method: 'POST'};
  if (files.length > 0) {
    var form = new FormData();
    form.append('message', message);
    form.append('userId', userId);
    form.append('conversationId', conversationId);
    for (var i = 0; i < files.length; i++) { form.append('files', files[i]); }
    options.body = form;
  } else {
    options.headers = {'Content-Type': 'application/json'};
    options.body = JSON.stringify({message: message, userId: userId, conversationId: conversationId, appName: appName || 'yc'});
  }
  log.textContent += 'USER: ' + message + '\n\nSYSTEM: ';
  fetch(ctx + '/chat', options).then(function (r) {
    var reader = r.body.getReader();
    var decoder = new TextDecoder();
    function read() {
      return reader.read().then(function (chunk) {
        if (chunk.done) { log.textContent += '\n\n'; listConversations(); return; }
        var text = decoder.decode(chunk.value, {stream: true});
        var m = text.match(/Conversation ID: (\d+)/);
        if (m) { conversationId = parseInt(m[1], 10); }
        log.textContent += text;
        return read();
      });
    }
    return read();
  });
}

listConversations();
</script>
</body>
</html>
