javascript:(function() {
	/* Runs after every resource load, so it only (re)assigns onclick. The callers join the lines
	   without newlines: every statement ends in ";" and there are no line comments. The URLs are
	   joined with one space, which a resolved src never holds; ShowWebImageActivity splits on it. */
	var objs = document.getElementsByTagName("img");
	var urls = [];
	for (var i = 0; i < objs.length; i++) {
		urls.push(objs[i].src);
	}
	var all = urls.join(" ");
	for (var j = 0; j < objs.length; j++) {
		objs[j].setAttribute("data-index", j);
		objs[j].onclick = function() {
			window.imagelistener.openImage(all, parseInt(this.getAttribute("data-index")));
		};
	}
})()
