<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Checkout: Java performance training</title></head>
<body>
<h1>Checkout</h1>
<form id="account">
	<input name="name" placeholder="Name"><br>
	<input name="email" type="email" placeholder="Email"><br>
	<input name="password" type="password" placeholder="Password"><br>
	<input name="phoneNum" placeholder="Phone"><br>
	<button>Continue</button>
</form>
<p id="message"></p>
<script>
document.getElementById('account').addEventListener('submit', function (e) {
	e.preventDefault();
	var data = {};
	new FormData(this).forEach(function (v, k) { data[k] = v; });
	fetch('ac-save-account-info', {method: 'POST', body: JSON.stringify(data)})
		.then(function (r) { return r.json(); })
		.then(function (res) {
			if (res.redirectTo === 'modal' || !res.status) {
				document.getElementById('message').textContent = res.message || 'Failed to save your details.';
			} else {
				location.href = 'ac-course-java-performance.jsp';
			}
		});
});
</script>
</body>
</html>
