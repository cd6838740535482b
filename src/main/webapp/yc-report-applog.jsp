<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Application log analysis</title></head>
<body>
<h1>Application log analysis</h1>
<div id="report"></div>
<div id="logErrors"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Summary', '/log-render?type=all'], ['Columns', '/ls-log-table-header'], ['Log', '/ls-log-table?draw=1&start=0&length=100'], ['Log levels', '/ls-statement-count'], ['Top errors', '/ls-error-graph'], ['Observations', '/log-observation']]);</script>
<script>
// the errors /log-observation lists, each with its "View AI Solution" trigger, which opens the assistant on that error
fetch(ctx + '/log-observation?' + query).then(function (r) { return r.json(); }).then(function (res) {
  (res.status ? JSON.parse(res.results).logErrors : []).forEach(function (e) {
    var p = document.createElement('p');
    p.textContent = e.count + ': ' + e.logStatement + ' ';
    p.insertAdjacentHTML('beforeend', e.link);
    document.getElementById('logErrors').appendChild(p);
  });
});
document.addEventListener('click', function (ev) {
  var a = ev.target.closest('.hyperlink-ai[data-applog-error-id]');
  if (!a) { return; }
  ev.preventDefault();
  window.open(ctx + '/brivetix-context?ctxType=APP_LOG_ERROR&appName=<%= com.renvalor.util.App.getApp(request) %>&filePath=' + encodeURIComponent(a.dataset.filepath)
      + '&applogErrorId=' + encodeURIComponent(a.dataset.applogErrorId), '_blank');
});
</script>
</body>
</html>
