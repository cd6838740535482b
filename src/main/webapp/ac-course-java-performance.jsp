<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Java performance training</title></head>
<body>
<h1>Java performance training</h1>
<p id="price"></p>
<h2>Ask the instructor</h2>
<form id="question">
	<textarea name="questionDescription" rows="5" cols="60"></textarea><br>
	<button>Post question</button>
</form>
<p id="message"></p>
<script>
fetch('ac-get-course-price', {method: 'POST', body: JSON.stringify({q: new URLSearchParams(location.search).get('q') || '',
		ad: new URLSearchParams(location.search).get('ad') || ''})})
	.then(function (r) { return r.json(); }).then(function (res) {
		if (!res.status) { return; }
		var p = JSON.parse(res.results);
		document.getElementById('price').textContent = 'Price: $' + p.discountPrice
			+ (p.discountPercentage ? ' (' + p.discountPercentage + '% off, coupon ' + p.couponCode + ')' : '');
	});
document.getElementById('question').addEventListener('submit', function (e) {
	e.preventDefault();
	fetch('question-submit', {method: 'POST', body: new URLSearchParams(new FormData(this))})
		.then(function (r) { return r.json(); })
		.then(function (res) { document.getElementById('message').textContent = res.message; });
});
</script>
</body>
</html>
